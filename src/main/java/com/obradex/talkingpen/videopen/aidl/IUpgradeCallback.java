/*
 * Defines a callback contract through which an upgrade process reports three events across process
 * boundaries: an error code, completion, and a check result made of a code and a description. Stub
 * is the receiving side: onTransact switches on the transaction code, checks the interface token,
 * reads the arguments in the order Proxy wrote them and calls the matching abstract method. Proxy
 * is the sending side: each method writes the token and arguments into pooled Parcels, calls
 * transact synchronously and rethrows any exception the receiver recorded. asInterface picks
 * between the local object and a Proxy.
 */
package com.obradex.talkingpen.videopen.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUpgradeCallback extends IInterface {

    void onError(int code) throws RemoteException;

    void onFinish() throws RemoteException;

    void onCheck(int code, String desc) throws RemoteException;

    /**
     * Subclass this and implement the three callbacks; the instance then serves as the binder
     * handed to another process.
     */
    public abstract static class Stub extends Binder implements IUpgradeCallback {
        private static final String DESCRIPTOR = "hk.com.dycx.videopen.aidl.IUpgradeCallback";
        /**
         * Proxy sends these codes and onTransact switches on them, so both sides of the binder
         * must use the same numbering.
         */
        static final int TRANSACTION_onError = 1;
        static final int TRANSACTION_onFinish = 2;
        static final int TRANSACTION_onCheck = 3;

        /**
         * attachInterface makes queryLocalInterface in this process return this object for the
         * descriptor, so asInterface skips the Proxy.
         */
        public Stub() {
            this.attachInterface(this, "hk.com.dycx.videopen.aidl.IUpgradeCallback");
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process (direct
         * Java calls, no parceling), and otherwise a Proxy wrapping the remote binder.
         */
        public static IUpgradeCallback asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("hk.com.dycx.videopen.aidl.IUpgradeCallback");
                return iin != null && iin instanceof IUpgradeCallback?(IUpgradeCallback)iin:new Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case TRANSACTION_onError:
                    // enforceInterface throws SecurityException when the token at the head of the
                    // parcel does not match the descriptor, rejecting parcels built for another
                    // interface.
                    data.enforceInterface("hk.com.dycx.videopen.aidl.IUpgradeCallback");
                    this.onError(data.readInt());
                    // The empty exception header lets the caller's readException return normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFinish:
                    data.enforceInterface("hk.com.dycx.videopen.aidl.IUpgradeCallback");
                    this.onFinish();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCheck:
                    data.enforceInterface("hk.com.dycx.videopen.aidl.IUpgradeCallback");
                    // The int is read before the string because Proxy.onCheck writes them in that
                    // order; changing either side alone scrambles the arguments.
                    this.onCheck(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                // Returns the descriptor and needs no interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString("hk.com.dycx.videopen.aidl.IUpgradeCallback");
                    return true;
                // Unknown codes go to Binder's own handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IUpgradeCallback {
            /**
             * Binder of the receiving object; every call is sent through it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "hk.com.dycx.videopen.aidl.IUpgradeCallback";
            }

            public void onError(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("hk.com.dycx.videopen.aidl.IUpgradeCallback");
                    _data.writeInt(code);
                    // Flags 0 make the call synchronous: transact blocks until the receiver's
                    // onTransact returns.
                    this.mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    // Rethrows an exception the receiver wrote into the reply, such as the
                    // SecurityException from a token mismatch.
                    _reply.readException();
                } finally {
                    // Runs even when transact or readException throws, so both Parcels always go
                    // back to the pool.
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void onFinish() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("hk.com.dycx.videopen.aidl.IUpgradeCallback");
                    this.mRemote.transact(Stub.TRANSACTION_onFinish, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void onCheck(int code, String desc) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("hk.com.dycx.videopen.aidl.IUpgradeCallback");
                    _data.writeInt(code);
                    _data.writeString(desc);
                    // Arguments were written int first, then string, matching the read order in
                    // onTransact.
                    this.mRemote.transact(Stub.TRANSACTION_onCheck, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}

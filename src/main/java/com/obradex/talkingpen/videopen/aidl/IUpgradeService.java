/*
 * Defines the binder interface of a service that checks for an upgrade, downloads from a URL to a
 * given path, can be told to stop, and reports the downloaded and total sizes. A client registers
 * an IUpgradeCallback; its binder crosses the process boundary and is rebuilt on the service side
 * with IUpgradeCallback.Stub.asInterface, giving the service a way to report back. Stub unpacks
 * each transaction, calls the abstract method and writes the reply: exception header first, then
 * booleans as int 1 or 0 and sizes as longs. Proxy mirrors this on the client side, transacting
 * synchronously and reading the exception header before any result.
 */
package com.obradex.talkingpen.videopen.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.obradex.talkingpen.videopen.parcel.UpgradeRequest;

public interface IUpgradeService extends IInterface {

    void registerCallback(IUpgradeCallback callback) throws RemoteException;

    boolean check(UpgradeRequest upgradeRequest) throws RemoteException;

    boolean download(String url, String storePathWithFileName) throws RemoteException;

    void stopDownload() throws RemoteException;

    boolean isStopDownload() throws RemoteException;

    long getDownloadedSize() throws RemoteException;

    long getTotalSize() throws RemoteException;


    /**
     * The service side implements the seven methods on a subclass; clients in other processes
     * reach it through a Proxy returned by asInterface.
     */
    abstract class Stub extends Binder implements IUpgradeService {
        private static final String DESCRIPTOR = "hk.com.dycx.videopen.aidl.IUpgradeService";
        /**
         * Proxy sends these constants and onTransact switches on them; the remote peer must use
         * the same numbering.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_check = 2;
        static final int TRANSACTION_download = 3;
        static final int TRANSACTION_stopDownload = 4;
        static final int TRANSACTION_isStopDownload = 5;
        static final int TRANSACTION_getDownloadedSize = 6;
        static final int TRANSACTION_getTotalSize = 7;

        /**
         * Registers this object under the descriptor so a caller in the same process gets it back
         * from asInterface and calls it directly.
         */
        public Stub() {
            this.attachInterface(this, "hk.com.dycx.videopen.aidl.IUpgradeService");
        }

        /**
         * Null binder gives null; a local Stub is returned as is; any other binder is wrapped in a
         * Proxy, so each call on it crosses processes.
         */
        public static IUpgradeService asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("hk.com.dycx.videopen.aidl.IUpgradeService");
                return iin != null && iin instanceof IUpgradeService ?(IUpgradeService)iin:new Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Shared by the download and isStopDownload cases to hold a boolean encoded as 1 or 0.
            int result;
            switch(code) {
                case TRANSACTION_registerCallback:
                    data.enforceInterface("hk.com.dycx.videopen.aidl.IUpgradeService");
                    // readStrongBinder returns the callback binder the Proxy wrote, or null when
                    // the client passed null, so registerCallback can receive null.
                    this.registerCallback(IUpgradeCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_check:
                    data.enforceInterface("hk.com.dycx.videopen.aidl.IUpgradeService");
                    UpgradeRequest _arg0;
                    // A leading int marks presence: 0 means the client passed a null request,
                    // anything else means the request's fields follow and CREATOR reads them.
                    if(0 != data.readInt()) {
                        _arg0 = UpgradeRequest.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    boolean _result1 = this.check(_arg0);
                    reply.writeNoException();
                    // The Proxy treats any non-zero int as true, so 1 and 0 are enough.
                    reply.writeInt(_result1 ?1:0);
                    return true;
                case TRANSACTION_download:
                    data.enforceInterface("hk.com.dycx.videopen.aidl.IUpgradeService");
                    // The URL is read before the storage path, the same order in which
                    // Proxy.download writes them.
                    String _arg01 = data.readString();
                    String _arg1 = data.readString();
                    result = this.download(_arg01, _arg1)?1:0;
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_stopDownload:
                    data.enforceInterface("hk.com.dycx.videopen.aidl.IUpgradeService");
                    this.stopDownload();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isStopDownload:
                    data.enforceInterface("hk.com.dycx.videopen.aidl.IUpgradeService");
                    result = this.isStopDownload()?1:0;
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_getDownloadedSize:
                    data.enforceInterface("hk.com.dycx.videopen.aidl.IUpgradeService");
                    // The size goes into the reply after the exception header; the Proxy reads it
                    // with readLong, so both sides must keep the 64-bit type.
                    long _result = this.getDownloadedSize();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                case TRANSACTION_getTotalSize:
                    data.enforceInterface("hk.com.dycx.videopen.aidl.IUpgradeService");
                    long _result2 = this.getTotalSize();
                    reply.writeNoException();
                    reply.writeLong(_result2);
                    return true;
                // Returns the descriptor and needs no interface token.
                case INTERFACE_TRANSACTION:
                    // Lets a caller ask the binder which interface it serves.
                    reply.writeString("hk.com.dycx.videopen.aidl.IUpgradeService");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IUpgradeService {
            /**
             * Binder of the service object; every call is sent through it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "hk.com.dycx.videopen.aidl.IUpgradeService";
            }

            public void registerCallback(IUpgradeCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("hk.com.dycx.videopen.aidl.IUpgradeService");
                    // A null callback goes out as a null binder, which the service's onTransact
                    // hands to registerCallback as null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public boolean check(UpgradeRequest upgradeRequest) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean result;
                try {
                    _data.writeInterfaceToken("hk.com.dycx.videopen.aidl.IUpgradeService");
                    // Writes the presence flag the receiver checks. Example: a null request writes
                    // only 0, and the service calls check(null); a non-null one writes 1 followed
                    // by the request's fields.
                    if(upgradeRequest != null) {
                        _data.writeInt(1);
                        // Flags 0 mark a plain argument, not a return value;
                        // UpgradeRequest.CREATOR on the other side must read the fields in the
                        // order writeToParcel writes them.
                        upgradeRequest.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    this.mRemote.transact(Stub.TRANSACTION_check, _data, _reply, 0);
                    // Reads the exception header before the result, matching the reply layout;
                    // skipping it would read the header as the boolean.
                    _reply.readException();

                    // Decodes the int the service wrote: 1 gives true and 0 gives false.
                    result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                // Reached only when transact and readException succeed; on failure the exception
                // propagates after the finally block recycles both Parcels.
                return result;
            }

            public boolean download(String url, String filePathWithName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean result;
                try {
                    _data.writeInterfaceToken("hk.com.dycx.videopen.aidl.IUpgradeService");
                    _data.writeString(url);
                    // The URL is written before the path; the parameter name differs from the
                    // interface's, but only the order matters on the wire.
                    _data.writeString(filePathWithName);
                    this.mRemote.transact(Stub.TRANSACTION_download, _data, _reply, 0);
                    _reply.readException();

                    result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            public void stopDownload() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("hk.com.dycx.videopen.aidl.IUpgradeService");
                    // Carries no arguments and reads no result; the reply holds only the exception
                    // header.
                    this.mRemote.transact(Stub.TRANSACTION_stopDownload, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public boolean isStopDownload() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean result;
                try {
                    _data.writeInterfaceToken("hk.com.dycx.videopen.aidl.IUpgradeService");
                    this.mRemote.transact(Stub.TRANSACTION_isStopDownload, _data, _reply, 0);
                    _reply.readException();
                    // The service encodes its boolean as 1 or 0, so any non-zero value reads as
                    // true.
                    result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            public long getDownloadedSize() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                long result;
                try {
                    _data.writeInterfaceToken("hk.com.dycx.videopen.aidl.IUpgradeService");
                    this.mRemote.transact(Stub.TRANSACTION_getDownloadedSize, _data, _reply, 0);
                    _reply.readException();
                    // A long read must match the writeLong on the service side, or the reply is
                    // misread.
                    result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            public long getTotalSize() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                long result;
                try {
                    _data.writeInterfaceToken("hk.com.dycx.videopen.aidl.IUpgradeService");
                    this.mRemote.transact(Stub.TRANSACTION_getTotalSize, _data, _reply, 0);
                    _reply.readException();
                    // Same layout as getDownloadedSize: exception header, then one long.
                    result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }
        }
    }
}

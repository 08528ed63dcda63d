/*
 * Sends typed update messages to the registered observers of one shared Observable; each public
 * notify method tags its payload with a MessageUpdateType and passes both to notifyInner.
 */
package com.obradex.talkingpen.ble.baseble.utils.Message;

import java.util.Observable;

public class MetadataUpdater extends Observable {

    public static MetadataUpdater me() {

        return Holder.INSTANCE;
    }

    private static final class Holder {

        static final MetadataUpdater INSTANCE = new MetadataUpdater();
    }

    private void notifyInner(MessageUpdateType type, Object value) {

        // notifyObservers does nothing unless the changed flag is set, and it clears the flag
        // afterward, so every notification must set it again.
        setChanged();

        notifyObservers(new MessageUpdateObject(type, value));
    }

    /**
     * 更新设备信息
     *
     * @param value 随通知发送的数据
     */
    public void notifyUpdateDevice(Object value) {

        notifyInner(MessageUpdateType.TYPE_UPDATE_DEVICE, value);
    }

    /**
     * 设备信息更新
     */
    public void notifyDeviceInfoUpdate() {
        notifyInner(MessageUpdateType.TYPE_DEVICE_INFO_UPDATE, null);
    }

    /**
     * 信息更新
     */
    public void notifyUpdateInfo() {
        notifyInner(MessageUpdateType.TYPE_UPDATE_INFO, null);
    }

}

package com.obradex.talkingpen.ble.baseble.utils.Message;

/**
 * Only the first three constants have a notify method in MetadataUpdater. MApplication posts the
 * Wi-Fi ones and BleDevice the connection ones on EventBus; the rest are never sent.
 */
public enum MessageUpdateType {
    // 更新通知设备列表
    TYPE_UPDATE_DEVICE,
    /**
     * 设备信息更新
     */
    TYPE_DEVICE_INFO_UPDATE,
    /**
     * 信息更新
     */
    TYPE_UPDATE_INFO,
    TYPE_WIFI_DISABLE,
    TYPE_WIFI_ENABLE,
    TYPE_LOCK_STATE,
    TYPE_PWD_OK,
    TYPE_PWD_ERROR,
    TYPE_CHANGE_PWD_OK,
    TYPE_GET_BATTERY_STATE,
    TYPE_OPEN_LOCK_OK,
    TYPE_OPEN_LOCK_ERROR,
    TYPE_CONNECTED,
    TYPE_DISCONNECT
}

package com.obradex.talkingpen.ble.baseble.utils.Message;

/**
 * A BLE or Wi-Fi state change, posted on EventBus and handed to MetadataUpdater's observers: the
 * kind of change and the value that goes with it (the pen's address, or null).
 */
public class MessageUpdateObject {
    /**
     * Both fields are final, so a posted message never changes after construction.
     */
    private final MessageUpdateType type;
    /**
     * Null when the change carries no address.
     */
    private final Object value;

    public MessageUpdateObject(MessageUpdateType type, Object value) {
        this.type = type;
        this.value = value;
    }
}

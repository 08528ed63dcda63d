package com.obradex.talkingpen.ble.baseble.exception;

/**
 * Why a BLE connect, write or notification set-up failed. The description is never null.
 */
public class BleException extends Exception {

    private final String description;

    public BleException(String description) {
        // A null description becomes a fixed text, so getDescription never returns null.
        super(description == null ? "BLE error" : description);
        this.description = getMessage();
    }

    public String getDescription() {
        return description;
    }
}

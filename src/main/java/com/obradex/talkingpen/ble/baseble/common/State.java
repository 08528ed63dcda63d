package com.obradex.talkingpen.ble.baseble.common;

/**
 * Connection state of ViseBluetooth.
 */
public enum State {
    /** No link and no attempt running. */
    DISCONNECT,
    /** connect() called; not yet connected with services discovered. */
    CONNECT_PROCESS,
    /** Connected and services discovered. */
    CONNECT_SUCCESS,
    /** The last attempt failed or timed out. */
    CONNECT_FAILURE
}

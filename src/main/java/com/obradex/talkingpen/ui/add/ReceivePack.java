package com.obradex.talkingpen.ui.add;

/**
 * A JSON reply of the pen during Wi-Fi set-up, parsed by Gson:
 * {"msgid":..., "cmd":2|3, "value":{"code":...}}. cmd 2 answers the credentials (code 10000 =
 * accepted), cmd 3 reports the network join (code 20000 = joined).
 */
public class ReceivePack {
    private int cmd = 0;
    private Value value = null;

    public int getCmd() {
        return cmd;
    }

    public Value getValue() {
        return value;
    }

    public static class Value {
        private int code = 0;

        public int getCode() {
            return code;
        }
    }
}

package com.obradex.talkingpen.obj;

/**
 * One notify-service message, parsed by Gson from each WebSocket text frame and posted on
 * EventBus: {"event":..., "deviceId":..., "payload":{...}}. Screens also build it by hand for the
 * local "req_update" event. The payload fields that are present depend on the event:
 * connected / flushedDeviceInfo carry power, lock and used; download carries taskId, process and
 * speed; mediaPlay carries directory and trackId.
 */
public class MsgEvent {
    private String event = null;
    /**
     * There is no setter, so events built by hand, such as "req_update", always carry 0.
     */
    private long deviceId = 0;
    /**
     * Null when the frame has no payload, so check it before reading any field.
     */
    private PayLoad payload = null;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public PayLoad getPayload() {
        return payload;
    }

    public void setPayload(PayLoad payload) {
        this.payload = payload;
    }

    /**
     * One class serves every event; fields an event does not carry keep 0, false or null, so a
     * missing lock reads as unlocked.
     */
    public static class PayLoad {
        /** Battery percent; 0 when the event does not report it. */
        private int power = 0;
        /** Child lock of the pen's keys. */
        private boolean lock = false;
        /** SD card usage, in KiB. */
        private Used used = null;
        /** Id of the pen download task a "download" event reports on. */
        private long taskId = 0;
        /** Download progress, 0..100; 100 means done. */
        private int process = 0;
        /** Download speed in bytes per second. */
        private long speed = 0;
        /** Directory of the track being played. */
        private String directory = null;
        /**
         * The track number within directory; 0 when the event does not report it.
         */
        private int trackId = 0;

        public int getPower() {
            return power;
        }

        public boolean isLock() {
            return lock;
        }

        public Used getUsed() {
            return used;
        }

        public long getTaskId() {
            return taskId;
        }

        public void setTaskId(long taskId) {
            this.taskId = taskId;
        }

        public int getProcess() {
            return process;
        }

        public long getSpeed() {
            return speed;
        }

        public String getDirectory() {
            return directory;
        }

        public int getTrackId() {
            return trackId;
        }
    }

    /**
     * Capacity and used space of the pen's SD card, both in KiB.
     */
    public static class Used {
        /**
         * For example, used 1048576 of total 4194304 KiB is 1 GiB of 4 GiB, which is 25 percent.
         */
        private long total = 0;
        private long used = 0;

        public long getTotal() {
            return total;
        }

        public long getUsed() {
            return used;
        }
    }
}

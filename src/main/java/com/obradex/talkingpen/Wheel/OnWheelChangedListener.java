package com.obradex.talkingpen.Wheel;

/**
 * wheel change Listener
 */
public interface OnWheelChangedListener {
    /**
     * Callback method to be invoked when current item changed
     * @param wheel the wheel view whose state has changed
     * @param oldValue the former value of the current item
     * @param newValue the new value of the current item
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}

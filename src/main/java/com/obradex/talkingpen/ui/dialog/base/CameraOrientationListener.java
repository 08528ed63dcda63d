/*
 * Turns raw orientation readings from the sensor into the nearest quarter turn (0, 90, 180 or 270)
 * and reports only changes to a callback. rememberOrientation takes a snapshot of the current
 * value, which getRememberedNormalOrientation returns later.
 */
package com.obradex.talkingpen.ui.dialog.base;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public class CameraOrientationListener extends OrientationEventListener {

    /**
     * Starts at 0, so a first reading in the 0 bucket produces no callback.
     */
    private int mCurrentNormalizedOrientation;
    private int mRememberedNormalOrientation;

    private OnOrientationChanged onOrientationChanged;

    public CameraOrientationListener(Context context, OnOrientationChanged onOrientationChanged) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
        this.onOrientationChanged = onOrientationChanged;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Unknown readings, such as when the device lies flat, are ignored and the last value is
        // kept.
        if (orientation != ORIENTATION_UNKNOWN) {
            int normalized = normalize(orientation);
            if (normalized != mCurrentNormalizedOrientation) {
                mCurrentNormalizedOrientation = normalized;
                if (onOrientationChanged != null) {
                    onOrientationChanged.onChanged(normalized);
                }
            }
        }
    }

    /**
     * The buckets are 90 degrees wide and centred on each quarter turn, with the upper bound
     * inclusive: 330 and 45 give 0, 46 gives 90, 300 gives 270.
     */
    private int normalize(int degrees) {
        if (degrees > 315 || degrees <= 45) {
            return 0;
        }
        if (degrees > 45 && degrees <= 135) {
            return 90;
        }
        if (degrees > 135 && degrees <= 225) {
            return 180;
        }
        if (degrees > 225 && degrees <= 315) {
            return 270;
        }
        return mCurrentNormalizedOrientation;
    }

    /**
     * Copies the current value, which stays unchanged until this is called again.
     */
    public void rememberOrientation() {
        mRememberedNormalOrientation = mCurrentNormalizedOrientation;
    }

    public int getRememberedNormalOrientation() {
        return mRememberedNormalOrientation;
    }

    public void setOnOrientationChanged(OnOrientationChanged onOrientationChanged) {
        this.onOrientationChanged = onOrientationChanged;
    }

    public interface OnOrientationChanged {
        void onChanged(int degrees);
    }
}

package com.obradex.talkingpen.util;

import androidx.navigation.NavOptions;

/**
 * App-wide settings shared by the screens.
 */
public class MyConfig {

    /**
     * Passed to every NavController.navigate: screens fade in and out, going forward and back.
     */
    public static NavOptions options = new NavOptions.Builder()
            .setEnterAnim(android.R.anim.fade_in)
            .setExitAnim(android.R.anim.fade_out)
            .setPopEnterAnim(android.R.anim.fade_in)
            .setPopExitAnim(android.R.anim.fade_out)
            .build();
}

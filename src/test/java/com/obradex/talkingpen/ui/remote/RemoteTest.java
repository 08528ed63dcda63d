/*
 * Tests the remote screen against a pen bound and online before sign-in. Each button must change
 * the pen's own state and the icons must follow the events the pen sends back. After a cold start,
 * the remote must show the play and lock state the pen reports, not anything kept by the app.
 */
package com.obradex.talkingpen.ui.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.ui.home.PenScreens;

import org.junit.Test;

import java.util.Arrays;

import cn.elvefen.wifitalkingpen.R;

public class RemoteTest extends PenScreens {

    @Test
    public void everyButtonReachesThePenAndTheIconsFollowIt() {
        signInWithPen(true);
        openMyPen();
        // Opening the remote is answered with a device-info event, so its screen is checked only
        // after that event arrives.
        tapAndHear(R.id.remote_btn, "flushedDeviceInfo");
        assertEquals(R.id.navigation_remote, screen());
        assertEquals(R.drawable.btn_play, image(R.id.remote_play_btn));

        tap(R.id.remote_vol_add_btn);
        // Each tap changes the volume by one from the pen's starting level, so one add gives 6 and
        // one sub brings it back to 5.
        waitForPen("volume 6", () -> pen.getVolume() == 6);
        tap(R.id.remote_vol_sub_btn);
        waitForPen("volume 5", () -> pen.getVolume() == 5);

        // The play icon shows pause while the pen plays and play while it is paused; next and
        // previous both start playback.
        tapAndHear(R.id.remote_play_btn, "mediaPlay");
        assertTrue(pen.isPlaying());
        assertEquals(R.drawable.btn_pause, image(R.id.remote_play_btn));
        tapAndHear(R.id.remote_play_btn, "pause");
        assertFalse(pen.isPlaying());
        assertEquals(R.drawable.btn_play, image(R.id.remote_play_btn));
        tapAndHear(R.id.remote_next_btn, "mediaPlay");
        assertEquals(R.drawable.btn_pause, image(R.id.remote_play_btn));
        tapAndHear(R.id.remote_play_btn, "pause");
        tapAndHear(R.id.remote_prev_btn, "mediaPlay");
        assertEquals(R.drawable.btn_pause, image(R.id.remote_play_btn));

        // Recording pauses what plays; the recording kept is played back.
        tapAndHear(R.id.remote_recorder_start_btn, "pause");
        assertTrue(pen.isRecording());
        assertEquals(R.drawable.btn_play, image(R.id.remote_play_btn));
        tap(R.id.remote_recorder_stop_btn);
        // Stopping keeps a single file, REC001.wav, in the REC list.
        waitForPen("the recording kept", () -> pen.files("REC").equals(Arrays.asList("REC001.wav")));
        assertFalse(pen.isRecording());
        tapAndHear(R.id.remote_recorder_play_btn, "mediaPlay");
        assertEquals(R.drawable.btn_pause, image(R.id.remote_play_btn));

        // Each tap toggles the lock and is answered with a device-info event; the icon follows the
        // pen's lock state.
        tapAndHear(R.id.child_lock_btn, "flushedDeviceInfo");
        assertTrue(pen.isLocked());
        assertEquals(R.mipmap.remote_child_locked, image(R.id.child_lock_btn));
        tapAndHear(R.id.child_lock_btn, "flushedDeviceInfo");
        assertFalse(pen.isLocked());
        assertEquals(R.mipmap.remote_child_lock, image(R.id.child_lock_btn));

        // The pen answers shutdown with a disconnected event; the app returns to My pen and the
        // pen is offline.
        tapAndHear(R.id.shutdown_btn, "disconnected");
        assertEquals(R.id.navigation_my_pen, screen());
        assertFalse(pen.isOnline());
    }

    @Test
    public void theRemoteOpensOnWhatThePenPlaysAndItsLock() {
        signInWithPen(true);
        openMyPen();
        // These taps do not wait for answers; waitForPen checks the pen itself until it is both
        // locked and playing.
        tap(R.id.remote_btn);
        tap(R.id.child_lock_btn);
        tap(R.id.remote_play_btn);
        waitForPen("locked and playing", () -> pen.isLocked() && pen.isPlaying());

        // The app started again: the remote shows the pen's state from its answers.
        coldStart();
        // As in FreshTokenTest, the session is renewed with the refresh token and Home appears
        // after later(3000).
        waitUntil("the renewed session", () -> JYPenApi.getInstance().getFreshTokenInfo() != null);
        later(3000);
        waitForScreen(R.id.navigation_home);
        waitForStatus(string(R.string.status_online));
        // The app must be listening at the notify service before the remote opens, or the pen's
        // answers would not reach it.
        waitUntil("the app at the notify service", () -> server.listening(uid));
        openMyPen();
        tap(R.id.remote_btn);
        // The icons can only come from the pen's answers, since the cold start left the app
        // without its earlier state.
        waitForPen("the pen's state", () -> image(R.id.child_lock_btn) == R.mipmap.remote_child_locked
                && image(R.id.remote_play_btn) == R.drawable.btn_pause);
        tap(R.id.remote_play_btn);
        waitForPen("paused", () -> !pen.isPlaying());
    }
}

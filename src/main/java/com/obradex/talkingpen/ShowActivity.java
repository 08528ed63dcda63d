/*
 * Shows the dialog_video_pen layout as an activity and stores its rootView frame layout in
 * mRootView once the content is set.
 */
package com.obradex.talkingpen;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.elvefen.wifitalkingpen.R;

public class ShowActivity extends AppCompatActivity {

    private FrameLayout mRootView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_video_pen);

        mRootView = (FrameLayout)findViewById(R.id.rootView);
    }
}

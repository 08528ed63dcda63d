/*
 * Shows a small loading dialog whose only content is a text line, and it can close itself after a
 * delay. Each setInfo call replaces the text and cancels any pending auto-dismiss. It then
 * schedules a new one through the shared Handler if the delay is not zero.
 */
package com.obradex.talkingpen.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.elvefen.wifitalkingpen.R;

/**
 * 页面Loading对话框
 *
 */
public class LoadingDialog extends Dialog {
    private View cView;
    private TextView v_info;

    /**
     * Created without arguments, so it posts to the looper of the thread that builds the dialog;
     * construction needs a thread with a looper, normally the UI thread.
     */
    Handler handler = new Handler();
    private Runnable dismissDelay = new Runnable() {

        @Override
        public void run() {
            dismiss();
        }

    };

    public LoadingDialog(Activity activity) {
        super(activity);
        final Window window = this.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable());
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        ViewGroup.LayoutParams layoutParams = null;
        // Both branches leave the dialog at wrap-content size; the display check only decides
        // whether params are passed explicitly.
        if (size.x > 100) {
            layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCancelable(true);

        cView = LayoutInflater.from(activity).inflate(R.layout.dialog_loading,
                null);
        if (layoutParams != null) {
            setContentView(cView, layoutParams);
        } else {
            setContentView(cView);
        }

        v_info = (TextView) cView.findViewById(R.id.v_info);

    }

    public void setInfo(String info) {
        setInfo(info, 0);
    }

    public void setInfo(String info, int delay) {
        v_info.setText(info);
        // Removing the pending dismiss first means only the latest call's delay counts. After
        // setInfo("a", 2000) and then setInfo("b") one second later, the dialog stays open. A
        // delay of 0 leaves it open until it is dismissed elsewhere.
        handler.removeCallbacks(dismissDelay);
        if (delay != 0) {
            handler.postDelayed(dismissDelay, delay);
        }
    }

    public void setInfo(int resid) {
        setInfo(resid, 0);
    }

    public void setInfo(int resid, int delay) {
        v_info.setText(resid);
        // Unlike the String overload, this one also makes the info text visible.
        v_info.setVisibility(View.VISIBLE);
        handler.removeCallbacks(dismissDelay);
        if (delay != 0) {
            handler.postDelayed(dismissDelay, delay);
        }
    }

}

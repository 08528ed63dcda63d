/*
 * Builds a non-cancelable message dialog from the dialog_input layout with its input field hidden,
 * sized to 85% of the screen width when the screen is wider than 100 px. Callers fill in the
 * title, message, icon and two button labels through setters, several of which return the dialog
 * for chaining. Button presses are reported through ILinkWarningListener.
 */
package com.obradex.talkingpen.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvefen.wifitalkingpen.R;

public class InfoDialog extends Dialog {
    private View cView;
    private ILinkWarningListener linkWarningListener;
    private TextView vTitle;
    private TextView vCancel;
    private TextView vConfirm;
    private ImageView icon;
    private TextView v_info;

    public InfoDialog(Activity activity) {
        super(activity);
        Window window = getWindow();
        // The feature request must come before setContentView below; the empty ColorDrawable
        // replaces the default window background.
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable());
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        ViewGroup.LayoutParams layoutParams = null;
        if (point.x > 100)
            layoutParams = new ViewGroup.LayoutParams((int) (point.x * 0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);

        // Not cancelable, so the back key and outside touches do not close it; it closes only when
        // code dismisses it.
        setCancelable(false);
        cView = LayoutInflater.from(activity).inflate(R.layout.dialog_input, null);
        if (layoutParams != null)
            setContentView(cView, layoutParams);
        else
            setContentView(cView);

        cView.findViewById(R.id.v_input).setVisibility(View.GONE);

        vTitle = (TextView) cView.findViewById(R.id.v_title);
        vCancel = (TextView) cView.findViewById(R.id.v_cancel);
        vConfirm = (TextView) cView.findViewById(R.id.v_confirm);
        v_info = (TextView) cView.findViewById(R.id.v_info);
        icon = (ImageView) cView.findViewById(com.facebook.R.id.icon);

        // Neither button dismisses the dialog itself. The listener receives the dialog and decides
        // what to do, and with no listener set a press does nothing.
        vCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkWarningListener != null)
                    linkWarningListener.onCancel(InfoDialog.this);
            }
        });

        vConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkWarningListener != null)
                    linkWarningListener.onConfirm(InfoDialog.this);
            }
        });
    }

    /**
     * Sets both labels at once; unlike the single-label setters it returns nothing, so it cannot
     * be chained.
     */
    public void setBtnText(String cancelText, String confirmText) {
        vCancel.setText(cancelText);
        vConfirm.setText(confirmText);
    }

    public void setBtnText(int cancelTextId, int confirmTextId) {
        vCancel.setText(cancelTextId);
        vConfirm.setText(confirmTextId);
    }

    public InfoDialog setCancelText(String cancelText) {
        vCancel.setText(cancelText);
        return this;
    }

    public InfoDialog setCancelText(int cancelTextId) {
        vCancel.setText(cancelTextId);
        return this;
    }

    public InfoDialog setConfirmText(String confirmText) {
        vConfirm.setText(confirmText);
        return this;
    }

    public InfoDialog setConfirmText(int confirmTextId) {
        vConfirm.setText(confirmTextId);
        return this;
    }


    public void setTitleColor(int color) {
        vTitle.setTextColor(color);
    }

    public void hideCancelButton() {
        vCancel.setVisibility(View.GONE);
    }

    public void hideConfirmButton() {
        vConfirm.setVisibility(View.GONE);
    }

    public void setShowIcon() {
        icon.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the text only and leaves v_info's visibility as the layout has it, while the
     * resource-id overload below also makes it visible.
     */
    public void setInfo(String content) {
        v_info.setText(content);
    }

    public void setInfo(int l) {
        v_info.setText(l);
        v_info.setVisibility(View.VISIBLE);
    }

    /**
     * Both title setters make v_title visible. The int one overrides Dialog.setTitle, so it writes
     * into this layout rather than into the window title.
     */
    public void setTitle(String title) {
        vTitle.setText(title);
        vTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(int title) {
        vTitle.setText(title);
        vTitle.setVisibility(View.VISIBLE);
    }

    public void setInfoGravity(int gravity) {
        v_info.setGravity(gravity);
    }

    public void setLinkWarningListener(ILinkWarningListener listener) {
        linkWarningListener = listener;
    }

    public interface ILinkWarningListener {
        void onConfirm(Dialog dialog);

        void onCancel(Dialog dialog);
    }

    /**
     * Uses GONE, not INVISIBLE, so a hidden button also gives up its space; passing false has the
     * same effect as hideCancelButton.
     */
    public InfoDialog showCancelButton(boolean isShow) {
        if (isShow) {
            vCancel.setVisibility(View.VISIBLE);
        } else {
            vCancel.setVisibility(View.GONE);

        }
        return this;
    }

    public InfoDialog showConfirmButton(boolean isShow) {
        if (isShow) {
            vConfirm.setVisibility(View.VISIBLE);
        } else {
            vConfirm.setVisibility(View.GONE);

        }
        return this;
    }
}

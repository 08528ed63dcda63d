/*
 * Shows a text-entry dialog sized to the screen width, with a title, an info line, an edit box and
 * cancel/confirm buttons. The constructor inflates the layout, finds its views and wires both
 * buttons to an optional ILinkWarningListener, which decides what happens to the dialog. A
 * TextWatcher on the edit box enforces the limit from setMaxLength by cutting longer text back and
 * showing a toast.
 */
package com.obradex.talkingpen.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvefen.wifitalkingpen.R;

public class InputDialog extends Dialog {
    private View cView;
    private TextView vTitle;
    private TextView vCancel;
    private TextView vConfirm;
    private TextView v_info;
    private EditText v_input;
    private ImageView icon;

    private ILinkWarningListener linkWarningListener;
    /**
     * Maximum number of characters kept in the edit box; Integer.MAX_VALUE means no practical
     * limit, because no text can be longer.
     */
    private int length = Integer.MAX_VALUE;

    public InputDialog(Activity activity) {
        super(activity);
        // The no-title feature must be requested before setContentView below, so window setup
        // comes first. The no-argument ColorDrawable makes the window background transparent, so
        // only the layout's own background shows.
        final Window window = this.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable());
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        ViewGroup.LayoutParams layoutParams = null;
        // The width is 85 percent of the display width, truncated to int: a 1080-pixel display
        // gives (int)(1080 * 0.85f) = 918. At 100 pixels or less no params are built, and the
        // layout keeps its own size.
        if (size.x > 100) {
            layoutParams = new ViewGroup.LayoutParams((int) (size.x * 0.85f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCancelable(true);

        cView = LayoutInflater.from(activity).inflate(R.layout.dialog_input,
                null);
        if (layoutParams != null) {
            setContentView(cView, layoutParams);
        } else {
            setContentView(cView);
        }

        vTitle = (TextView) cView.findViewById(R.id.v_title);
        vCancel = (TextView) cView.findViewById(R.id.v_cancel);
        vConfirm = (TextView) cView.findViewById(R.id.v_confirm);
        v_info = (TextView) cView.findViewById(R.id.v_info);
        icon = (ImageView) cView.findViewById(com.facebook.R.id.icon);
        v_input = (EditText) cView.findViewById(R.id.v_input);

        // Neither button dismisses the dialog. With no listener set, clicks do nothing, so the
        // listener must dismiss the dialog it receives.
        vCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (linkWarningListener != null) {
                    linkWarningListener.onCancel(InputDialog.this);
                }
            }
        });

        vConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (linkWarningListener != null) {
                    // Whitespace is trimmed, so input made only of spaces arrives as an empty
                    // string.
                    linkWarningListener.onConfirm(InputDialog.this, v_input.getText().toString().trim());
                }

            }
        });

        v_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Longer text is cut to its first length characters and the cursor moves to the
                // end: with a limit of 5, pasting "abcdefg" leaves "abcde" with the cursor at 5.
                // setText fires this watcher again, but the length now equals the limit, so the
                // branch does not repeat.
                if (s.length() > length) {
                    CharSequence def = s.subSequence(0, length);
                    v_input.setText(def);
                    v_input.setSelection(length);
                    // 提示输入字数超出
                    Toast.makeText(activity, R.string.exceeding_the_limit, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 设置最大输入数据长度
    public void setMaxLength(int maxLength) {
        // Only later edits are checked; text already in the box stays until it next changes.
        length = maxLength;
    }

    // 设置编辑框文字
    public void setEditText(String text) {
        // Passes through the same watcher as typing, so text over the max length is cut and the
        // toast is shown.
        v_input.setText(text);
    }

    public void setBtnText(String cancel, String confirm) {
        vCancel.setText(cancel);
        vConfirm.setText(confirm);
    }

    public void setBtnText(int cancel, int confirm) {
        vCancel.setText(cancel);
        vConfirm.setText(confirm);
    }

    public InputDialog setCancelText(String text) {
        vCancel.setText(text);
        return this;
    }

    public InputDialog setConfirmText(String text) {
        vConfirm.setText(text);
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

    public void setInfo(String info) {
        v_info.setText(info);
    }

    public void setInfo(int resid) {
        v_info.setText(resid);
    }

    public void setTitle(String title) {
        vTitle.setText(title);
        vTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(int resid) {
        vTitle.setText(resid);
        vTitle.setVisibility(View.VISIBLE);
    }

    public void setInfoGravity(int gravity) {
        v_info.setGravity(gravity);
    }

    public void setLinkWarningListener(ILinkWarningListener linkWarningListener) {
        this.linkWarningListener = linkWarningListener;
    }

    /**
     * Chainable; passing true brings back a button removed by hideCancelButton.
     */
    public InputDialog showCancelButton(boolean showFlag) {
        if (showFlag) {
            vCancel.setVisibility(View.VISIBLE);
        } else {
            vCancel.setVisibility(View.GONE);
        }
        return this;
    }

    public InputDialog showConfirmButton(boolean showFlag) {
        if (showFlag) {
            vConfirm.setVisibility(View.VISIBLE);
        } else {
            vConfirm.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Each callback gets the dialog itself so the receiver can dismiss it; onConfirm also gets the
     * trimmed edit-box text.
     */
    public interface ILinkWarningListener {
        void onCancel(Dialog d);

        void onConfirm(Dialog d, String value);
    }

}

/*
 * A title-less update dialog built from a fixed layout with two buttons. The Builder collects
 * optional click listeners, and create() builds the dialog, sets its content view and only then
 * finds the buttons and attaches the listeners, so listeners must be set before create(). Each
 * button click is passed on as a DialogInterface click with BUTTON_NEGATIVE or BUTTON_POSITIVE.
 */
package com.obradex.talkingpen.talking.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cn.elvefen.wifitalkingpen.R;

/**
 * 应用更新对话框
 */
public class UpdateAppDialog extends Dialog {

    /**
     * The builder that made this dialog, kept so callers can reach its buttons through
     * getBuilder().
     */
    private Builder mBuilder;

    protected UpdateAppDialog(Context context, Builder builder) {
        super(context);
        mBuilder = builder;
    }

    protected UpdateAppDialog(Context context, int theme, Builder builder) {
        super(context, theme);
        mBuilder = builder;
    }

    public Builder getBuilder() {
        return mBuilder;
    }

    /**
     * 自定义对话框构造器
     */
    public static class Builder {
        /**
         * Listeners are read only inside create(); the two buttons stay null until create() has
         * run.
         */
        private Context mContext;
        private OnClickListener mNegativeClickListener = null;
        private OnClickListener mPositiveClickListener = null;
        private Button mNegativeButton = null;
        private Button mPositiveButton = null;

        public Builder(Context context) {
            this.mContext = context;
        }

        public Builder setPositiveButton(OnClickListener listener) {
            this.mPositiveClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(OnClickListener listener) {
            this.mNegativeClickListener = listener;
            return this;
        }

        /**
         * Must run after setContentView, because the button lookups search the dialog's content.
         */
        private void initView(final Dialog dialog) {
            mNegativeButton = (Button)dialog.findViewById(R.id.ok);
            mPositiveButton = (Button)dialog.findViewById(R.id.cancel);
            setupNegativeButton(dialog);
            setupPositiveButton(dialog);
            // Touches outside the window do not cancel the dialog.
            dialog.setCanceledOnTouchOutside(false);
        }

        private void setupNegativeButton(final Dialog dialog) {
            // With no listener set, the button gets no click handler from this builder.
            if (this.mNegativeClickListener != null) {
                mNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the dialog itself, so the listener can dismiss it.
                        mNegativeClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }
        }

        private void setupPositiveButton(final Dialog dialog) {
            if (this.mPositiveClickListener != null) {
                mPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPositiveClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
        }

        /**
         * Returns null until create() has been called.
         */
        public Button getNegativeButton() {
            return mNegativeButton;
        }

        public Button getPositiveButton() {
            return mPositiveButton;
        }

        @SuppressLint("InflateParams")
        public UpdateAppDialog create() {
            UpdateAppDialog dialog = new UpdateAppDialog(mContext, this);

            // Must come before setContentView, since a window feature cannot be requested once
            // content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // 下载对话框的节点布局
            dialog.setContentView(LayoutInflater.from(mContext).inflate(R.layout.updateapp_dialog,
                    null));
            initView(dialog);

            return dialog;
        }
    }
}

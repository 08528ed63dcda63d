/*
 * Builds a download progress dialog that switches between a downloading view and a failed view.
 * Callers set listeners on Builder and then call create, which inflates the layout, looks up the
 * views, wires each button whose listener is set and makes the dialog non-cancelable. The dialog
 * keeps its Builder, so after create callers reach the progress bar, percent and message views and
 * call switchLayout through getBuilder.
 */
package com.obradex.talkingpen.talking.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.elvefen.wifitalkingpen.R;

/**
 * 下载进度框
 *
 */
public class DownloadDialog extends Dialog {
    /** 构造器 */
    private Builder mBuilder;

    /**
     * Protected, so dialogs are made through Builder.create, which passes in the Builder that
     * getBuilder returns.
     */
    protected DownloadDialog(Context context, Builder builder) {
        super(context);
        mBuilder = builder;
    }

    /**
     * Same as above but with a theme; Builder.create uses only the constructor without a theme.
     */
    protected DownloadDialog(Context context, int theme, Builder builder) {
        super(context, theme);
        mBuilder = builder;
    }

    public Builder getBuilder() {
        return mBuilder;
    }

    /**
     * 用来构造下载进度框
     *
     */
    public static class Builder {
        /** 重新下载回调 */
        private OnClickListener mRedownloadClickListener = null;

        /** 取消回调 */
        private OnClickListener mCancelClickListener = null;

        /** 退出回调 */
        private OnClickListener mExitClickListener = null;

        /** 取消按钮 */
        private Button mCancelButton = null;

        /** 重新下载按钮 */
        private Button mRedownloadButton = null;

        /** 退出按钮 */
        private Button mExitButton = null;

        /** 进度条 */
        private ProgressBar mProgressBar = null;

        /** 进度百分比 */
        private TextView mPercentView = null;

        // 正在下载布局
        private LinearLayout mDownloadingLayout = null;

        /** 下载失败布局 */
        private LinearLayout mDownloadFailLayout = null;

        /** 显示消息文本 */
        private TextView mMessageView = null;

        /** 上下文 */
        private Context mContext;

        /**
         * Only stores the context; all views are looked up later in create, so the view getters
         * return null before then.
         */
        public Builder(Context context) {
            mContext = context;
        }

        /**
         * 设置重新下载回调
         * @param redownloadClickLister
         * @return
         */
        public Builder setRedownloadButtonListener(OnClickListener redownloadClickLister) {
            // Read only when create runs, so a listener set after create is never attached to its
            // button.
            mRedownloadClickListener = redownloadClickLister;
            return this;
        }

        /**
         * 设置取消按钮回调
         * @param cancelClickLister
         * @return
         */
        public Builder setCancelButtonListener(OnClickListener cancelClickLister) {
            mCancelClickListener = cancelClickLister;
            return this;
        }

        /**
         * 设置退出回调
         * @param exitClickListener
         * @return
         */
        public Builder setExitButtonListener(OnClickListener exitClickListener) {
            mExitClickListener = exitClickListener;
            return this;
        }
        /**
         * 切换布局
         * @param isDownloadFailed 是否为下载失败状态
         */
        public void switchLayout(boolean isDownloadFailed) {
            // Must be called after create, because the layouts and buttons are null until initView
            // finds them; the two layouts always get opposite visibility.
            mDownloadingLayout.setVisibility(isDownloadFailed ? View.GONE : View.VISIBLE);
            mDownloadFailLayout.setVisibility(isDownloadFailed ? View.VISIBLE : View.GONE);

            if (isDownloadFailed) {
                // The failed view focuses the cancel button and the downloading view the exit
                // button; requestFocusFromTouch lets the button take focus in touch mode as well.
                mCancelButton.requestFocus();
                mCancelButton.requestFocusFromTouch();
            } else {
                mExitButton.requestFocus();
                mExitButton.requestFocusFromTouch();
            }
        }

        /**
         * 初始化控件
         * @param dialog
         */
        private void initView(final Dialog dialog) {
            // 获得布局
            mDownloadingLayout = (LinearLayout) dialog.findViewById(R.id.downloadingLayout);
            mDownloadFailLayout = (LinearLayout) dialog.findViewById(R.id.downloadFailLayout);

            // Each view comes from the layout inflated in create; an id missing from that layout
            // leaves its field null.
            mCancelButton = (Button) dialog.findViewById(R.id.cancel);
            mExitButton = (Button) dialog.findViewById(R.id.exit);
            mRedownloadButton = (Button) dialog.findViewById(R.id.redownload);
            // 进度条
            mProgressBar = (ProgressBar) dialog.findViewById(R.id.progress);
            mMessageView = (TextView) dialog.findViewById(R.id.message);
            // 进度百分比
            mPercentView = (TextView) dialog.findViewById(R.id.percent);

            // Listeners are attached here, so only those set on the Builder before create take
            // effect, and a button without one gets no click handler.
            setupCancelButton(dialog);
            setupExitButton(dialog);
            setupRedownloadButton(dialog);

            // Neither back nor a touch outside closes the dialog, so it stays until code dismisses
            // it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }

        private void setupRedownloadButton(final Dialog dialog) {
            if (mRedownloadClickListener != null) {
                mRedownloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The redownload button reports BUTTON_NEGATIVE, cancel BUTTON_POSITIVE
                        // and exit BUTTON_NEUTRAL, so one listener shared between buttons can tell
                        // them apart by which.
                        mRedownloadClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }
        }

        private void setupCancelButton(final Dialog dialog) {
            if (mCancelClickListener != null) {
                mCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCancelClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
        }

        private void setupExitButton(final Dialog dialog) {
            if (mExitClickListener != null) {
                mExitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mExitClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                    }
                });
            }
        }

        public ProgressBar getProgressBar() {
            return mProgressBar;
        }

        public TextView getPercentView() {
            return mPercentView;
        }

        public TextView getMessageView() {
            return mMessageView;
        }

        public DownloadDialog create() {
            // requestWindowFeature has to come before setContentView, and initView after it, since
            // findViewById searches the content just set.
            DownloadDialog downloadDialog = new DownloadDialog(mContext, this);
            downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            downloadDialog.setContentView(LayoutInflater.from(mContext).inflate(R.layout.download_dialog, null));

            initView(downloadDialog);
            return downloadDialog;
        }
    }
}

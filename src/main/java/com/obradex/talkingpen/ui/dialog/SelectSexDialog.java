/*
 * Shows a single-wheel chooser with three localized choices, plus a title, info text and
 * cancel/confirm buttons. The constructor fills the wheel from string resources and wires the
 * buttons to an optional ILinkWarningListener. Confirm reports the chosen position as an index
 * rather than the text, so callers depend on the order of the array built there. setWheelViewItem
 * selects an entry by the same index.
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

import com.obradex.talkingpen.Wheel.ArrayWheelAdapter;
import com.obradex.talkingpen.Wheel.WheelView;

public class SelectSexDialog extends Dialog {
    private View cView;
    private TextView vTitle;
    private TextView vCancel;
    private TextView vConfirm;
    private TextView v_info;
    private WheelView wheelView;
    private ImageView icon;

    private ILinkWarningListener linkWarningListener;

    public SelectSexDialog(Activity activity) {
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
        if (size.x > 100) {
            // 85 percent of the display width, truncated to int: a 720-pixel display gives 612; at
            // 100 pixels or less the layout's own size is kept.
            layoutParams = new ViewGroup.LayoutParams((int) (size.x * 0.85f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCancelable(true);

        cView = LayoutInflater.from(activity).inflate(R.layout.dialog_select_sex,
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
        wheelView = (WheelView) cView.findViewById(R.id.v_input);

        // The buttons never dismiss the dialog themselves; with no listener set, clicks are
        // ignored.
        vCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (linkWarningListener != null) {
                    linkWarningListener.onCancel(SelectSexDialog.this);
                }
            }
        });

        vConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (linkWarningListener != null) {
                    // Reports the raw wheel position: 0 for secret, 1 for boy and 2 for girl,
                    // matching v_array.
                    linkWarningListener.onConfirm(SelectSexDialog.this, wheelView.getCurrentItem());
                }

            }
        });

        // This order fixes the meaning of each index sent to onConfirm and accepted by
        // setWheelViewItem; reordering it changes what callers receive.
        String  v_array[]={activity.getString(R.string.secret),activity.getString(R.string.boy),activity.getString(R.string.girl)};

        wheelView.setAdapter(new ArrayWheelAdapter<String>(v_array));// 设置显示数据
        wheelView.setCyclic(false);// 不循环滚动
        // Starts on index 0, the secret entry, so confirming without scrolling reports 0.
        wheelView.setCurrentItem(0);// 初始化时显示的数据
        // The text size is read in pixels from a dimension resource.
        wheelView.TEXT_SIZE = getContext().getResources().getDimensionPixelSize(R.dimen.WheelView_title_size);
    }

    // 设置选择项
    public void setWheelViewItem(int selectedIndex) {
        // Expects an index from 0 to 2, in the order of v_array.
        wheelView.setCurrentItem(selectedIndex, true);
    }

    public void setBtnText(String cancel, String confirm) {
        vCancel.setText(cancel);
        vConfirm.setText(confirm);
    }

    public void setBtnText(int cancel, int confirm) {
        vCancel.setText(cancel);
        vConfirm.setText(confirm);
    }

    public SelectSexDialog setCancelText(String text) {
        vCancel.setText(text);
        return this;
    }

    public SelectSexDialog setConfirmText(String text) {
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
     * Chainable; true brings back a button removed by hideCancelButton.
     */
    public SelectSexDialog showCancelButton(boolean showFlag) {
        if (showFlag) {
            vCancel.setVisibility(View.VISIBLE);
        } else {
            vCancel.setVisibility(View.GONE);
        }
        return this;
    }

    public SelectSexDialog showConfirmButton(boolean showFlag) {
        if (showFlag) {
            vConfirm.setVisibility(View.VISIBLE);
        } else {
            vConfirm.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * onConfirm receives the selected index, not the displayed string.
     */
    public interface ILinkWarningListener {
        void onCancel(Dialog d);

        void onConfirm(Dialog d, int index);
    }

}

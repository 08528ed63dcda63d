/*
 * Shows a date picker built from year, month and day wheels, plus a title, info text and
 * cancel/confirm buttons. Wheel positions are zero-based indices; the confirm handler turns them
 * into a calendar year, month and day for ILinkWarningListener. One change listener on the year
 * and month wheels rebuilds the day wheel, so it holds only the days of the chosen month, leap
 * years included. setDate maps a calendar date back to indices.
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

import com.obradex.talkingpen.Wheel.NumericWheelAdapter;
import com.obradex.talkingpen.Wheel.OnWheelChangedListener;
import com.obradex.talkingpen.Wheel.WheelView;

public class SelectDateDialog extends Dialog {
    private View cView;
    private TextView vTitle;
    private TextView vCancel;
    private TextView vConfirm;
    private TextView v_info;
    private WheelView yearView;
    private WheelView monthView;
    private WheelView dayView;
    private ImageView icon;

    private ILinkWarningListener linkWarningListener;

    /**
     * Days per month, indexed from 0 for January; February holds 28, and the listener below raises
     * it to 29 in leap years.
     */
    private int[] monthDays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    public SelectDateDialog(Activity activity) {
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
        // 85 percent of the display width, truncated to int: 1080 pixels gives 918; at 100 pixels
        // or less the layout's own size is used.
        if (size.x > 100) {
            layoutParams = new ViewGroup.LayoutParams((int) (size.x * 0.85f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCancelable(true);

        cView = LayoutInflater.from(activity).inflate(R.layout.dialog_select_date,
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
        yearView = (WheelView) cView.findViewById(R.id.v_year);
        monthView = (WheelView) cView.findViewById(R.id.v_month);
        dayView = (WheelView) cView.findViewById(R.id.v_day);


        vCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The buttons only report to the listener and never dismiss the dialog; without a
                // listener they do nothing.
                if (linkWarningListener != null) {
                    linkWarningListener.onCancel(SelectDateDialog.this);
                }
            }
        });

        vConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (linkWarningListener != null) {
                    // Each index is shifted back to a calendar value: year index 124, month index
                    // 1 and day index 28 report 2024, 2 and 29.
                    linkWarningListener.onConfirm(SelectDateDialog.this, yearView.getCurrentItem() + 1900, monthView.getCurrentItem() + 1, dayView.getCurrentItem() + 1);
                }

            }
        });

        // The year wheel spans 1900 to 2030, so index 0 is 1900; the confirm handler, the listener
        // and setDate all rely on this offset.
        yearView.setAdapter(new NumericWheelAdapter(1900, 2030));
        yearView.setCyclic(false);
        yearView.setCurrentItem(0);
        yearView.TEXT_SIZE = getContext().getResources().getDimensionPixelSize(R.dimen.WheelView_title_size);
        monthView.setAdapter(new NumericWheelAdapter(1, 12));
        monthView.setCyclic(false);
        monthView.setCurrentItem(0);
        monthView.TEXT_SIZE = getContext().getResources().getDimensionPixelSize(R.dimen.WheelView_title_size);
        // Starts with 31 days; the listener narrows the range after the year or month wheel
        // changes.
        dayView.setAdapter(new NumericWheelAdapter(1, 31));
        dayView.setCyclic(false);
        dayView.setCurrentItem(0);
        dayView.TEXT_SIZE = getContext().getResources().getDimensionPixelSize(R.dimen.WheelView_title_size);

        // Runs on every change of the year or month wheel; it ignores its parameters and reads the
        // current items directly.
        OnWheelChangedListener monthListener = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wv, int oldValue, int newValue) {
                int year = 0;
                int currentDays = 31;
                year = yearView.getCurrentItem() + 1900;
                currentDays = monthDays[monthView.getCurrentItem()];
                if (monthView.getCurrentItem() == 1) {
                    // Gregorian leap-year rule: 2000 and 2024 give February 29 days, while 1900
                    // and 2023 give 28.
                    if (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0)) {
                        currentDays = 29;
                    }
                }
                // A new adapter replaces the day range. If the chosen day no longer exists, it is
                // clamped to the last day: the 31st (index 30) becomes the 30th (index 29) on a
                // switch to April.
                dayView.setAdapter(new NumericWheelAdapter(1, currentDays));
                if (dayView.getCurrentItem() >= currentDays) {
                    dayView.setCurrentItem(currentDays - 1);
                }
            }
        };
        // The day wheel gets no listener; its range is recomputed only here.
        yearView.addChangingListener(monthListener);
        monthView.addChangingListener(monthListener);
    }

    // 设置时间选择
    public void setDate(int year, int month, int day) {
        // Takes calendar values and subtracts the wheel offsets. There is no range check, so the
        // year should lie in 1900–2030, the month in 1–12 and the day in 1–31.
        yearView.setCurrentItem(year - 1900);
        monthView.setCurrentItem(month - 1);
        dayView.setCurrentItem(day - 1);
    }

    // 设置时间选择项
    public void setWheelViewItem(int selectedIndex) {
        // Takes a year-wheel index, not a year: 0 selects 1900.
        yearView.setCurrentItem(selectedIndex, true);
    }

    public void setBtnText(String cancel, String confirm) {
        vCancel.setText(cancel);
        vConfirm.setText(confirm);
    }

    public void setBtnText(int cancel, int confirm) {
        vCancel.setText(cancel);
        vConfirm.setText(confirm);
    }

    public SelectDateDialog setCancelText(String text) {
        vCancel.setText(text);
        return this;
    }

    public SelectDateDialog setConfirmText(String text) {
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

    public SelectDateDialog showCancelButton(boolean showFlag) {
        if (showFlag) {
            vCancel.setVisibility(View.VISIBLE);
        } else {
            vCancel.setVisibility(View.GONE);
        }
        return this;
    }

    public SelectDateDialog showConfirmButton(boolean showFlag) {
        if (showFlag) {
            vConfirm.setVisibility(View.VISIBLE);
        } else {
            vConfirm.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * onConfirm receives calendar values, with the month from 1 to 12 and the day starting at 1,
     * not wheel indices.
     */
    public interface ILinkWarningListener {
        void onCancel(Dialog d);

        void onConfirm(Dialog d, int year, int month, int day);
    }

}

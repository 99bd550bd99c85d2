/*
 * Stand-in for the dylan uiparts wheel DatePicker: a row of NumberPicker wheels for year, month,
 * day and (four-argument form) hour; getTime() gives the choice as text.
 */
package com.dylan.uiparts.wheelview;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public class DatePicker {

    private final LinearLayout mRoot;
    private final NumberPicker mYear;
    private final NumberPicker mMonth;
    private final NumberPicker mDay;
    private final NumberPicker mHour;
    private final boolean mWithTime;
    private final int mInitHour;

    /** Year, month and day; getTime() gives "yyyy-MM-dd". */
    public DatePicker(Activity a, Calendar init) {
        this(a, init, false, false, false);
    }

    /**
     * Date with time; getTime() gives "yyyy-MM-dd HH:00" (24-hour). showHour adds the hour wheel
     * (without it the hour of init is kept); the second flag is accepted and not used.
     */
    public DatePicker(Activity a, Calendar init, boolean showHour, boolean unused) {
        this(a, init, true, showHour, unused);
    }

    private DatePicker(Activity a, Calendar init, boolean withTime, boolean showHour, boolean unused) {
        Calendar c = init == null ? Calendar.getInstance() : (Calendar) init.clone();
        int nowYear = Calendar.getInstance().get(Calendar.YEAR);
        int year = c.get(Calendar.YEAR);
        mWithTime = withTime;
        mInitHour = c.get(Calendar.HOUR_OF_DAY);

        mRoot = new LinearLayout(a);
        mRoot.setOrientation(LinearLayout.HORIZONTAL);
        mRoot.setGravity(Gravity.CENTER);
        mYear = wheel(a, Math.min(year, nowYear) - 1, Math.max(year, nowYear) + 10, year, "年");
        mMonth = wheel(a, 1, 12, c.get(Calendar.MONTH) + 1, "月");
        mDay = wheel(a, 1, c.getActualMaximum(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_MONTH), "日");
        mHour = showHour ? wheel(a, 0, 23, mInitHour, "时") : null;

        NumberPicker.OnValueChangeListener fixDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Calendar m = Calendar.getInstance();
                m.clear();
                m.set(mYear.getValue(), mMonth.getValue() - 1, 1);
                mDay.setMaxValue(m.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        };
        mYear.setOnValueChangedListener(fixDays);
        mMonth.setOnValueChangedListener(fixDays);
    }

    private NumberPicker wheel(Activity a, int min, int max, int value, String unit) {
        NumberPicker np = new NumberPicker(a);
        np.setMinValue(min);
        np.setMaxValue(max);
        np.setValue(value);
        np.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mRoot.addView(np, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView label = new TextView(a);
        label.setText(unit);
        mRoot.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return np;
    }

    /** The wheel row; the same view on every call. */
    public View getView() {
        return mRoot;
    }

    /** "yyyy-MM-dd", or "yyyy-MM-dd HH:00" for the four-argument form. */
    public String getTime() {
        String date = String.format(Locale.US, "%04d-%02d-%02d",
                mYear.getValue(), mMonth.getValue(), Math.min(mDay.getValue(), mDay.getMaxValue()));
        if (!mWithTime) {
            return date;
        }
        int hour = mHour != null ? mHour.getValue() : mInitHour;
        return date + String.format(Locale.US, " %02d:00", hour);
    }
}

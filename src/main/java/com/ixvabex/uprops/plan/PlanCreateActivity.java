/*
 * Screen for creating a plan, made of a title, a date and an address. It keeps the chosen date in
 * mDate, which starts as tomorrow. doTime replaces mDate only when the user picks a day that is
 * not before today, from a dialog shown at the bottom. doSubmit checks the title and the date
 * again, then sends the fields through Plan.addPlan. On success it posts a PlanEvent and finishes
 * with RESULT_OK; on failure it shows the reason and leaves the form as it is.
 */
package com.ixvabex.uprops.plan;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.DateUtil;
import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.dylan.uiparts.wheelview.DatePicker;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Plan;
import com.ixvabex.uprops.utils.Utils;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.xutils.x;

public class PlanCreateActivity extends BaseActivity {
    /**
     * Holds the current time at construction. onCreate moves it one day ahead but keeps the time
     * of day, and a picked date replaces it with a day at midnight.
     */
    private Calendar mDate = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_create);
        setTitle("新建方案", true);

        // Runs after setContentView, so the views it binds have already been inflated.
        x.view().inject(this);

        // Calendar handles the rollover, so on the last day of a month at 15:00 this gives the
        // first of the next month at 15:00.
        mDate.add(Calendar.DAY_OF_MONTH, 1); //默认明天
        Sketch.set_tv(this, R.id.time, Utils.formatDateWeek(mDate));
    }

    public void doTime(View v) {
        final DatePicker picker = new DatePicker(this, mDate);
        View vp = LayoutInflater.from(this).inflate(R.layout.dialog_date_picker, null);
        LinearLayout ll = (LinearLayout) vp.findViewById(R.id.picker);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        picker.getView().setLayoutParams(lp);
        ll.addView(picker.getView());

        //底部弹出对话框
        final Dialog dialog = new Dialog(this, R.style.BottomDialog);
        dialog.setContentView(vp);
        dialog.setCancelable(true);

        vp.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check below compares by day: a picked date before today is rejected, and the
                // dialog stays open.
                Calendar dt = Utils.parseDate("yyyy-MM-dd", picker.getTime());
                // Today is turned into text and parsed back, so both sides are dates with no time
                // part. A date equal to today therefore passes.
                if (dt.before(Utils.parseDate("yyyy-MM-dd", DateUtil.formatDateShort(Calendar.getInstance().getTime())))) {
                    ToastEx.makeText(PlanCreateActivity.this, "日期不能早于今天！", Toast.LENGTH_SHORT).show();
                } else {
                    // This Calendar comes from the parsed text, so its time of day is midnight.
                    mDate = dt;
                    Sketch.set_tv(PlanCreateActivity.this, R.id.time, Utils.formatDateWeek(mDate));
                    dialog.dismiss();
                }
            }
        });
        vp.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // Setting y to the full screen height, with x at 0 and a width that fills the parent,
        // keeps the dialog against the bottom edge.
        wl.y = Utility.getScreenHeight(this);

        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setWindowAnimations(R.style.DialogBottomAnimate);  //添加动画
        // Applies the changed attributes to the window before it is shown.
        dialog.onWindowAttributesChanged(wl);
        dialog.show();
    }

    public void doSubmit(View v) {
        String title = Sketch.get_tv(this, R.id.title);
        String addr = Sketch.get_tv(this, R.id.addr);
        if (StrUtil.isBlank(title)) {
            ToastEx.makeText(this, "请输入方案名称！", Toast.LENGTH_SHORT).show();
        } else if (mDate.before(Utils.parseDate("yyyy-MM-dd", DateUtil.formatDateShort(Calendar.getInstance().getTime())))) {
            ToastEx.makeText(this, "日期不能早于今天！", Toast.LENGTH_SHORT).show();
        } else {
            final Dialog waiting = Utility.showWait(this);
            // The date is sent in its short text form, and the four empty strings fill the
            // remaining parameters.
            Plan.addPlan(title, DateUtil.formatDateShort(mDate.getTime()), addr,
                    "", "","","", this, new JsonInvoke.OnResultListener() {
                        @Override
                        public void onOK(JSONObject result, Object tag) {
                            ToastEx.makeText(PlanCreateActivity.this, "恭喜，创建方案成功！", Toast.LENGTH_SHORT).show();
                            waiting.dismiss();
                            // setResult is called before finish, so the calling screen receives
                            // RESULT_OK.
                            setResult(RESULT_OK);
                            EventBus.getDefault().post(new PlanEvent(PlanEvent.EventType_List));
                            finish();
                        }

                        @Override
                        public void onNG(int errCode, String reason) {
                            ToastEx.makeText(PlanCreateActivity.this, reason, Toast.LENGTH_SHORT).show();
                            // Only the wait dialog is closed, so the entered fields stay and the
                            // user can submit again.
                            waiting.dismiss();
                        }
                    });
        }
    }
}

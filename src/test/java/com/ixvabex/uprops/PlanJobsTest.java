/*
 * Runs the plan screens as a user would, with Robolectric on a tall screen and a backend started
 * before each test and stopped after it: the plans tab before and after login, creating a plan
 * through the date dialog, and a plan's detail with ticks, counts, removal, refresh, checkout and
 * deletion. Tests reach the detail through planDetail, which logs in the member, opens tab 1 and
 * taps the one plan. The row helper waits until every adapter row is a laid-out child, so child
 * index equals adapter position. Changes made on one screen are checked by a fresh
 * PlanDetailActivity reading them back from the server.
 */
package com.ixvabex.uprops;

import static com.ixvabex.uprops.TestSupport.settle;
import static com.ixvabex.uprops.TestSupport.text;
import static com.ixvabex.uprops.TestSupport.waitForToast;
import static com.ixvabex.uprops.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TabWidget;

import com.dylan.common.utils.Utility;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.ixvabex.uprops.cart.CartItem;
import com.ixvabex.uprops.cart.OrderBookActivity;
import com.ixvabex.uprops.plan.PlanCreateActivity;
import com.ixvabex.uprops.plan.PlanDetailActivity;
import com.ixvabex.uprops.props.PropsDetailActivity;
import com.ixvabex.uprops.user.LoginActivity;
import com.ixvabex.uprops.user.LogonActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

/** Plans: the plans tab, creating a plan, a plan's detail, checking out and deleting a plan. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlanJobsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
    }

    /** From the splash screen to the home screen, then to tab 1 (方案). */
    private static MainActivity plansTab() throws Exception {
        // Tab index 1 is the plans tab.
        return TestSupport.launch(1);
    }

    private static ListView list(View root) {
        return (ListView) root.findViewById(R.id.listView);
    }

    /** Waits until the list shows n rows and returns the row view at position. */
    private static View row(final ListView lv, final int count, int position) throws Exception {
        // Needs all count rows laid out as children at once, so getChildAt(position) matches the
        // adapter position.
        waitUntil(() -> lv.getAdapter().getCount() == count && lv.getChildCount() == count);
        return lv.getChildAt(position);
    }

    /** Logged in as the member, on the detail screen of plan 1 opened from the plans tab. */
    private static PlanDetailActivity planDetail() throws Exception {
        // The member has one plan, so the list is waited on for exactly one row before it is
        // tapped.
        TestSupport.login(TestSupport.MEMBER, TestSupport.MEMBER_PASSWORD);
        MainActivity main = plansTab();
        ListView plans = list(main.findViewById(R.id.tab_plan));
        TestSupport.tap(row(plans, 1, 0));
        return TestSupport.next(main, PlanDetailActivity.class);
    }

    @Test
    public void plansTabFollowsTheLogin() throws Exception {
        // A token saved by an earlier session that the server no longer takes (-2)
        Utility.savePreference(RuntimeEnvironment.getApplication(), new String[]{"username", "token", "type"},
                new String[]{TestSupport.MEMBER, "stale-token", "2"});
        // The saved token is read at start; the server refuses it and the tab falls back to the
        // login notice.
        MainActivity main = plansTab();
        View tab = main.findViewById(R.id.tab_plan);
        waitUntil(() -> tab.findViewById(R.id.login_notice).getVisibility() == View.VISIBLE);
        assertFalse(LoginActivity.hasLogin(main));
        // The refused load must also stop the spinner and leave the list empty.
        assertFalse(TestSupport.spinning(tab));
        assertEquals(0, list(tab).getAdapter().getCount());
        TestSupport.tap(tab.findViewById(R.id.login));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // logged out, back to the tab: still the notice, and it takes taps
        TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
        // Switching to tab 0 and back re-shows the plans tab without a login in between.
        tabs.getChildTabViewAt(0).performClick();
        tabs.getChildTabViewAt(1).performClick();
        settle();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.login_notice).getVisibility());
        assertFalse(TestSupport.spinning(tab));
        TestSupport.tap(tab.findViewById(R.id.logon));
        assertEquals(LogonActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Logging in reloads the tab with the member's one plan and hides the notice.
        TestSupport.login(TestSupport.MEMBER, TestSupport.MEMBER_PASSWORD);
        View r = row(list(tab), 1, 0);
        assertEquals(View.GONE, tab.findViewById(R.id.login_notice).getVisibility());
        assertEquals("张李婚礼", text(r, R.id.title));
        // The time comes through as the server's date-time text, not reformatted by the list.
        assertEquals("2026-10-01T00:00:00", text(r, R.id.time));
        assertEquals("北京市朝阳区幸福大街1号", text(r, R.id.addr));

        // the screen rebuilt (turned): the old tab stops listening for events
        Fragment old = main.getSupportFragmentManager().findFragmentByTag("方案");
        // The tab fragment is subscribed to the default EventBus while shown.
        assertTrue(EventBus.getDefault().isRegistered(old));
        main.recreate();
        settle();
        // After recreate the old fragment instance is unsubscribed, so events no longer reach a
        // fragment no longer shown.
        assertFalse(EventBus.getDefault().isRegistered(old));
    }

    @Test
    public void createPlan() throws Exception {
        TestSupport.login(TestSupport.MEMBER, TestSupport.MEMBER_PASSWORD);
        MainActivity main = plansTab();
        View tab = main.findViewById(R.id.tab_plan);
        // Waits for the existing plan so the later count of 2 is the one new plan added.
        row(list(tab), 1, 0);
        tab.findViewById(R.id.titlebar_right_btn).performClick();
        PlanCreateActivity create = TestSupport.next(main, PlanCreateActivity.class);

        // Submitting with an empty title is refused before any request.
        create.doSubmit(null);
        waitForToast("请输入方案名称！");

        // The picker refuses yesterday and keeps the dialog open; a date a month ahead is taken.
        create.findViewById(R.id.time).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // pick only turns the wheels; OK is tapped separately so the dialog can be checked for
        // staying open.
        pick(picker, day);
        picker.findViewById(R.id.ok).performClick();
        waitForToast("日期不能早于今天！");
        assertTrue(picker.isShowing());
        // From yesterday, + 31 gives today + 30.
        day.add(Calendar.DAY_OF_MONTH, 31);
        pick(picker, day);
        picker.findViewById(R.id.ok).performClick();
        assertFalse(picker.isShowing());
        String date = String.format("%tF", day);
        assertTrue(text(create, R.id.time).startsWith(date));
        // today is taken too, and the plan is made for today
        create.findViewById(R.id.time).performClick();
        picker = ShadowDialog.getLatestDialog();
        day = Calendar.getInstance();
        // Today is taken, which shows the check refuses only days before today.
        pick(picker, day);
        picker.findViewById(R.id.ok).performClick();
        assertFalse(picker.isShowing());
        date = String.format("%tF", day);
        assertTrue(text(create, R.id.time).startsWith(date));

        TestSupport.type(create, R.id.title, "王赵婚礼");
        TestSupport.type(create, R.id.addr, "上海市静安区");
        create.doSubmit(null);
        waitForToast("恭喜，创建方案成功！");
        assertTrue(create.isFinishing());
        // The created plan comes back at position 1 after the existing one, with its date in the
        // list's date-time form.
        View r = row(list(tab), 2, 1);
        assertEquals("王赵婚礼", text(r, R.id.title));
        assertEquals(date + "T00:00:00", text(r, R.id.time));
        assertEquals("上海市静安区", text(r, R.id.addr));
    }

    private static void pick(Dialog picker, Calendar day) {
        // Year, month and day wheels are the children at 0, 2 and 4; the children between them are
        // skipped.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.picker)).getChildAt(0);
        ((NumberPicker) wheels.getChildAt(0)).setValue(day.get(Calendar.YEAR));
        ((NumberPicker) wheels.getChildAt(2)).setValue(day.get(Calendar.MONTH) + 1);
        ((NumberPicker) wheels.getChildAt(4)).setValue(day.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void planDetailItems() throws Exception {
        PlanDetailActivity detail = planDetail();
        ListView lv = list(detail.getWindow().getDecorView());
        // Three rows: the head with the totals, then two items.
        View head = row(lv, 3, 0);
        assertEquals("张李婚礼", text(head, R.id.title));
        assertEquals("2026-10-01", text(head, R.id.time));
        // member level 2: rent (130 + 4 x 5) x 0.7, no deposit
        assertEquals("105.00元", text(head, R.id.totalRent));
        assertEquals("0.00元", text(head, R.id.totalDeposit));
        assertEquals("105.00元", text(head, R.id.total));
        // Items start at child 1 because child 0 is the head.
        View first = lv.getChildAt(1);
        View second = lv.getChildAt(2);
        assertEquals("花艺背景墙", text(first, R.id.name));
        assertEquals("1", text(first, R.id.count));
        assertEquals("玻璃烛杯", text(second, R.id.name));
        assertTrue(((CheckBox) second.findViewById(R.id.checkIt)).isChecked());

        // unticking the candle cups leaves 130 x 0.7
        second.findViewById(R.id.checkIt).performClick();
        // Only the flower wall is left ticked: 130 x 0.7 = 91.00; the head's select-all loses its
        // tick.
        assertEquals("91.00元", text(head, R.id.totalRent));
        assertFalse(((CheckBox) head.findViewById(R.id.checkAll)).isChecked());

        // + then the count dialog: 1 -> 2 -> 4
        first.findViewById(R.id.add).performClick();
        settle();
        assertEquals("2", text(first, R.id.count));
        // Two flower walls: 260 x 0.7 = 182.00, the candle cups still unticked.
        assertEquals("182.00元", text(head, R.id.totalRent));
        first.findViewById(R.id.count).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("2", text(dialog.getWindow().getDecorView(), R.id.count));
        // The dialog starts at the row's 2; two taps of plus make 4 before OK.
        TestSupport.tap(dialog.findViewById(R.id.add));
        TestSupport.tap(dialog.findViewById(R.id.add));
        TestSupport.tap(dialog.findViewById(R.id.ok));
        settle();
        // 4 x 130 x 0.7 = 364.00.
        assertEquals("4", text(first, R.id.count));
        assertEquals("364.00元", text(head, R.id.totalRent));

        // the candle cups removed
        second.findViewById(R.id.del).performClick();
        settle();
        // Removal leaves the head and one item.
        assertEquals(2, lv.getAdapter().getCount());

        // the server holds the changes: a fresh detail screen shows them
        Intent again = new Intent().putExtra("planId", "1");
        // A fresh screen for plan 1 reads the counts and removal back from the server.
        PlanDetailActivity reloaded = TestSupport.start(PlanDetailActivity.class, again);
        ListView lv2 = list(reloaded.getWindow().getDecorView());
        View only = row(lv2, 2, 1);
        assertEquals("花艺背景墙", text(only, R.id.name));
        assertEquals("4", text(only, R.id.count));

        // tapping the item opens the prop
        TestSupport.tap(only.findViewById(R.id.name));
        Intent open = shadowOf(reloaded).getNextStartedActivity();
        assertEquals(PropsDetailActivity.class.getName(), open.getComponent().getClassName());
        // The item's sid is passed to the prop screen.
        assertEquals("p10101", open.getStringExtra("sid"));
    }

    @Test
    public void countRulesAndRefusedUpdate() throws Exception {
        PlanDetailActivity detail = planDetail();
        ListView lv = list(detail.getWindow().getDecorView());
        // Rows are taken at once, so first and second stay bound to the flower wall and the candle
        // cups.
        View first = row(lv, 3, 1);
        View second = lv.getChildAt(2);
        // minus at 1 stays at 1; the dialog refuses 0 and stays open
        first.findViewById(R.id.sub).performClick();
        assertEquals("1", text(first, R.id.count));
        first.findViewById(R.id.count).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestSupport.type(dialog.getWindow().getDecorView(), R.id.count, "0");
        // 0 is refused with a toast, the dialog stays open, and the row keeps 1.
        dialog.findViewById(R.id.ok).performClick();
        waitForToast("商品数量必须大于0！");
        assertTrue(dialog.isShowing());
        assertEquals("1", text(first, R.id.count));

        // the candle cups removed on another screen: + is refused and the row goes back to 4
        PlanDetailActivity other = TestSupport.start(PlanDetailActivity.class, new Intent().putExtra("planId", "1"));
        // A second screen on the same plan removes the candle cups through the server, leaving the
        // first screen's row stale.
        row(list(other.getWindow().getDecorView()), 3, 2).findViewById(R.id.del).performClick();
        settle();
        // Plus on the stale row is refused by the server with the update-failed toast.
        second.findViewById(R.id.add).performClick();
        waitForToast("更新道具数量失败！");
        settle();
        // The row goes back to its 4 and the totals stay at 105.00, so the refused change never
        // reached them.
        assertEquals("4", text(lv.getChildAt(2), R.id.count));
        assertEquals("105.00元", text(lv.getChildAt(0), R.id.totalRent));
    }

    @Test
    public void pullToRefreshKeepsTicksAndTotals() throws Exception {
        PlanDetailActivity detail = planDetail();
        ListView lv = list(detail.getWindow().getDecorView());
        View head = row(lv, 3, 0);
        // Unticking the candle cups gives 130 x 0.7 = 91.00 before the refresh.
        lv.getChildAt(2).findViewById(R.id.checkIt).performClick();
        assertEquals("91.00元", text(head, R.id.totalRent));
        ((PullToRefreshLayout) detail.findViewById(R.id.refreshView)).autoRefresh();
        // The refresh rebuilds the rows; the head view is fetched again afterwards because the old
        // one may be replaced.
        settle();
        head = row(lv, 3, 0);
        // Ticks survive the reload: the flower wall ticked, the candle cups not, totals still
        // 91.00 with no deposit.
        assertTrue(((CheckBox) lv.getChildAt(1).findViewById(R.id.checkIt)).isChecked());
        assertFalse(((CheckBox) lv.getChildAt(2).findViewById(R.id.checkIt)).isChecked());
        assertEquals("91.00元", text(head, R.id.totalRent));
        assertEquals("0.00元", text(head, R.id.totalDeposit));
        assertEquals("91.00元", text(head, R.id.total));
    }

    @Test
    public void checkOutTickedItems() throws Exception {
        PlanDetailActivity detail = planDetail();
        ListView lv = list(detail.getWindow().getDecorView());
        View head = row(lv, 3, 0);
        // Select-all starts ticked, so this unticks both items and checkout is refused with no
        // activity started.
        head.findViewById(R.id.checkAll).performClick();
        head.findViewById(R.id.account).performClick();
        waitForToast("请选择需要结算的道具！");
        assertEquals(null, shadowOf(detail).getNextStartedActivity());

        // Only the flower wall is ticked for the second checkout.
        lv.getChildAt(1).findViewById(R.id.checkIt).performClick();
        head.findViewById(R.id.account).performClick();
        OrderBookActivity book = TestSupport.next(detail, OrderBookActivity.class);
        // The booking receives the ticked items as a parcelable list extra; one item, the flower
        // wall.
        ArrayList<CartItem> items = book.getIntent().getParcelableArrayListExtra("items");
        assertEquals(1, items.size());
        assertEquals("p10101", items.get(0).sid);
        assertEquals(1, ((ViewGroup) book.findViewById(R.id.items)).getChildCount());
        // The booking shows the same 130 x 0.7 = 91.00 as the plan's head.
        assertEquals("91.00元", text(book, R.id.rent));
        assertEquals("91.00元", text(book, R.id.total));
    }

    @Test
    public void deletePlan() throws Exception {
        TestSupport.login(TestSupport.MEMBER, TestSupport.MEMBER_PASSWORD);
        MainActivity main = plansTab();
        final ListView plans = list(main.findViewById(R.id.tab_plan));
        TestSupport.tap(row(plans, 1, 0));
        PlanDetailActivity detail = TestSupport.next(main, PlanDetailActivity.class);
        // The detail's title bar right button deletes the plan at once and finishes the screen.
        detail.findViewById(R.id.titlebar_right_btn).performClick();
        waitForToast("删除方案成功！");
        assertTrue(detail.isFinishing());
        // The plans tab reloads on its own after the deletion and ends with no rows.
        waitUntil(() -> plans.getAdapter().getCount() == 0);
    }
}

/*
 * Drives the cart tab, order booking, paying and the my-orders screens through Robolectric against
 * a backend started before each test and stopped after it, asserting on the views, toasts, dialogs
 * and started intents a user would see. A test logs in (or stays logged out) through TestSupport,
 * launches MainActivity on a tab, then taps views directly. Loads are asynchronous, so each step
 * that reaches the server is followed by settle, waitForRows, waitForToast or waitUntil before its
 * views are read. The field main is set only by mainOnTab, so cart() and assertStarted(main, ...)
 * work only after a launch in the same test.
 */
package com.ixvabex.uprops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ixvabex.uprops.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ixvabex.uprops.cart.OrderBookActivity;
import com.ixvabex.uprops.cart.OrderCompensateActivity;
import com.ixvabex.uprops.cart.OrderDetailActivity;
import com.ixvabex.uprops.cart.OrderListActivity;
import com.ixvabex.uprops.cart.OrderPayActivity;
import com.ixvabex.uprops.cart.OrderPropsActivity;
import com.ixvabex.uprops.user.LoginActivity;
import com.ixvabex.uprops.user.LogonActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** The cart tab, order booking, payment and my orders, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    /**
     * Tab indexes handed to TestSupport.launch: 2 opens the cart fragment tagged "购物车", 3 the
     * fragment tagged "我的".
     */
    private static final int CART = 2, SELF = 3;
    /**
     * MainActivity of the running test, replaced on each launch; helpers that read the cart or
     * check started activities go through it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        // The paid answer is static state, so it is cleared before each test and again in
        // tearDown; a test that sets it to true cannot leak a paid answer into the next test.
        PayTask.setPaidForTest(false);
    }

    @After
    public void tearDown() {
        PayTask.setPaidForTest(false);
        TestSupport.stopBackend();
    }

    /** Logged out, the cart tab offers login and register; logged in, ticked items and totals, also after a reload. */
    @Test
    public void cartTabShowsLoginNoticeThenTickedItemsWithTotals() throws Exception {
        // Opened while logged out, so the tab shows its notice instead of rows.
        View cart = cartTab();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.login_notice).getVisibility());
        // assertStarted pops the next started intent, so the login check consumes it and the
        // following register check sees only its own intent.
        cart.findViewById(R.id.login).performClick();
        assertStarted(main, LoginActivity.class);
        cart.findViewById(R.id.logon).performClick();
        assertStarted(main, LogonActivity.class);

        // Logging in while the cart tab is open must reload it on its own; waitForRows waits for
        // that reload rather than relaunching.
        login(BASIC, BASIC_PASSWORD);
        waitForRows(cart, 1);
        assertEquals(View.GONE, cart.findViewById(R.id.login_notice).getVisibility());
        // row() scrolls the list when needed and maps the adapter position to the child view.
        View row = row(cart, 0);
        assertEquals("气球拱门背景", text(row, R.id.name));
        assertEquals("2", text(row, R.id.count));
        assertTrue(((CheckBox) row.findViewById(R.id.checkIt)).isChecked());
        // level 0: rent 2 x 30 undiscounted, deposit three times the rent
        assertTotals(cart, "60.00元", "180.00元", "240.00元");
        pull(cart, false); // a reload keeps the rule
        waitForRows(cart, 1);
        assertTotals(cart, "60.00元", "180.00元", "240.00元");
    }

    /** For a member: discounted rent, no deposit; ticks and select-all change the totals. */
    @Test
    public void memberCartTicksAndSelectAllChangeDiscountedTotals() throws Exception {
        login(MEMBER, MEMBER_PASSWORD);
        View cart = cartTab();
        waitForRows(cart, 3);
        // The title bar's left button is the select-all checkbox; it is ticked because every row
        // starts ticked.
        CheckBox all = (CheckBox) cart.findViewById(R.id.titlebar_left_btn);
        assertTrue(all.isChecked());
        // (120 + 6 x 8 + 200) x 0.7 for level 2
        assertTotals(cart, "257.60元", "0.00元", "257.60元");
        // Unticking the 200 row leaves (120 + 6 x 8) x 0.7 = 117.60, and select-all drops its tick
        // because not all rows are ticked.
        row(cart, 2).findViewById(R.id.checkIt).performClick();
        assertFalse(all.isChecked());
        assertTotals(cart, "117.60元", "0.00元", "117.60元");
        all.performClick();
        assertTrue(((CheckBox) row(cart, 2).findViewById(R.id.checkIt)).isChecked());
        assertTotals(cart, "257.60元", "0.00元", "257.60元");
    }

    /** Counts changed by the buttons and the count dialog, an item removed; the server keeps them and the totals. */
    @Test
    public void cartCountsChangeByButtonsAndDialogAndItemIsRemoved() throws Exception {
        login(MEMBER, MEMBER_PASSWORD);
        View cart = cartTab();
        waitForRows(cart, 3);
        View wall = row(cart, 0);
        // The wall row is at 1, and minus keeps it at 1: the next totals show its 120 unchanged.
        wall.findViewById(R.id.sub).performClick();
        settle();
        assertEquals("1", text(wall, R.id.count));
        View candles = row(cart, 1);
        candles.findViewById(R.id.add).performClick();
        settle();
        assertEquals("7", text(candles, R.id.count));
        // Only the candles moved: (120 + 7 x 8 + 200) x 0.7 = 376 x 0.7 = 263.20.
        assertTotals(cart, "263.20元", "0.00元", "263.20元");
        candles.findViewById(R.id.sub).performClick();
        settle();
        assertEquals("6", text(candles, R.id.count));

        // Tapping the count text opens the count dialog prefilled with the row's current count.
        candles.findViewById(R.id.count).performClick();
        Dialog dialog = dialog();
        assertEquals("6", dtext(dialog, R.id.count));
        ((TextView) dialog.findViewById(R.id.count)).setText("0");
        dialog.findViewById(R.id.ok).performClick();
        // A count of 0 is refused with a toast and the dialog stays open for another try.
        waitForToast("商品数量必须大于0！");
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.count)).setText("2");
        // The dialog's plus works on the typed 2, so OK saves 3, which the row then shows.
        TestSupport.tap(dialog.findViewById(R.id.add));
        TestSupport.tap(dialog.findViewById(R.id.ok));
        settle();
        assertFalse(dialog.isShowing());
        assertEquals("3", text(candles, R.id.count));

        // Deleting goes through the server; the list reloads to two rows, and the pull below
        // proves the server kept count 3.
        row(cart, 2).findViewById(R.id.del).performClick();
        waitForRows(cart, 2);
        // (120 + 3 x 8) x 0.7
        assertTotals(cart, "100.80元", "0.00元", "100.80元");
        pull(cart, false);
        waitForRows(cart, 2);
        assertEquals("3", text(row(cart, 1), R.id.count));
        assertTotals(cart, "100.80元", "0.00元", "100.80元");
    }

    /** Checking out needs a ticked item and sends only the ticked ones to order booking. */
    @Test
    public void checkoutNeedsATickAndBooksTheTickedItems() throws Exception {
        login(MEMBER, MEMBER_PASSWORD);
        View cart = cartTab();
        waitForRows(cart, 3);
        CheckBox all = (CheckBox) cart.findViewById(R.id.titlebar_left_btn);
        // Select-all starts ticked, so this click unticks every row.
        all.performClick();
        cart.findViewById(R.id.titlebar_right_btn).performClick();
        waitForToast("请选择需要结算的道具！");
        // With nothing ticked, checkout starts no activity.
        assertStarted(main, null);

        row(cart, 0).findViewById(R.id.checkIt).performClick();
        cart.findViewById(R.id.titlebar_right_btn).performClick();
        OrderBookActivity book = next(main, OrderBookActivity.class);
        assertEquals(1, ((ViewGroup) book.findViewById(R.id.items)).getChildCount());
        // Only the wall row is ticked: 120 x 0.7 = 84.00.
        assertEquals("84.00元", text(book, R.id.total));
    }

    /**
     * Order booking checks its dates and fields, offers out-of-stock items for removal,
     * creates the order, opens its pay screen once and prefills the next booking. Also
     * doTime (a 12 o'clock delivery stays at 12:00) and doDate (a delivery it moves is shown).
     */
    @Test
    public void orderBookingChecksFieldsRemovesOutOfStockAndCreatesOrder() throws Exception {
        // book() checks out the member's three ticked rows, so the rent starts at the full 257.60
        // and member level gives no deposit.
        OrderBookActivity book = book();
        View cart = cart();
        assertEquals("257.60元", text(book, R.id.rent));
        assertEquals("0.00元", text(book, R.id.deposit));

        // Choosing home delivery shows the home panel that holds the delivery time.
        book.findViewById(R.id.delivery_home).performClick();
        assertEquals(View.VISIBLE, book.findViewById(R.id.home_panel).getVisibility());
        // doTime and doDate take a View they do not need here, so null is passed and the date
        // dialog opens; pick turns its wheels and taps OK.
        book.doTime(null);
        pick(dialog(), day(-1), 12);
        waitForToast("送货时间不能早于今天！");
        // day(29) keeps the day of month in 1 to 28 so the wheel has it; the time wheel is set to
        // 12 and the field shows 12:00.
        Calendar delivery = day(29);
        pick(dialog(), delivery, 12);
        assertEquals(String.format("%tF 12:00", delivery), text(book, R.id.home_time));
        // The wedding date is refused when before today, taken for today, then set to a day after
        // the chosen delivery.
        book.doDate(null);
        pick(dialog(), day(-1), 12);
        waitForToast("婚期不能早于今天！");
        pick(dialog(), day(0), 12);
        assertTrue(text(book, R.id.date).startsWith(String.format("%tF", day(0))));
        book.doDate(null);
        Calendar wedding = day(30);
        pick(dialog(), wedding, 12);
        assertTrue(text(book, R.id.date).startsWith(String.format("%tF", wedding)));
        // the later wedding moves the delivery to the next day, shown as it is sent
        wedding.add(Calendar.DATE, 1);
        assertEquals(String.format("%tF 00:00", wedding), text(book, R.id.home_time));
        assertEquals(text(book, R.id.home_time), text(book, R.id.self_time));

        type(book, R.id.name, "测试婚礼");
        type(book, R.id.addr, "幸福大街8号");
        type(book, R.id.people, "李先生");
        type(book, R.id.tel, "13911112222");
        // The area is still empty here, so booking is refused with the fill-in toast before any
        // request.
        book.doPay(null);
        waitForToast("请填写订单信息！");
        book.doArea(null);
        // Rows 0, 0 and 1 on the three levels; the area field shows the three names joined without
        // separators.
        chooseArea(dialog(), 0, 0, 1);
        assertEquals("北京市北京市朝阳区", text(book, R.id.area));

        book.doPay(null);
        settle();
        // The server reports one booked item out of stock; the latest dialog names it and OK
        // removes it from the booking.
        Dialog stock = dialog();
        assertTrue(dtext(stock, R.id.content).contains("水晶珠帘背景"));
        stock.findViewById(R.id.ok).performClick();
        assertEquals(2, ((ViewGroup) book.findViewById(R.id.items)).getChildCount());
        // What remains is (120 + 6 x 8) x 0.7 = 117.60, so the removed item was the 200 one.
        assertEquals("117.60元", text(book, R.id.total));

        // The third doPay creates the order, finishes the booking and opens the pay screen for the
        // new order number.
        book.doPay(null);
        waitForToast("创建订单成功！");
        assertTrue(book.isFinishing());
        // getNextStartedActivity pops intents in order, so the second call returning null proves
        // only one pay screen was started.
        Intent pay = shadowOf(book).getNextStartedActivity();
        assertEquals("UP1013", pay.getStringExtra("orderNo"));
        assertEquals(OrderPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(null, shadowOf(book).getNextStartedActivity()); // one pay screen, for this order
        // The order is read back from the server in a fresh detail screen; its delivery date is
        // the moved one, not the picked one.
        OrderDetailActivity sent = start(OrderDetailActivity.class, new Intent().putExtra("orderNo", "UP1013"));
        assertEquals(String.format("%tF", wedding), text(sent, R.id.home_time));

        // the cart reloads without the ordered items; booking the rest is prefilled
        shadowOf(main).receiveResult(new Intent(main, OrderBookActivity.class), Activity.RESULT_OK, null);
        // The result delivered to main makes the cart reload; only the item removed for being out
        // of stock is left.
        waitForRows(cart, 1);
        assertEquals("水晶珠帘背景", text(row(cart, 0), R.id.name));
        // Checking out again opens a new booking whose fields are prefilled from the order just
        // made.
        cart.findViewById(R.id.titlebar_right_btn).performClick();
        book = next(main, OrderBookActivity.class);
        assertEquals("测试婚礼", text(book, R.id.name));
        assertEquals("北京市北京市朝阳区", text(book, R.id.area));
        assertEquals("幸福大街8号", text(book, R.id.addr));
        assertEquals("13911112222", text(book, R.id.tel));
        assertEquals("李先生", text(book, R.id.people));
    }

    /** The area chosen level by level; choosing again on an earlier level drops the later ones. */
    @Test
    public void areaIsChosenLevelByLevel() throws Exception {
        OrderBookActivity book = book();
        book.doArea(null);
        Dialog dialog = dialog();
        // Row 1 on the first level and row 1 on the second; the third tab shows the placeholder
        // while its level waits for a choice.
        chooseArea(dialog, 1, 1);
        ViewGroup tabs = (ViewGroup) dialog.findViewById(R.id.tabbar);
        assertEquals("广东省|深圳市|请选择", tabTitles(tabs));
        // Tapping the first tab returns to that level with the earlier choice (row 1) marked.
        tabs.getChildAt(0).performClick();
        layout();
        ListView lv = (ListView) dialog.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, lv.getChildAt(1).findViewById(R.id.checked).getVisibility());
        // the list is told the next level's count as the level arrives, before it lays out again
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // Runs the main looper one task at a time, sleeping 5 ms when idle, until the adapter
        // leaves its first-level count of 2 or 10 s pass; this stops between the data change and
        // the next layout.
        long end = System.currentTimeMillis() + 10000;
        while (lv.getAdapter().getCount() == 2 && System.currentTimeMillis() < end)
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(5);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        // Both counts are 1 at once, so the list was told the new count before laying out; a stale
        // ListView count would differ from the adapter's.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(1, lv.getCount());
        settle();
        // Choosing on the first level dropped the two later tabs; only the new choice and a
        // placeholder remain.
        assertEquals("北京市|请选择", tabTitles(tabs));
        chooseArea(dialog, 0, 0);
        assertFalse(dialog.isShowing());
        // Rows 0 and 0 finish the three levels, which closes the dialog and fills the area.
        assertEquals("北京市北京市东城区", text(book, R.id.area));
        // back on the first level, a choice whose children fail to load names no later level
        book.doArea(null);
        tabs.getChildAt(0).performClick();
        // The backend stops before the tap, so loading the chosen province's children fails.
        TestSupport.stopBackend();
        layout();
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        settle();
        assertFalse(dialog.isShowing());
        // With no children loaded, the dialog closes and the area holds just the first-level name.
        assertEquals("广东省", text(book, R.id.area));
    }

    /** The goods of an order, and of a booking with their specs, on OrderPropsActivity. */
    @Test
    public void goodsOfOrderAndOfBookingAreListed() throws Exception {
        OrderListActivity orders = myOrders();
        // Status tab 1 shows one order; tapping its row opens the order's detail.
        View waiting = ordersTab(orders, 1);
        waitForRows(waiting, 1);
        ((ListView) waiting.findViewById(R.id.listView)).performItemClick(row(waiting, 0), 0, 0);
        OrderDetailActivity detail = next(orders, OrderDetailActivity.class);
        // doGoods opens the goods list of the order; it loads from the server, hence the wait for
        // two rows.
        detail.doGoods(null);
        View goods = next(detail, OrderPropsActivity.class).getWindow().getDecorView();
        waitForRows(goods, 2);
        assertEquals("复古木框背景", text(row(goods, 0), R.id.name));
        assertEquals("商品租金：￥50.00", text(row(goods, 0), R.id.rent));
        assertEquals("数量：6", text(row(goods, 1), R.id.count));

        // book() logs in and launches main again, so the booking comes from the member's cart
        // rows.
        OrderBookActivity book = book();
        book.doGoods(null);
        goods = next(book, OrderPropsActivity.class).getWindow().getDecorView();
        // Booking goods are shown from what the booking already holds, so no wait is needed; an
        // item with specs shows them, one without hides the spec field.
        assertEquals("花艺背景墙", text(row(goods, 0), R.id.name));
        assertEquals("商品规格：3米, 白色", text(row(goods, 0), R.id.spec));
        assertEquals(View.GONE, row(goods, 1).findViewById(R.id.spec).getVisibility());
    }

    /**
     * The pay server's signStr goes to Alipay; its stand-in answers unpaid and the screen
     * says so and stays; answering paid closes it and the order lists reload (back to page 1).
     */
    @Test
    public void payingSaysUnpaidOrClosesAndReloadsOrderLists() throws Exception {
        OrderListActivity orders = myOrders();
        View all = ordersTab(orders, 0);
        waitForRows(all, 10);
        // The first page holds 10 orders; pulling up at the end loads the next page, giving 11.
        pull(all, true);
        waitForRows(all, 11);
        View row = row(all, 9);
        assertEquals("孙周婚礼", text(row, R.id.name));
        // Row 9 is an unpaid order whose pay button opens OrderPayActivity.
        row.findViewById(R.id.pay).performClick();
        OrderPayActivity pay = next(orders, OrderPayActivity.class);
        // With the paid flag false the pay answer is unpaid: the toast shows and the screen stays
        // open.
        pay.doAlipay(null);
        waitForToast("未支付");
        assertFalse(pay.isFinishing());

        PayTask.setPaidForTest(true);
        pay.doAlipay(null);
        waitForToast("支付成功");
        assertTrue(pay.isFinishing());
        // Closing the pay screen after paying reloads the list from page 1, so the 11 rows go back
        // to 10.
        waitForRows(all, 10);
    }

    /** My orders under each status tab, page by page; cancel and delete after confirming. */
    @Test
    public void myOrdersByStatusPagedWithCancelAndDelete() throws Exception {
        OrderListActivity orders = myOrders();
        View all = ordersTab(orders, 0);
        waitForRows(all, 10);
        assertEquals("曹严婚礼", text(row(all, 0), R.id.name));
        // The extra page adds one order at position 10, the same order that the next tab shows as
        // its only row.
        pull(all, true);
        waitForRows(all, 11);
        assertEquals("王赵婚礼", text(row(all, 10), R.id.name));

        View waiting = ordersTab(orders, 1);
        waitForRows(waiting, 1);
        View row = row(waiting, 0);
        assertEquals("王赵婚礼", text(row, R.id.name));
        assertEquals("待审核", text(row, R.id.status));
        // A pending order offers cancel but not pay.
        assertEquals(View.VISIBLE, row.findViewById(R.id.cancel).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.pay).getVisibility());
        // The first confirm dialog is dismissed with its cancel button, and the list keeps its
        // row, so nothing was sent.
        row.findViewById(R.id.cancel).performClick();
        dialog().findViewById(R.id.cancel).performClick();
        settle();
        assertEquals(1, ((ListView) waiting.findViewById(R.id.listView)).getCount());
        // The same row view is still attached; confirming this time cancels the order, and the tab
        // reloads empty.
        row.findViewById(R.id.cancel).performClick();
        dialog().findViewById(R.id.ok).performClick();
        waitForToast("订单已取消！");
        waitForRows(waiting, 0);

        // Tab 5 lists two finished orders; deleting one after confirming leaves one.
        View done = ordersTab(orders, 5);
        waitForRows(done, 2);
        row = row(done, 0);
        assertEquals("已完成", text(row, R.id.status));
        row.findViewById(R.id.delete).performClick();
        dialog().findViewById(R.id.ok).performClick();
        waitForToast("订单已删除！");
        waitForRows(done, 1);
    }

    /**
     * An order's detail; cancel reloads it (its goods row is not
     * doubled), then delete closes it; the customer-service call.
     */
    @Test
    public void orderDetailCancelDeleteAndCall() throws Exception {
        OrderListActivity orders = myOrders();
        // Tab 2 holds the one order waiting for payment; its detail shows pay and one goods row.
        View topay = ordersTab(orders, 2);
        waitForRows(topay, 1);
        ListView lv = (ListView) topay.findViewById(R.id.listView);
        lv.performItemClick(row(topay, 0), 0, 0);
        OrderDetailActivity detail = next(orders, OrderDetailActivity.class);
        assertEquals("UP1002", text(detail, R.id.code));
        assertEquals("孙周婚礼", text(detail, R.id.name));
        assertEquals("2025-08-16", text(detail, R.id.date));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.pay).getVisibility());
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.items)).getChildCount());

        // Cancelling reloads the detail: cancel hides, delete shows, and the goods container still
        // has one child, so the reload replaced rather than appended.
        detail.findViewById(R.id.cancel).performClick();
        dialog().findViewById(R.id.ok).performClick();
        waitForToast("订单已取消！");
        settle();
        assertEquals(View.GONE, detail.findViewById(R.id.cancel).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.delete).getVisibility());
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.items)).getChildCount());
        // The status tab that held the order reloads too and ends empty.
        waitForRows(topay, 0);

        // The customer-service call is an intent whose data is a tel: URI, checked without being
        // handled.
        detail.doConsult(null);
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals("tel:4000000000", call.getDataString());

        // Delete after confirming finishes the detail screen.
        detail.findViewById(R.id.delete).performClick();
        dialog().findViewById(R.id.ok).performClick();
        waitForToast("订单已删除！");
        assertTrue(detail.isFinishing());
    }

    /**
     * The compensation detail and its pay; a paid compensation closes the pay screen with
     * RESULT_OK, which closes the compensation screen too.
     */
    @Test
    public void compensationDetailAndItsPay() throws Exception {
        OrderListActivity orders = myOrders();
        // Tab 6 lists the order with compensation due; the row's indemnity button opens its
        // compensation detail.
        View owed = ordersTab(orders, 6);
        waitForRows(owed, 1);
        row(owed, 0).findViewById(R.id.indemnity).performClick();
        OrderCompensateActivity comp = next(orders, OrderCompensateActivity.class);
        assertEquals("UP1005", text(comp, R.id.code));
        assertEquals("211.00", text(comp, R.id.total));
        // First compensation row: 3 used of 10, 175.00 to pay, out of the 211.00 total.
        View first = row(comp.getWindow().getDecorView(), 0);
        assertEquals("森系绿植墙", text(first, R.id.name));
        assertEquals("3 / 10", text(first, R.id.used));
        assertEquals("175.00元", text(first, R.id.pay));

        PayTask.setPaidForTest(true);
        // The pay button is found by its label; withText takes the first view whose text matches.
        withText(comp.getWindow().getDecorView(), "付款").performClick();
        // peek leaves the intent queued so next() can still start OrderPayActivity from it; the
        // intent marks the payment as compensation.
        Intent request = shadowOf(comp).peekNextStartedActivity();
        assertTrue(request.getBooleanExtra("reparation", false));
        OrderPayActivity pay = next(comp, OrderPayActivity.class);
        pay.doAlipay(null);
        waitForToast("支付成功");
        assertTrue(pay.isFinishing());
        // Robolectric does not pass results back by itself, so the pay screen's result code and
        // data are handed to the compensation screen, which then finishes.
        shadowOf(comp).receiveResult(request, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertTrue(comp.isFinishing());
    }

    /** Fault path: a login the server no longer knows makes the cart tab show the login notice, which takes a tap. */
    @Test
    public void expiredLoginShowsCartLoginNotice() throws Exception {
        login(MEMBER, MEMBER_PASSWORD);
        // Starting the backend again after logging in leaves the app with a login the test expects
        // the server to refuse.
        TestSupport.startBackend();
        View cart = cartTab();
        settle();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.login_notice).getVisibility());
        // The refused login is also cleared from local storage, not only hidden in the tab.
        assertFalse(LoginActivity.hasLogin(RuntimeEnvironment.getApplication()));
        // tap, not performClick, so the notice must take a real touch.
        TestSupport.tap(cart.findViewById(R.id.login));
        assertStarted(main, LoginActivity.class);
    }

    /** Fault path: when every booked item is out of stock, the only choice closes the booking. */
    @Test
    public void bookingOfOnlyOutOfStockItemsCanOnlyBeLeft() throws Exception {
        // Rows 0 and 1 are unticked, so the booking holds only row 2, the item the earlier booking
        // test saw reported out of stock.
        OrderBookActivity book = book(0, 1);
        type(book, R.id.name, "测试婚礼");
        type(book, R.id.addr, "幸福大街8号");
        type(book, R.id.people, "李先生");
        type(book, R.id.tel, "13911112222");
        book.doArea(null);
        chooseArea(dialog(), 0, 0, 0);
        // The area is chosen and the fields filled, so doPay reaches the stock check.
        book.doPay(null);
        settle();
        // Used as an assertion: withText throws when no view in the dialog carries the message.
        withText(dialog().getWindow().getDecorView(), "订单中的道具都已缺货，无法下单。");
        // The only button closes the dialog and the booking with it.
        dialog().findViewById(R.id.cancel).performClick();
        assertTrue(book.isFinishing());
    }

    // ---- helpers ----

    private void mainOnTab(int tab) throws Exception {
        // Replaces main; earlier activities stay alive but are no longer read.
        main = TestSupport.launch(tab);
    }

    /** My orders, opened from the self tab by a logged-in member. */
    private OrderListActivity myOrders() throws Exception {
        // Logs in before launching so the self tab opens logged in.
        login(MEMBER, MEMBER_PASSWORD);
        mainOnTab(SELF);
        // The self tab's fragment tag; its order panel opens my orders.
        View self = main.getSupportFragmentManager().findFragmentByTag("我的").getView();
        self.findViewById(R.id.order_panel).performClick();
        return next(main, OrderListActivity.class);
    }

    /** Taps the status tab and gives the page it shows. */
    private static View ordersTab(OrderListActivity orders, int pos) throws Exception {
        // The tab bar's first child holds one view per status; pos picks the tab to tap.
        ViewGroup tabbar = (ViewGroup) orders.findViewById(R.id.categoryTabbar);
        ((ViewGroup) tabbar.getChildAt(0)).getChildAt(pos).performClick();
        settle();
        layout();
        // FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>, so the
        // page fragment is found without touching the adapter; it exists only after settle and
        // layout.
        String tag = "android:switcher:" + R.id.viewPager + ":" + pos;
        return orders.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Joins the dialog's tab titles with "|", e.g. three tabs give "A|B|C", so one assertion
     * covers count and order.
     */
    private static String tabTitles(ViewGroup tabs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++)
            sb.append(i > 0 ? "|" : "").append(((TextView) tabs.getChildAt(i)).getText());
        return sb.toString();
    }

    private View cartTab() throws Exception {
        mainOnTab(CART);
        return cart();
    }

    /**
     * The cart fragment by its tag; its view stays the same object across reloads, so a test may
     * keep it.
     */
    private View cart() {
        return main.getSupportFragmentManager().findFragmentByTag("购物车").getView();
    }

    /** The member's cart, with the given rows unticked, checked out into order booking. */
    private OrderBookActivity book(int... untick) throws Exception {
        // Needs three cart rows before unticking, so every index passed in must be 0 to 2.
        login(MEMBER, MEMBER_PASSWORD);
        View cart = cartTab();
        waitForRows(cart, 3);
        for (int r : untick)
            row(cart, r).findViewById(R.id.checkIt).performClick();
        cart.findViewById(R.id.titlebar_right_btn).performClick();
        return next(main, OrderBookActivity.class);
    }

    /**
     * Searches visible text under root; found.get(0) throws when nothing matches.
     */
    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Pops the next intent started from the activity; null cls asserts that none was started.
     */
    private static void assertStarted(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (cls == null)
            assertEquals(null, intent);
        else
            assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    /**
     * Waits through TestSupport for the list count, then lays out so row() sees the new child
     * views.
     */
    private static void waitForRows(View root, final int n) throws Exception {
        final ListView lv = (ListView) root.findViewById(R.id.listView);
        TestSupport.waitForCount(lv, n);
        layout();
    }

    /** The row the list shows for position i. */
    private static View row(View root, int i) throws Exception {
        // Views are laid out before positions are read, so the visible range is current.
        layout();
        ListView lv = (ListView) root.findViewById(R.id.listView);
        // A position outside the shown rows is scrolled to first, because ListView keeps child
        // views only for visible rows.
        if (i < lv.getFirstVisiblePosition() || i > lv.getLastVisiblePosition()) {
            lv.setSelection(i);
            layout();
        }
        // Children are indexed from the first visible row: position 9 with row 3 first visible is
        // child 6.
        return lv.getChildAt(i - lv.getFirstVisiblePosition());
    }

    private static void layout() {
        // Advances the paused main looper by 50 ms, running the posted layout and animation work
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * The latest dialog shown anywhere, so it must be read right after the action that opens it.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String dtext(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Reads the three total fields of the cart tab, each formatted with two decimals and the 元
     * unit.
     */
    private static void assertTotals(View cart, String rent, String deposit, String total) {
        assertEquals(rent, text(cart, R.id.totalRent));
        assertEquals(deposit, text(cart, R.id.totalDeposit));
        assertEquals(total, text(cart, R.id.total));
    }

    /** Today plus days; a later day kept to 1-28, which every month's day wheel has. */
    private static Calendar day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // Pushing four days past day 29 to 31 lands on day 2 to 4 of the next month, e.g. the 30th
        // of a 31-day month becomes the 3rd.
        if (days > 0 && c.get(Calendar.DAY_OF_MONTH) > 28)
            c.add(Calendar.DATE, 4);
        return c;
    }

    /** Turns the date picker's wheels to the day and hour (when shown) and taps OK. */
    private static void pick(Dialog dialog, Calendar c, int hour) throws Exception {
        ViewGroup wheels = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.picker)).getChildAt(0);
        // MONTH is 0-based in Calendar while the wheel shows 1 to 12, hence + 1.
        int[] values = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), hour};
        // Values go only to NumberPicker children, in order, so separators between the wheels are
        // skipped and a dialog without an hour wheel ignores the hour.
        for (int i = 0, w = 0; i < wheels.getChildCount(); i++)
            if (wheels.getChildAt(i) instanceof NumberPicker)
                ((NumberPicker) wheels.getChildAt(i)).setValue(values[w++]);
        // OK alone applies the choice; settle lets any refusal toast or field update follow.
        dialog.findViewById(R.id.ok).performClick();
        settle();
    }

    /** Taps the given row of each level of the area dialog in turn. */
    private static void chooseArea(Dialog dialog, int... rows) throws Exception {
        for (int r : rows) {
            // The list is looked up on each level, after the previous tap.
            final ListView lv = (ListView) dialog.findViewById(R.id.listView);
            // Each level loads from the server; tapping before rows exist or while the progress
            // bar shows would hit an empty or stale list.
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return lv.getAdapter().getCount() > 0
                            && dialog.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE;
                }
            });
            layout();
            lv.performItemClick(lv.getChildAt(r), r, 0);
        }
        // After the last level the dialog closes and writes the area back.
        settle();
    }

    /** Scrolls the list to its top and pulls down to refresh, or to its end and pulls up for more. */
    private static void pull(View root, boolean more) throws Exception {
        ListView lv = (ListView) root.findViewById(R.id.listView);
        // Refresh starts from the top row, load-more from the last, as the refresh layout only
        // reacts at the matching end.
        lv.setSelection(more ? lv.getCount() - 1 : 0);
        layout();
        View v = root.findViewById(R.id.refreshView);
        // Load-more drags up from 300 to 10, refresh drags down from 10 to 400.
        float fromY = more ? 300 : 10, toY = more ? 10 : 400;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten even steps: for refresh the fifth move is at 10 + 390 x 5 / 10 = 205.
            float y = fromY + (toY - fromY) * i / 10;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        // Released at 120 ms, after the last move at 100 ms, so the gesture reads as one drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, toY, 0));
        settle();
    }
}

/*
 * Drives the app through Robolectric as a user would: the splash, the main tabs, the home list,
 * custom services, the discount area and the sets, with each backend request going to a fresh
 * local backend. Each test starts from setUp's new backend and checks screens mostly through view
 * text and the intents the shadows record. A new screen is usually opened by TestSupport.next,
 * which takes the last started intent and builds that activity with it. Requests answer on the
 * main looper, so the tests settle or poll with waitUntil before they assert. The private helpers
 * at the end make synthetic touch drags, read adapter rows and post straight to the backend.
 */
package com.ixvabex.uprops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dylan.uiparts.imageview.NetImageBanner;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.ixvabex.uprops.benefit.BenefitDetailActivity;
import com.ixvabex.uprops.benefit.BenefitHomeActivity;
import com.ixvabex.uprops.benefit.BenefitListActivity;
import com.ixvabex.uprops.cart.CartItem;
import com.ixvabex.uprops.cart.OrderBookActivity;
import com.ixvabex.uprops.custom.CustomListActivity;
import com.ixvabex.uprops.plan.PlanFragment;
import com.ixvabex.uprops.props.PropsCatalogsActivity;
import com.ixvabex.uprops.props.PropsDetailActivity;
import com.ixvabex.uprops.self.UpgradeActivity;
import com.ixvabex.uprops.set.SetCatalogActivity;
import com.ixvabex.uprops.set.SetDetailActivity;
import com.ixvabex.uprops.set.SetListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Start, home, custom services, discount area and sets, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class StartHomeJobsTest {
    @Before
    public void setUp() throws Exception {
        // startBackend also stops any earlier server and clears LoginActivity's static token,
        // name, level and listener and EventBus's default instance, so no login leaks from one
        // test into the next.
        TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        // Some tests stop the backend mid-way and restart it; stopBackend does nothing when no
        // server is running.
        TestSupport.stopBackend();
    }

    /** Splash, then the four tabs, switching back reloads, back twice leaves; no update dialog. */
    @Test
    public void startShowsSplashThenTabsAndLeavesOnDoubleBack() throws Exception {
        // Logging in first means the splash finds a token and goes straight to MainActivity.
        TestSupport.login(TestSupport.MEMBER, TestSupport.MEMBER_PASSWORD);
        // Built directly rather than through TestSupport.start so that the splash's delay is
        // advanced only by the explicit idleFor calls below.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After 900 ms of looper time the splash must not have started anything yet; after 200 ms
        // more (1100 in all) it must have.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestSupport.settle();
        assertTrue(splash.isFinishing());
        final MainActivity main = TestSupport.next(splash, MainActivity.class);
        // A null latest dialog means that no update prompt was shown on entering MainActivity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
        // The tab titles double as the fragment tags used to look the fragments up.
        String[] titles = {"首页", "方案", "购物车", "我的"};
        Class<?>[] frags = {com.ixvabex.uprops.home.HomeFragment.class, PlanFragment.class,
                com.ixvabex.uprops.cart.CartFragment.class, com.ixvabex.uprops.self.SelfFragment.class};
        for (int i = 0; i < 4; i++) {
            tabs.getChildTabViewAt(i).performClick();
            TestSupport.settle();
            // Clicking tab i must leave the matching fragment class under that title's tag.
            assertTrue(frags[i].isInstance(main.getSupportFragmentManager().findFragmentByTag(titles[i])));
        }
        final ListView plans = (ListView) main.getSupportFragmentManager().findFragmentByTag("方案")
                .getView().findViewById(R.id.listView);
        // The member's backend data holds one plan.
        assertEquals(1, plans.getCount());
        // Another device of the same user adds a plan; choosing the plan tab again shows it.
        post("/program/add", "title=%E5%A4%96%E6%99%AF&useTime=2030-05-01&address=x&linkman=&phone=&tel=&remark=");
        tabs.getChildTabViewAt(1).performClick();
        // Re-selecting the plan tab reloads its list, so the new plan appears as a second row.
        TestSupport.waitForCount(plans, 2);

        main.onBackPressed();
        // The first back press only shows a toast and does not leave.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // The sleep outlasts the app's double-press window, so the next press counts as a new
        // first press and leaves the activity open.
        Thread.sleep(2100); // the app reads the wall clock
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // This third press comes right after the second, inside the window, so the activity
        // finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Without a network the splash offers the network settings. */
    @Test
    public void startWithoutNetworkOffersSettings() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the splash see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The same 1100 ms that let the splash move on with a network here brings up its dialog
        // instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        TestSupport.settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("当前未检测到任何网络连接，是否立即进行网络设置？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's handler, which starts the settings screen and finishes the
        // splash.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
        assertTrue(splash.isFinishing());
    }

    /** The home tab shows the banner and cases; a pull refreshes; a failed load retries on tap. */
    @Test
    public void homeShowsBannerAndCasesRefreshesAndRetries() throws Exception {
        MainActivity main = TestSupport.start(MainActivity.class);
        final PullToRefreshLayout refresh = (PullToRefreshLayout) main.findViewById(R.id.refreshView);
        // The pull layout's parent is the fragment's root, where the error overlay gets added as
        // the last child.
        final View home = (View) refresh.getParent();
        final ListView list = (ListView) home.findViewById(R.id.listView);
        // Four rows: the header row holding the banner at position 0, then three cases.
        TestSupport.waitForCount(list, 4);
        assertEquals("森系草坪套装", rowText(list, 1, R.id.name));
        assertEquals("森系室内套装", rowText(list, 3, R.id.name));
        // The banner's pager has one page per slide, three here.
        assertEquals(3, banner(list).getAdapter().getCount());

        pullDown(refresh);
        // The layout's first child is visible while the refresh runs and gone once the reload has
        // answered.
        assertTrue(refresh.getChildAt(0).getVisibility() == View.VISIBLE);
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return refresh.getChildAt(0).getVisibility() == View.GONE;
            }
        });
        assertEquals(4, list.getCount());
        // Row 2 is checked only after the refresh; the row count and banner size stay the same as
        // before.
        assertEquals("中式红韵套装", rowText(list, 2, R.id.name));
        assertEquals(3, banner(list).getAdapter().getCount());

        // With the backend down the next pull fails and the fragment lays its error overlay over
        // the root.
        TestSupport.stopBackend();
        pullDown(refresh);
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return overlayText(home) != null;
            }
        });
        assertEquals("网络错误\n点击屏幕重试！", overlayText(home));
        TestSupport.startBackend();
        ((ViewGroup) home).getChildAt(((ViewGroup) home).getChildCount() - 1).performClick();
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Success means the overlay is gone and the root is back to its single content
                // child.
                return overlayText(home) == null && ((ViewGroup) home).getChildCount() == 1;
            }
        });
        assertEquals(4, list.getCount());
    }

    /** A banner slide and a case open their entries; the header row opens nothing. */
    @Test
    public void homeEntriesOpenThroughJumpEntry() throws Exception {
        MainActivity main = TestSupport.start(MainActivity.class);
        final ListView list = (ListView) main.findViewById(R.id.listView);
        TestSupport.waitForCount(list, 4);
        // Settling lets the banner's pages be created before the first one is clicked.
        TestSupport.settle();
        banner(list).getChildAt(0).performClick();
        Intent props = shadowOf(main).getNextStartedActivity();
        assertEquals(PropsDetailActivity.class.getName(), props.getComponent().getClassName());
        // The banner slide opens PropsDetailActivity with the slide's sid and type "00".
        assertEquals("p10101", props.getStringExtra("sid"));
        assertEquals("00", props.getStringExtra("type"));

        // Position 0 is the header row; clicking it must start nothing.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Position 2 is the second case, a set, which opens SetDetailActivity.
        list.performItemClick(null, 2, 0);
        SetDetailActivity set = TestSupport.next(main, SetDetailActivity.class);
        assertEquals("中式红韵套装", TestSupport.text(set, R.id.detail));
    }

    /** The four home buttons; the custom services list shows name, image and description. */
    @Test
    public void homeButtonsOpenCatalogsCustomSetsAndDiscounts() throws Exception {
        MainActivity main = TestSupport.start(MainActivity.class);
        final ListView list = (ListView) main.findViewById(R.id.listView);
        TestSupport.waitForCount(list, 4);
        View header = list.getChildAt(0);
        int[] buttons = {R.id.props, R.id.set, R.id.benefit, R.id.customize};
        Class<?>[] screens = {PropsCatalogsActivity.class, SetCatalogActivity.class, BenefitHomeActivity.class,
                CustomListActivity.class};
        for (int i = 0; i < 4; i++) {
            header.findViewById(buttons[i]).performClick();
            // peek leaves the intent queued; for the first three it is then taken off so the next
            // peek sees the newer one, and the last one stays for TestSupport.next below.
            Intent started = shadowOf(main).peekNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (i < 3)
                shadowOf(main).getNextStartedActivity();
        }
        CustomListActivity custom = TestSupport.next(main, CustomListActivity.class);
        final ListView rows = (ListView) custom.findViewById(R.id.listView);
        TestSupport.waitForCount(rows, 3);
        // getView with a null convertView builds a fresh row from the adapter, whether or not it
        // is laid out.
        final View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("现场布置", TestSupport.text(row, R.id.desc));
        assertEquals("专业团队上门搭建与撤场", TestSupport.text(row, R.id.tel));
        // The row's image loads asynchronously; a BitmapDrawable shows the download has landed.
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) row.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable;
            }
        });
    }

    /** The discount categories and banner; a category's props page by page; a row opens its detail. */
    @Test
    public void discountAreaListsCategoriesAndPagesProps() throws Exception {
        BenefitHomeActivity home = TestSupport.start(BenefitHomeActivity.class);
        GridView grid = (GridView) home.findViewById(R.id.gridView);
        assertEquals(2, grid.getCount());
        assertEquals("会员专享", TestSupport.text(grid.getAdapter().getView(1, null, grid), R.id.name));
        // The ads container wraps its pager as its first child.
        ViewPager ads = (ViewPager) ((ViewGroup) home.findViewById(R.id.ads)).getChildAt(0);
        assertEquals(2, ads.getAdapter().getCount());

        grid.performItemClick(null, 0, 0);
        BenefitListActivity list = TestSupport.next(home, BenefitListActivity.class);
        assertEquals("限时特惠", TestSupport.text(list, R.id.titlebar_title));
        ListView rows = (ListView) list.findViewById(R.id.listView);
        // The first page holds ten props.
        assertEquals(10, rows.getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("气球拱门背景", TestSupport.text(first, R.id.name));
        assertEquals("原价：30.00元/次", TestSupport.text(first, R.id.oldRent));
        assertEquals("特价：20.00元/次", TestSupport.text(first, R.id.rent));
        // Failing one page first makes the retry in scrollToEnd prove that a failed load can be
        // asked for again.
        failLoadMore(rows);
        // With the backend back, swiping fetches the next page, which adds one row to make 11.
        scrollToEnd(rows, 11);
        assertEquals("花艺背景墙", rowText(rows, 2, R.id.name));
        assertEquals("特价：90.00元/次", rowText(rows, 10, R.id.rent));

        rows.performItemClick(null, 2, 0);
        BenefitDetailActivity detail = TestSupport.next(list, BenefitDetailActivity.class);
        assertEquals("花艺背景墙", TestSupport.text(detail, R.id.name));
        assertEquals("90.00元", TestSupport.text(detail, R.id.rent));
    }

    /** A discounted prop's images, specs, price range and count; a member orders it. */
    @Test
    public void discountPropDetailPicksSpecsAndOrdersAsMember() throws Exception {
        TestSupport.login(TestSupport.MEMBER, TestSupport.MEMBER_PASSWORD);
        final BenefitDetailActivity detail = TestSupport.start(BenefitDetailActivity.class,
                new Intent().putExtra("sid", "p10101").putExtra("type", "01"));
        ViewPager images = (ViewPager) ((ViewGroup) detail.findViewById(R.id.images)).getChildAt(0);
        assertEquals(3, images.getAdapter().getCount());
        assertEquals("800.00元", TestSupport.text(detail, R.id.price));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.specs).getVisibility());
        // The 选择规格 row opens the specs panel and its 关闭 closes it.
        int closed = TestSupport.panelTop(detail);
        assertTrue(closed > 0);
        detail.findViewById(R.id.specs).performClick();
        // 700 ms of looper time lets the panel's opening run to the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(0, TestSupport.panelTop(detail));
        detail.findViewById(R.id.bt_specs).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(closed, TestSupport.panelTop(detail));

        // Buying before every spec is chosen opens the specs panel instead of ordering.
        detail.doBuy(null);
        assertNull(shadowOf(detail).getNextStartedActivity());
        ListView specs = (ListView) detail.findViewById(R.id.listView);
        // Two spec groups; row 0 holds the size options and row 1 the colours, as the name check
        // on row 1 confirms.
        assertEquals(2, specs.getCount());
        View size = specs.getAdapter().getView(0, null, specs);
        View color = specs.getAdapter().getView(1, null, specs);
        assertEquals("颜色", TestSupport.text(color, R.id.name));
        ((GridView) color.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        // With only a colour chosen the price shows the range over the sizes still possible.
        waitForText(detail, R.id.price, "800.00-1000.00元");
        ((GridView) size.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        // Picking a size too fixes one spec, and the price narrows to that spec's own price.
        waitForText(detail, R.id.price, "800.00元");
        // Each chosen value is followed by a space, in row order.
        assertEquals("3米 白色 ", TestSupport.text(detail, R.id.specDesc));

        detail.doAddCount(null);
        // The count starts at 1, and one add makes it 2.
        assertEquals("2", TestSupport.text(detail, R.id.count1));
        detail.doBuy(null);
        assertFalse(detail.isFinishing());
        Intent booking = shadowOf(detail).peekNextStartedActivity();
        // The booking intent carries the order lines as a parcelable list; the single line here is
        // at index 0.
        CartItem item = booking.<CartItem>getParcelableArrayListExtra("items").get(0);
        assertEquals("p10101", item.sid);
        assertEquals(9001, item.specId);
        assertEquals(2, item.amount);
        assertEquals("01", item.itemType);
        OrderBookActivity book = TestSupport.next(detail, OrderBookActivity.class);
        assertEquals("126.00元", TestSupport.text(book, R.id.rent));

        // Backing out of the order returns to the detail; 4米 白色 is ordered at its own price.
        book.onBackPressed();
        // Backing out leaves the booking's result code unchanged, so the detail gets a result
        // other than RESULT_OK and stays open.
        shadowOf(detail).receiveResult(booking, shadowOf(book).getResultCode(), null);
        assertFalse(detail.isFinishing());
        ((GridView) size.findViewById(R.id.gridView)).performItemClick(null, 1, 0);
        // The other size with the same colour changes both the price and the spec id.
        waitForText(detail, R.id.price, "1000.00元");
        detail.doBuy(null);
        booking = shadowOf(detail).getNextStartedActivity();
        item = booking.<CartItem>getParcelableArrayListExtra("items").get(0);
        assertEquals(9003, item.specId);
        assertEquals(1000, item.price, 0.001);
        // A RESULT_OK from the booking closes the detail.
        shadowOf(detail).receiveResult(booking, android.app.Activity.RESULT_OK, null);
        assertTrue(detail.isFinishing());

        // Key 1_1 lies inside 11_1 and 11_11: 红色 comes only with 小号 (11_11), so 大号 (11_1) can't join it.
        BenefitDetailActivity wreath = TestSupport.start(BenefitDetailActivity.class,
                new Intent().putExtra("sid", "p30202").putExtra("type", "01"));
        wreath.findViewById(R.id.specs).performClick();
        specs = (ListView) wreath.findViewById(R.id.listView);
        ((GridView) specs.getAdapter().getView(0, null, specs).findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        // The first value in the first group fixes the price at 100.00.
        waitForText(wreath, R.id.price, "100.00元");
        ((GridView) specs.getAdapter().getView(1, null, specs).findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        // The second group's first value is refused by the key rule, so no second value joins the
        // spec text.
        TestSupport.settle();
        assertEquals("红色 ", TestSupport.text(wreath, R.id.specDesc));
    }

    /** A count below 1 is refused; a non-member is sent to the member privileges. */
    @Test
    public void discountAndSetOrdersNeedCountAndMembership() throws Exception {
        // BASIC is a level-0 user, so membership checks fail.
        TestSupport.login(TestSupport.BASIC, TestSupport.BASIC_PASSWORD);
        BenefitDetailActivity detail = TestSupport.start(BenefitDetailActivity.class,
                new Intent().putExtra("sid", "p10104").putExtra("type", "01"));
        assertEquals("20.00元", TestSupport.text(detail, R.id.rent));
        // This prop has no specs, so the specs row is hidden and the count is typed into an
        // editable field.
        assertEquals(View.GONE, detail.findViewById(R.id.specs).getVisibility());
        assertTrue(detail.findViewById(R.id.count).onCheckIsTextEditor());
        TestSupport.type(detail, R.id.count, "0");
        // A count of 0 is refused with a toast and nothing is started.
        detail.doBuy(null);
        assertEquals("请填写数量！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
        TestSupport.type(detail, R.id.count, "1");
        detail.doBuy(null);
        // With a valid count the non-member is told to upgrade and sent to UpgradeActivity.
        assertEquals("你当前还不是会员，请升级会员后再抢单！", ShadowToast.getTextOfLatestToast());
        TestSupport.next(detail, UpgradeActivity.class);

        SetDetailActivity set = TestSupport.start(SetDetailActivity.class, new Intent().putExtra("setId", "s2"));
        // The reset clears the earlier identical toast, so the next assertion can only pass if the
        // set's own buy shows it again.
        ShadowToast.reset();
        set.doBuy(null);
        assertEquals("你当前还不是会员，请升级会员后再抢单！", ShadowToast.getTextOfLatestToast());
        TestSupport.next(set, UpgradeActivity.class);
    }

    /** The set categories, one category's sets page by page, a set's goods; a member orders it. */
    @Test
    public void setsListPagesDetailAndOrderAsMember() throws Exception {
        TestSupport.login(TestSupport.MEMBER, TestSupport.MEMBER_PASSWORD);
        SetCatalogActivity catalog = TestSupport.start(SetCatalogActivity.class);
        ListView types = (ListView) catalog.findViewById(R.id.listView);
        assertEquals(3, types.getCount());
        assertEquals("中式", rowText(types, 1, R.id.desc));
        types.performItemClick(null, 0, 0);
        SetListActivity list = TestSupport.next(catalog, SetListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.listView);
        // Sets come ten to a page.
        assertEquals(10, rows.getCount());
        assertEquals("森系草坪套装", rowText(rows, 0, R.id.desc));
        assertEquals("￥1200.00元/次", rowText(rows, 0, R.id.price));
        // Loading the next page fails once, then the retry must bring it in.
        failLoadMore(rows);
        scrollToEnd(rows, 11);
        assertEquals("森系小景套装9", rowText(rows, 10, R.id.desc));

        rows.performItemClick(null, 0, 0);
        SetDetailActivity detail = TestSupport.next(list, SetDetailActivity.class);
        assertEquals("森系草坪套装", TestSupport.text(detail, R.id.detail));
        assertEquals("1200.00元（仅限会员）", TestSupport.text(detail, R.id.rent));
        ListView goods = (ListView) detail.findViewById(R.id.listView);
        assertEquals(3, goods.getCount());
        // Row 1 of the set's goods is built fresh to read its count and price.
        View candles = goods.getAdapter().getView(1, null, goods);
        assertEquals("6", TestSupport.text(candles, R.id.count));
        assertEquals("60.00元", TestSupport.text(candles, R.id.price));

        detail.doBuy(null);
        assertFalse(detail.isFinishing());
        Intent booking = shadowOf(detail).peekNextStartedActivity();
        CartItem item = booking.<CartItem>getParcelableArrayListExtra("items").get(0);
        assertEquals("s1", item.sid);
        assertEquals("02", item.itemType);
        OrderBookActivity book = TestSupport.next(detail, OrderBookActivity.class);
        // The order screen shows the set's total for this member.
        assertEquals("840.00元", TestSupport.text(book, R.id.rent));
        // Backing out of the order returns to the set; an order made closes it.
        book.onBackPressed();
        shadowOf(detail).receiveResult(booking, shadowOf(book).getResultCode(), null);
        assertFalse(detail.isFinishing());
        // Only RESULT_OK closes the set's detail; the earlier result left it open.
        shadowOf(detail).receiveResult(booking, android.app.Activity.RESULT_OK, null);
        assertTrue(detail.isFinishing());
    }

    /** Failed loads: the discount area and a set's detail show the error and close. */
    @Test
    public void discountAreaAndSetDetailCloseWhenLoadFails() throws Exception {
        // Stopping the backend before the screen opens makes its first load fail.
        TestSupport.stopBackend();
        BenefitHomeActivity home = TestSupport.start(BenefitHomeActivity.class);
        TestSupport.waitForToast("网络错误");
        assertTrue(home.isFinishing());
        TestSupport.startBackend();
        // s99 is a set id that the backend data does not hold, so the backend answers with an
        // error.
        SetDetailActivity set = TestSupport.start(SetDetailActivity.class, new Intent().putExtra("setId", "s99"));
        TestSupport.waitForToast("set not exist");
        assertTrue(set.isFinishing());
    }

    /** A finger swiping up the list until it holds count rows; then no further page is asked for. */
    private static void scrollToEnd(final ListView list, final int count) throws Exception {
        // The list's parent is the pull layout that handles the swipes and asks for more.
        View layout = (View) list.getParent();
        // Up to 30 swipes, stopping as soon as the list reaches count rows.
        for (int i = 0; i < 30 && list.getCount() < count; i++) {
            // A swipe from 20 px above the bottom to y 20 drags the content upward toward the
            // list's end.
            drag(layout, layout.getHeight() - 20, 20);
            TestSupport.settle();
        }
        // One more swipe once count is reached must add nothing, so the final assertion also shows
        // that no further page is asked for.
        drag(layout, layout.getHeight() - 20, 20);
        TestSupport.settle();
        assertEquals(count, list.getCount());
    }

    /** With the backend down, a finger swipes up the 10-row list until its next page fails; then the backend is back. */
    private static void failLoadMore(ListView list) throws Exception {
        TestSupport.stopBackend();
        View layout = (View) list.getParent();
        // Swipes until the error toast appears, giving up after 30 tries.
        for (int i = 0; i < 30 && !ShadowToast.showedToast("网络错误"); i++) {
            drag(layout, layout.getHeight() - 20, 20);
            TestSupport.settle();
        }
        assertTrue(ShadowToast.showedToast("网络错误"));
        // The failed page must add no rows.
        assertEquals(10, list.getCount());
        TestSupport.startBackend();
    }

    /**
     * Polls the main looper until the view with this id shows exactly text, or fails after ten
     * seconds.
     */
    private static void waitForText(final android.app.Activity a, final int id, final String text) throws Exception {
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(TestSupport.text(a, id));
            }
        });
    }

    private static String rowText(ListView list, int position, int id) {
        // Reads a row built fresh by the adapter, so positions beyond the laid-out children work
        // too.
        return TestSupport.text(list.getAdapter().getView(position, null, list), id);
    }

    /** The pager of the banner shown in the list's header row. */
    private static ViewPager banner(ListView list) {
        // The banner lives in the list's first laid-out child, the header row.
        NetImageBanner banner = (NetImageBanner) list.getChildAt(0).findViewById(R.id.ads);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's first child is its ViewPager.
        return (ViewPager) banner.getChildAt(0);
    }

    /** The text of the error overlay laid over a fragment's root, or null. */
    private static String overlayText(View root) {
        ViewGroup g = (ViewGroup) root;
        // The overlay counts only when the last child is a FrameLayout whose first child is a
        // TextView; otherwise null.
        View last = g.getChildAt(g.getChildCount() - 1);
        return last instanceof FrameLayout && ((FrameLayout) last).getChildAt(0) instanceof TextView
                ? ((TextView) ((FrameLayout) last).getChildAt(0)).getText().toString() : null;
    }

    /** A finger pulling the list down from its top. */
    private static void pullDown(View v) {
        // A 400 px drag downward from y 50, which the pull layout takes as a pull to refresh.
        drag(v, 50, 450);
    }

    /**
     * Sends one synthetic swipe down the view's horizontal centre: a down at fromY, ten moves and
     * an up at toY.
     */
    private static void drag(View v, float fromY, float toY) {
        // Event times start from uptimeMillis and step 20 ms per move, so the whole gesture spans
        // 220 ms.
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** Posts as the logged-in user, as another device of the same account would. */
    private static void post(String path, String body) throws Exception {
        // The URL is the running backend's base plus the given path.
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(TestSupport.baseUrl() + path)
                .openConnection();
        // Turning on output makes HttpURLConnection send the body as a POST.
        con.setDoOutput(true);
        // The token header carries the logged-in user's token, the same one the app holds.
        con.setRequestProperty("token", com.ixvabex.uprops.user.LoginActivity.getUserToken(RuntimeEnvironment.getApplication()));
        con.getOutputStream().write(body.getBytes("UTF-8"));
        // Asking for the response code sends the request; anything but 200 fails the test.
        assertEquals(200, con.getResponseCode());
        con.getInputStream().close();
    }
}

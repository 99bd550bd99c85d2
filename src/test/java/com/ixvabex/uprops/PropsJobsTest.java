/*
 * Drives the prop screens under Robolectric on a fixed 360x720dp screen: catalog tabs and paging,
 * keyword search, the detail screen's specs panel, adding to the cart or to a plan, the cart
 * screen, and the screens that close on bad input. Every test starts the backend in setUp and
 * stops it in tearDown, and a few stop and restart it mid-test so that a load fails. Each test
 * clicks views, taps list items or sends synthetic touch drags, then calls settle or animate so
 * queued work runs before it asserts. The private helpers at the end build launch intents, reach
 * into nested views and replay gestures.
 */
package com.ixvabex.uprops;

import static com.ixvabex.uprops.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.uprops.cart.CartItem;
import com.ixvabex.uprops.cart.OrderBookActivity;
import com.ixvabex.uprops.plan.PlanCreateActivity;
import com.ixvabex.uprops.plan.PlanDetailActivity;
import com.ixvabex.uprops.plan.PlanListActivity;
import com.ixvabex.uprops.props.PropsCartActivity;
import com.ixvabex.uprops.props.PropsCatalogsActivity;
import com.ixvabex.uprops.props.PropsDetailActivity;
import com.ixvabex.uprops.props.PropsListActivity;
import com.ixvabex.uprops.props.PropsPlanActivity;
import com.ixvabex.uprops.props.PropsSearchActivity;
import com.ixvabex.uprops.user.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Prop catalogs, search, a prop's detail, adding it to the cart or a plan. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class PropsJobsTest {
    /**
     * Runs before every test, so each test begins with the backend up, including tests that
     * stopped and restarted it.
     */
    @Before
    public void setUp() throws Exception {
        startBackend();
    }

    /**
     * Runs after every test, even a failing one, so a backend left running by one test cannot leak
     * into the next.
     */
    @After
    public void tearDown() {
        stopBackend();
    }

    @Test
    public void catalogTabsOpenAChildPageByPage() throws Exception {
        final MainActivity main = start(MainActivity.class);
        final ListView home = (ListView) main.findViewById(R.id.listView);
        // The home list fills asynchronously, and getChildAt(0) would return null on an empty
        // list, so the test waits for the first row before clicking it.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return home.getChildCount() > 0;
            }
        });
        home.getChildAt(0).findViewById(R.id.props).performClick();
        PropsCatalogsActivity cat = next(main, PropsCatalogsActivity.class);
        // The tab bar's first child is the container that holds one view per tab, so its children
        // are the tabs themselves.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) cat.findViewById(R.id.categoryTabbar)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals("婚礼布置", ((TextView) tabs.getChildAt(0)).getText().toString());
        ViewPager pager = (ViewPager) cat.findViewById(R.id.viewPager);
        // Clicking tab 1 should move the pager to page 1; settle lets the page switch and the
        // fragment's list load before the asserts.
        tabs.getChildAt(1).performClick();
        settle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("烛台", text(childList(pager, 1).getChildAt(0), R.id.name));
        tabs.getChildAt(0).performClick();
        settle();
        // Page 0's list is read after switching back to it, so its fragment view exists when
        // childList looks it up.
        ListView children = childList(pager, 0);
        assertEquals(2, children.getCount());
        assertEquals("各式背景墙", text(children.getChildAt(0), R.id.detail));
        // Tapping child row 0 opens the prop list for that child catalog, which next() picks up.
        children.performItemClick(children.getChildAt(0), 0, 0);

        PropsListActivity list = next(cat, PropsListActivity.class);
        ListView props = (ListView) list.findViewById(R.id.listView);
        assertEquals("背景墙", text(list, R.id.titlebar_title));
        // The first page holds 10 of this catalog's props.
        assertEquals(10, props.getCount());
        assertEquals("花艺背景墙", text(props.getChildAt(0), R.id.name));
        assertEquals("租金：120.00-150.00元", text(props.getChildAt(0), R.id.rent));
        stopBackend(); // loading more fails: the next pull asks for the same page again
        // A drag of -300 moves the finger up by 300 px over the refresh view, which pulls the next
        // page.
        drag(list.findViewById(R.id.refreshView), -300);
        settle();
        // The failed load leaves the 10 rows already shown untouched.
        assertEquals(10, props.getCount());
        startBackend();
        drag(list.findViewById(R.id.refreshView), -300);
        settle();
        // The retried page 2 adds 2 rows: 10 + 2 = 12.
        assertEquals(12, props.getCount());
        // List items are JSON objects, so the last one, at position 11, is checked through its
        // title field.
        assertEquals("星空背景幕", ((org.json.JSONObject) props.getItemAtPosition(11)).getString("title"));
        drag(list.findViewById(R.id.refreshView), -300);
        settle();
        assertEquals(12, props.getCount()); // the last page was reached: nothing more is asked for
    }

    @Test
    public void searchFromCatalogsListAndSearchScreen() throws Exception {
        PropsCatalogsActivity cat = start(PropsCatalogsActivity.class);
        // With an empty keyword the right button only toasts and starts nothing.
        cat.findViewById(R.id.right).performClick();
        assertEquals("请输入搜索关键字！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cat).getNextStartedActivity());
        // Spaces around the keyword are typed on purpose; the search screen shows "拱门", so they
        // are trimmed.
        type(cat, R.id.keyword, " 拱门 ");
        cat.findViewById(R.id.right).performClick();
        PropsSearchActivity search = next(cat, PropsSearchActivity.class);
        ListView found = (ListView) search.findViewById(R.id.listView);
        assertEquals("拱门", text(search, R.id.keyword));
        assertEquals(3, found.getCount());
        assertEquals("铁艺拱门", text(found.getChildAt(1), R.id.name));
        assertEquals("租金：90.00元", text(found.getChildAt(1), R.id.rent));

        type(search, R.id.keyword, "，"); // 15 props have a comma in their titles: two pages
        search.findViewById(R.id.right).performClick();
        settle();
        // Only the first page of the 15 matches, 10 rows, is shown before any pull.
        assertEquals(10, found.getCount());
        stopBackend(); // loading more fails: the next pull asks for the same page again
        drag(search.findViewById(R.id.refreshView), -300);
        settle();
        startBackend();
        drag(search.findViewById(R.id.refreshView), -300);
        settle();
        // The retried page 2 adds the other 5: 10 + 5 = 15.
        assertEquals(15, found.getCount());
        // Searching the same keyword again reloads page 1, so the drag that follows asks for page
        // 2 while the next search is typed.
        search.findViewById(R.id.right).performClick();
        settle();
        drag(search.findViewById(R.id.refreshView), -300); // a new search while page 2 is on its way
        type(search, R.id.keyword, "路引");
        search.findViewById(R.id.right).performClick();
        settle();
        // Only the 2 路引 matches show, so the late page 2 of the comma search was not appended to
        // them.
        assertEquals(2, found.getCount());
        assertEquals("水晶路引", text(found.getChildAt(1), R.id.name));
        found.performItemClick(found.getChildAt(1), 1, 0);
        // Tapping a result starts the detail screen; only the intent's sid extra is checked here.
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals("p10202", open.getStringExtra("sid"));
        type(search, R.id.keyword, "  ");
        search.findViewById(R.id.right).performClick();
        settle();
        assertEquals("请输入搜索关键字！", ShadowToast.getTextOfLatestToast());
        // A blank keyword toasts and keeps the previous 2 results.
        assertEquals(2, found.getCount());

        // The list screen has its own search box; doSearch(null) is called as the click handler
        // would be, with a null view.
        PropsListActivity list = start(PropsListActivity.class, catalog(102, "路引"));
        // Clearing toasts first means the next assert sees a toast from this doSearch and not the
        // same text left by the search screen.
        ShadowToast.reset();
        list.doSearch(null);
        assertEquals("请输入搜索关键字！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
        type(list, R.id.keyword, "烛");
        list.doSearch(null);
        search = next(list, PropsSearchActivity.class);
        found = (ListView) search.findViewById(R.id.listView);
        assertEquals(2, found.getCount());
        assertEquals("欧式烛台", text(found.getChildAt(0), R.id.name));
    }

    @Test
    public void detailSpecsPanelAndCombinations() throws Exception {
        PropsListActivity list = start(PropsListActivity.class, catalog(101, "背景墙"));
        ListView props = (ListView) list.findViewById(R.id.listView);
        props.performItemClick(props.getChildAt(0), 0, 0);
        PropsDetailActivity d = next(list, PropsDetailActivity.class);
        assertEquals("花艺背景墙", text(d, R.id.name));
        assertEquals("花艺背景墙，适合室内外婚礼布置，租期3天。", text(d, R.id.detail));
        // With no spec picked, price and rent show the min-max range over all combinations.
        assertEquals("800.00-1000.00元", text(d, R.id.price));
        assertEquals("120.00-150.00元", text(d, R.id.rent));
        // The images container wraps a ViewPager as its first child; its adapter holds 3 images.
        ViewPager images = (ViewPager) ((ViewGroup) d.findViewById(R.id.images)).getChildAt(0);
        assertEquals(3, images.getAdapter().getCount());

        // A closed panel sits below the top, so its top is positive; an open one sits at 0.
        int closed = panelTop(d);
        assertTrue(closed > 0);
        d.findViewById(R.id.specs).performClick();
        animate();
        assertEquals(0, panelTop(d));
        // The panel's own button closes it back to the very same top as before.
        d.findViewById(R.id.bt_specs).performClick();
        animate();
        assertEquals(closed, panelTop(d));

        d.findViewById(R.id.specs).performClick();
        animate();
        pick(d, 0, 1); // 尺寸 4米
        // The spec description keeps a trailing space after each picked value.
        assertEquals("4米 ", text(d, R.id.specDesc));
        // One size picked narrows price and specs rent to single values: 4米 gives 1000.00 and
        // 150.00.
        assertEquals("1000.00元", text(d, R.id.price));
        assertEquals("150.00元", text(d, R.id.specs_rent));
        View pink = grid(d, 1).getChildAt(1);
        // The grey drawable marks a value that no combination with the current picks allows.
        assertEquals(R.drawable.shape_aaaaaa_round_3dp, shadowOf(pink.getBackground()).getCreatedFromResId());
        pick(d, 1, 1); // 粉色: no combination has 4米 粉色, the tap does nothing
        assertEquals("4米 ", text(d, R.id.specDesc));
        pick(d, 0, 0); // 尺寸 3米: two colours left
        assertEquals("800.00元", text(d, R.id.price));
        // With 3米, price is single but rent is still a range, 120.00-130.00, over the two colours
        // left.
        assertEquals("120.00-130.00元", text(d, R.id.rent));

        // This prop has a single combination, so it comes preselected: label "已选择：" and one rent.
        PropsDetailActivity one = start(PropsDetailActivity.class, prop("p20202"));
        assertEquals("已选择：", text(one, R.id.specLabel));
        assertEquals("白色 ", text(one, R.id.specDesc));
        assertEquals("80.00元", text(one, R.id.rent));

        PropsDetailActivity keys = start(PropsDetailActivity.class, prop("p30301")); // key 1_3 lies inside 1_33
        // doSpecs(null) opens the panel as its click handler would.
        keys.doSpecs(null);
        animate();
        pick(keys, 0, 0); // 三层: only 高脚杯 goes with it
        assertEquals("90.00元", text(keys, R.id.rent));
        // Value 0 of the second group is greyed, so a key that only contains the picked key's text
        // does not count as a match.
        assertEquals(R.drawable.shape_aaaaaa_round_3dp, shadowOf(grid(keys, 1).getChildAt(0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void addToCartAsksLoginFirst() throws Exception {
        PropsDetailActivity d = start(PropsDetailActivity.class, prop("p10101"));
        // A zero count is refused with a toast before specs or login are checked.
        type(d, R.id.count, "0");
        d.doCart(null);
        assertEquals("请填写数量！", ShadowToast.getTextOfLatestToast());
        type(d, R.id.count, "2");
        d.doCart(null);
        animate();
        // Here the panel was closed, so missing specs open it; compare the toast at the later test
        // where it is already open.
        assertEquals(0, panelTop(d)); // the specs are missing: the panel opens
        assertNull(shadowOf(d).getNextStartedActivity());
        pick(d, 0, 1);
        pick(d, 1, 0); // 4米 白色 = 9003
        // Not logged in, so adding to the cart opens the login screen instead.
        d.doCart(null);
        final LoginActivity login = next(d, LoginActivity.class);
        type(login, R.id.username, MEMBER);
        type(login, R.id.password, MEMBER_PASSWORD);
        login.doLogin(null);
        // The add goes through after login, shown by the success toast.
        waitForToast("添加到购物车成功！");

        MainActivity main = start(MainActivity.class);
        ((android.widget.TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
        settle();
        View cartTab = main.findViewById(R.id.tab_cart);
        final ListView rows = (ListView) cartTab.findViewById(R.id.listView);
        // The cart shows 4 rows once loaded, and the line just added is the last, index 3.
        TestSupport.waitForCount(rows, 4);
        settle();
        View added = rows.getChildAt(3);
        assertEquals("花艺背景墙", text(added, R.id.name));
        assertEquals("2", text(added, R.id.count));
        // The rent is the 4米 rent, 150.00, as on the detail screen.
        assertEquals("租金：150.00", text(added, R.id.rent));
    }

    @Test
    public void addToANewPlan() throws Exception {
        // Logging in first lets doPlan go straight to the plan picker.
        login(MEMBER, MEMBER_PASSWORD);
        PropsDetailActivity d = start(PropsDetailActivity.class, prop("p10104"));
        d.doPlan(null);
        PlanListActivity picker = next(d, PlanListActivity.class);
        ListView plans = (ListView) picker.findViewById(R.id.listView);
        assertEquals(1, plans.getCount());
        picker.findViewById(R.id.titlebar_right_btn).performClick();
        // The create intent is captured and launched by hand, since Robolectric does not start
        // activities by itself.
        Intent createIntent = shadowOf(picker).getNextStartedActivity();
        PlanCreateActivity create = start(PlanCreateActivity.class, createIntent);
        type(create, R.id.title, "新人婚礼");
        type(create, R.id.addr, "上海");
        create.doSubmit(null);
        waitForFinish(create);
        // Handing the create screen's result code back to the picker makes it reload, so 1 plan
        // becomes 2.
        shadowOf(picker).receiveResult(createIntent, shadowOf(create).getResultCode(), null);
        settle();
        assertEquals(2, plans.getCount());
        assertEquals("新人婚礼", text(plans.getChildAt(1), R.id.title));
        plans.performItemClick(plans.getChildAt(1), 1, 0);
        // Tapping a plan finishes the picker with a result.
        assertTrue(picker.isFinishing());
        // The picker's result is passed back to the detail screen, which then adds the prop to
        // that plan.
        shadowOf(d).receiveResult(new Intent(d, PlanListActivity.class), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        waitForToast("添加到方案成功！");

        d.doRight(null);
        PropsPlanActivity mine = next(d, PropsPlanActivity.class);
        ListView list = (ListView) mine.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(1), 1, 0);
        // Row 0 of a plan's detail is its header; row 1 is the first prop in it.
        ListView items = (ListView) next(mine, PlanDetailActivity.class).findViewById(R.id.listView);
        assertEquals("气球拱门背景", text(items.getChildAt(1), R.id.name));
    }

    @Test
    public void cartScreenTicksCountsRemovesAndChecksOut() throws Exception {
        login(MEMBER, MEMBER_PASSWORD);
        PropsDetailActivity d = start(PropsDetailActivity.class, prop("p10104"));
        d.doGoCart(null);
        PropsCartActivity cart = next(d, PropsCartActivity.class);
        ListView rows = (ListView) cart.findViewById(R.id.listView);
        assertEquals(3, rows.getCount());
        rows.getChildAt(2).findViewById(R.id.checkIt).performClick(); // untick the out-of-stock p10103
        assertEquals("117.60元", text(cart, R.id.totalRent)); // (120 + 6 x 8) x 0.7, level 2
        assertEquals("0.00元", text(cart, R.id.totalDeposit));
        // The + button on row 1 raises its count from 6 to 7.
        rows.getChildAt(1).findViewById(R.id.add).performClick();
        settle();
        assertEquals("7", text(rows.getChildAt(1), R.id.count));
        // (120 + 7 x 8) x 0.7 = 176 x 0.7 = 123.20.
        assertEquals("123.20元", text(cart, R.id.total));
        rows.getChildAt(0).findViewById(R.id.del).performClick();
        settle();
        assertEquals(2, rows.getCount());
        // With the 120 line removed: 7 x 8 x 0.7 = 56 x 0.7 = 39.20.
        assertEquals("39.20元", text(cart, R.id.total));

        cart.findViewById(R.id.titlebar_right_btn).performClick();
        Intent book = shadowOf(cart).getNextStartedActivity();
        assertEquals(OrderBookActivity.class.getName(), book.getComponent().getClassName());
        ArrayList<CartItem> items = book.getParcelableArrayListExtra("items");
        // Only ticked rows go to checkout, so the unticked line is left out: 1 item.
        assertEquals(1, items.size());
        assertEquals("p20101", items.get(0).sid);
        assertEquals(7, items.get(0).amount);

        ActivityController<PropsCartActivity> again = Robolectric.buildActivity(PropsCartActivity.class).setup();
        settle(); // the server kept the changes
        rows = (ListView) again.get().findViewById(R.id.listView);
        assertEquals(2, rows.getCount());
        // After the delete, the 7-count line is now row 0.
        assertEquals("7", text(rows.getChildAt(0), R.id.count));
        again.pause().resume(); // coming back reloads; the totals keep the member rule
        settle();
        assertEquals("179.20元", text(again.get(), R.id.totalRent)); // (7 x 8 + 200) x 0.7
        assertEquals("0.00元", text(again.get(), R.id.totalDeposit));
        // With deposit at 0.00 the total equals the rent; the 200 term shows the line unticked
        // earlier counts again after reload.
        assertEquals("179.20元", text(again.get(), R.id.total));
    }

    @Test
    public void myPlansListOpenAndCreate() throws Exception {
        login(MEMBER, MEMBER_PASSWORD);
        PropsDetailActivity d = start(PropsDetailActivity.class, prop("p10104"));
        d.findViewById(R.id.titlebar_right_btn).performClick();
        Intent intent = shadowOf(d).getNextStartedActivity();
        // A controller is kept so pause().resume() can later make this screen reload.
        ActivityController<PropsPlanActivity> c = Robolectric.buildActivity(PropsPlanActivity.class, intent).setup();
        settle();
        PropsPlanActivity mine = c.get();
        ListView plans = (ListView) mine.findViewById(R.id.listView);
        assertEquals(1, plans.getCount());
        assertEquals("张李婚礼", text(plans.getChildAt(0), R.id.title));
        plans.performItemClick(plans.getChildAt(0), 0, 0);
        ListView items = (ListView) next(mine, PlanDetailActivity.class).findViewById(R.id.listView);
        // Row 0 is the plan header, row 1 its first prop.
        assertEquals("张李婚礼", text(items.getChildAt(0), R.id.title));
        assertEquals("花艺背景墙", text(items.getChildAt(1), R.id.name));

        mine.findViewById(R.id.titlebar_right_btn).performClick();
        PlanCreateActivity create = next(mine, PlanCreateActivity.class);
        type(create, R.id.title, "答谢宴");
        create.doSubmit(null);
        waitForFinish(create);
        // Returning to the screen reloads it, so the new plan shows up as row 1.
        c.pause().resume();
        settle();
        assertEquals(2, plans.getCount());
        assertEquals("答谢宴", text(plans.getChildAt(1), R.id.title));
    }

    @Test
    public void pickedValueTapsAgainToClearAndMissingSpecsInOpenPanelAreNamed() throws Exception {
        PropsDetailActivity d = start(PropsDetailActivity.class, prop("p10101"));
        d.doSpecs(null);
        animate();
        pick(d, 1, 1); // 粉色: only 3米 goes with it
        // With 粉色 picked, value 1 of the size group, 4米, is greyed.
        assertEquals(R.drawable.shape_aaaaaa_round_3dp, shadowOf(grid(d, 0).getChildAt(1).getBackground()).getCreatedFromResId());
        // Only the 3米 粉色 combination is left, so rent is a single 130.00.
        assertEquals("130.00元", text(d, R.id.rent));
        d.doCart(null); // the panel is open and 尺寸 is missing
        // The panel is already open, so missing specs give a toast instead of reopening the panel.
        assertEquals("请选择规格！", ShadowToast.getTextOfLatestToast());
        pick(d, 1, 1); // tapping it again clears the pick and the full range comes back
        // Clearing the only pick brings back the label shown when nothing is picked.
        assertEquals("选择规格", text(d, R.id.specLabel));
        assertEquals("120.00-150.00元", text(d, R.id.rent));
        // The size that was greyed is selectable again.
        assertEquals(R.drawable.selector_ff5000_eeeeee_round_3dp, shadowOf(grid(d, 0).getChildAt(1).getBackground()).getCreatedFromResId());
    }

    @Test
    public void unknownPropClosesDetailAndLoggedOutCartCloses() throws Exception {
        PropsDetailActivity d = start(PropsDetailActivity.class, prop("p99999"));
        // An unknown sid closes the detail screen and toasts the message the server sent back.
        assertTrue(d.isFinishing());
        assertEquals("props not exist", ShadowToast.getTextOfLatestToast());
        // Without a login the cart screen closes at once.
        assertTrue(start(PropsCartActivity.class).isFinishing());
    }

    private static Intent catalog(int id, String name) {
        return new Intent().putExtra("catalogId", id).putExtra("catalogName", name);
    }

    private static Intent prop(String sid) {
        // Every prop opened here uses type "00" next to its sid.
        return new Intent().putExtra("sid", sid).putExtra("type", "00");
    }

    private static ListView childList(ViewPager pager, int i) {
        // The list lives inside page i's fragment view, so that page's view must already exist
        // when this is called.
        return (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView().findViewById(R.id.listView);
    }

    private static void animate() throws Exception {
        // Advancing the main looper clock by 700 ms lets delayed callbacks such as the panel slide
        // run before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        settle();
    }

    private static GridView grid(Activity d, int group) {
        // Each spec group is a row of the detail's list holding a grid of values; only rows laid
        // out as children can be reached.
        return (GridView) ((ListView) d.findViewById(R.id.listView)).getChildAt(group).findViewById(R.id.gridView);
    }

    /** Taps a value of a spec group in the open specs panel. */
    private static void pick(Activity d, int group, int value) throws Exception {
        GridView g = grid(d, group);
        // The item click uses the value index as position and 0 as id, then settles so prices and
        // grey states update.
        g.performItemClick(g.getChildAt(value), value, 0);
        settle();
    }

    private static void waitForFinish(final Activity a) throws Exception {
        // Polls until the activity finishes, for screens that close only after an async submit.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    /** Drags a finger up (dy < 0) or down over the view's middle, as a user scrolls. */
    private static void drag(View v, float dy) {
        // All events share the down time t so they form one gesture.
        long t = SystemClock.uptimeMillis();
        // The start point is shifted by -dy/2 so the stroke is centred: height 600, dy -300 gives
        // y from 450 to 150.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f - dy / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each dy/10 further along, so the view sees a steady drag rather
        // than a jump.
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        // The up event lands at the end point, 120 ms after the down.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}

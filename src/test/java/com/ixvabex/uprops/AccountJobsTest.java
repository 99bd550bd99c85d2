/*
 * Robolectric runs of login, registration, logout, password change, the personal centre, profile
 * editing, member privileges, wallet, sub-accounts, real-name verification and an expired login,
 * each driven through the real screens. A backend is started before each test and stopped after,
 * and all but the real-name test begin from TestSupport.login or selfTab. Screens are reached by
 * clicking views or texts; the next started Intent is taken from the activity shadow and started
 * by hand, and the child's result is fed back with back. Asynchronous results are awaited with
 * waitUntil, waitText and waitForToast.
 */
package com.ixvabex.uprops;

import static com.ixvabex.uprops.TestSupport.MEMBER;
import static com.ixvabex.uprops.TestSupport.MEMBER_PASSWORD;
import static com.ixvabex.uprops.TestSupport.text;
import static com.ixvabex.uprops.TestSupport.type;
import static com.ixvabex.uprops.TestSupport.waitForToast;
import static com.ixvabex.uprops.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dylan.common.utils.Utility;
import com.ixvabex.uprops.self.AccountDetailActivity;
import com.ixvabex.uprops.self.PasswordActivity;
import com.ixvabex.uprops.self.SubAccountActivity;
import com.ixvabex.uprops.self.UpdateActivity;
import com.ixvabex.uprops.self.UpgradeActivity;
import com.ixvabex.uprops.self.WalletActivity;
import com.ixvabex.uprops.self.WithdrawActivity;
import com.ixvabex.uprops.user.AuthActivity;
import com.ixvabex.uprops.user.LoginActivity;
import com.ixvabex.uprops.user.LogonActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Accounts and the personal centre, run from the splash through the real screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {
    /**
     * Tests may stop and start the backend again mid-run, as wallet and expiredLogin do; tearDown
     * stops whatever is running at the end.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
    }

    /** Blank name, wrong password, a good login that goes on with the job that asked for it, guest. */
    @Test
    public void logIn() throws Exception {
        MainActivity main = selfTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_notice).getVisibility());
        // The first tap on login opens a LoginActivity that next only consumes; the account panel
        // click below must then open its own login screen.
        TestSupport.tap(self(main).findViewById(R.id.login));
        TestSupport.next(main, LoginActivity.class);
        // This login is the one that should go on to the account screen after success, which is
        // why AccountDetailActivity is expected right after it finishes.
        main.findViewById(R.id.account_panel).performClick();
        final LoginActivity login = TestSupport.next(main, LoginActivity.class);
        // Clicked with an empty username first, so the blank-name toast is expected before the
        // wrong-password one.
        click(login, "登录");
        waitForToast("请输入用户名！");
        type(login, R.id.username, MEMBER);
        type(login, R.id.password, "000000");
        click(login, "登录");
        waitForToast("用户名或者密码错误！");
        // A failed login must keep the screen open so the password can be retyped.
        assertFalse(login.isFinishing());
        type(login, R.id.password, MEMBER_PASSWORD);
        click(login, "登录");
        waitUntil(finished(login));
        AccountDetailActivity account = TestSupport.next(main, AccountDetailActivity.class);
        assertEquals(MEMBER, text(account, R.id.account));
        waitText(self(main), R.id.name, "金牌会员");
        assertEquals("V2", text(self(main), R.id.grade));

        // A separately started login screen: 随便看看 must finish it and open MainActivity.
        LoginActivity guest = TestSupport.start(LoginActivity.class);
        click(guest, "随便看看");
        assertTrue(guest.isFinishing());
        assertNotNull(TestSupport.next(guest, MainActivity.class));

        // Only the in-memory login is cleared; the relaunch below must restore it from the stored
        // preferences, so the name still shows and login_notice stays hidden.
        forget();
        main = selfTab();
        waitText(self(main), R.id.name, "金牌会员");
        assertEquals(View.GONE, main.findViewById(R.id.login_notice).getVisibility());
        // The fragment shown under the 我的 tag is kept so that after recreate it can be checked as
        // no longer registered on the EventBus; otherwise events would still reach a fragment
        // whose view is gone.
        Object shown = main.getSupportFragmentManager().findFragmentByTag("我的");
        main.recreate(); // the phone turned: the tab's old view and fragment are gone
        TestSupport.settle();
        assertFalse(EventBus.getDefault().isRegistered(shown));
    }

    /** The code sent by SMS, not shown, and counted down, the blank checks, a registration that logs in. */
    @Test
    public void register() throws Exception {
        MainActivity main = selfTab();
        main.findViewById(R.id.login).performClick();
        final LoginActivity login = TestSupport.next(main, LoginActivity.class);
        click(login, "注册");
        // started checks the next Intent targets LogonActivity; starting it by hand with that
        // Intent lets back later deliver its result to the login screen.
        Intent request = started(login, LogonActivity.class);
        final LogonActivity logon = TestSupport.start(LogonActivity.class, request);
        logon.findViewById(R.id.send).performClick();
        waitForToast("请输入手机号！");
        type(logon, R.id.username, "13700000000");
        logon.findViewById(R.id.send).performClick();
        waitForToast("验证码已发送，请查收短信！");
        // The code goes out by SMS only and must not be filled in; the test fetches it later with
        // TestSupport.smsCode.
        assertEquals("", text(logon, R.id.authocode));
        assertFalse(logon.findViewById(R.id.send).isEnabled());
        // 1020 ms is a little over one second of main-looper time; the label 重新获取28 expected then
        // shows the countdown has ticked while the button stays disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1020));
        assertEquals("重新获取28", text(logon, R.id.send));
        // Blank checks in order: with no password the password toast comes first, then with a
        // password but no code the code toast.
        click(logon, "注册");
        waitForToast("请设置密码！");
        type(logon, R.id.password, "777777");
        click(logon, "注册");
        waitForToast("请输入验证码！");
        type(logon, R.id.authocode, TestSupport.smsCode("13700000000"));
        click(logon, "注册");
        waitUntil(finished(logon));
        // Logon's result goes back to the login screen that started it; afterwards the centre
        // should show 普通会员 and the phone number stored as username.
        back(login, request, logon);
        waitText(self(main), R.id.grade, "普通会员");
        assertEquals("13700000000", Utility.readPreference(main, new String[]{"username"})[0]);
    }

    /** Log out from the account screen. */
    @Test
    public void logOut() throws Exception {
        TestSupport.login(MEMBER, MEMBER_PASSWORD);
        MainActivity main = selfTab();
        AccountDetailActivity account = account(main);
        click(account, "退出登录");
        // Logout must finish the account screen and open LoginActivity; once settled the centre
        // shows login_notice again and the stored token is empty.
        assertTrue(account.isFinishing());
        assertNotNull(TestSupport.next(account, LoginActivity.class));
        TestSupport.settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_notice).getVisibility());
        assertEquals("", Utility.readPreference(main, new String[]{"token"})[0]);
    }

    /** The code sent by SMS typed in, the checks, the new password shown as typed, a good change that logs out. */
    @Test
    public void changePassword() throws Exception {
        TestSupport.login(MEMBER, MEMBER_PASSWORD);
        MainActivity main = selfTab();
        AccountDetailActivity account = account(main);
        account.findViewById(R.id.password).performClick();
        Intent request = started(account, PasswordActivity.class);
        final PasswordActivity pwd = TestSupport.start(PasswordActivity.class, request);
        // The mobile field is prefilled with the logged-in member's name.
        assertEquals(MEMBER, text(pwd, R.id.mobile));
        click(pwd, "提交");
        // Errors here show in the *_err views, not toasts: first the missing code, then the
        // missing new password, then the mismatch.
        assertEquals("请输入验证码", text(pwd, R.id.code_err));
        pwd.findViewById(R.id.send).performClick();
        waitForToast("验证码已发送，请查收短信！");
        assertEquals("", text(pwd, R.id.code));
        type(pwd, R.id.code, TestSupport.smsCode(MEMBER));
        assertFalse(pwd.findViewById(R.id.send).isEnabled());
        click(pwd, "提交");
        assertEquals("请输入密码", text(pwd, R.id.newpwd_err));
        // After 显示 the input connection the field offers must report the text class, and the new
        // password is entered through TestSupport.keyboard instead of type.
        click(pwd, "显示");
        EditorInfo keyboard = new EditorInfo();
        pwd.findViewById(R.id.newpwd).onCreateInputConnection(keyboard);
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
        TestSupport.keyboard(pwd, R.id.newpwd, "abc123");
        type(pwd, R.id.repwd, "abc124");
        click(pwd, "提交");
        assertEquals("密码输入不一致", text(pwd, R.id.repwd_err));
        type(pwd, R.id.repwd, "abc123");
        click(pwd, "提交");
        waitUntil(finished(pwd));
        // The success toast uses a custom view, so its message is read from the tips view inside
        // it.
        assertEquals("你的密码修改成功！", text(ShadowToast.getLatestToast().getView(), R.id.tips));
        // A good change drops the login, so hasLogin is false and a login screen follows.
        assertFalse(LoginActivity.hasLogin(pwd));
        final LoginActivity login = TestSupport.next(pwd, LoginActivity.class);
        back(account, request, pwd);
        // The old password must now fail and the new one succeed, which shows the change reached
        // the server.
        type(login, R.id.username, MEMBER);
        type(login, R.id.password, MEMBER_PASSWORD);
        click(login, "登录");
        waitForToast("用户名或者密码错误！");
        type(login, R.id.password, "abc123");
        click(login, "登录");
        waitUntil(finished(login));
        assertTrue(LoginActivity.hasLogin(login));
    }

    /** The personal centre and the account screen for a member and a sub-account (level 0: the member privileges test). */
    @Test
    public void centreAndAccount() throws Exception {
        TestSupport.login(MEMBER, MEMBER_PASSWORD);
        MainActivity main = selfTab();
        final View self = self(main);
        waitText(self, R.id.name, "金牌会员");
        assertEquals("V2", text(self, R.id.grade));
        assertEquals("升级会员", text(self, R.id.upgrade));
        // A member sees the asset and sub-account panels and no real-name panel.
        assertEquals(View.VISIBLE, self.findViewById(R.id.asset_panel).getVisibility());
        assertEquals(View.VISIBLE, self.findViewById(R.id.subaccount_panel).getVisibility());
        assertEquals(View.GONE, self.findViewById(R.id.realname_panel).getVisibility());
        // The avatar loads asynchronously, so only a non-null drawable is awaited, not a
        // particular image.
        waitUntil(() -> ((ImageView) self.findViewById(R.id.avatar)).getDrawable() != null);
        AccountDetailActivity account = account(main);
        assertEquals(MEMBER, text(account, R.id.account));
        assertEquals("金牌会员", text(account, R.id.nickname));
        assertEquals("vip@example.com", text(account, R.id.email));
        assertEquals("10001", text(account, R.id.qq));

        // Logging in as the planner@ sub-account replaces the session: both money panels hide, the
        // password row hides and the nickname panel is disabled.
        TestSupport.login("planner@" + MEMBER, "111111");
        main = selfTab();
        waitText(self(main), R.id.name, "策划师");
        assertEquals(View.GONE, self(main).findViewById(R.id.asset_panel).getVisibility());
        assertEquals(View.GONE, self(main).findViewById(R.id.subaccount_panel).getVisibility());
        account = account(main);
        assertEquals(View.GONE, account.findViewById(R.id.password).getVisibility());
        assertFalse(account.findViewById(R.id.nickname_panel).isEnabled());
    }

    /** A new avatar from the album, cropped, uploaded and shown; nickname, e-mail, QQ. */
    @Test
    public void editProfile() throws Exception {
        TestSupport.login(MEMBER, MEMBER_PASSWORD);
        final MainActivity main = selfTab();
        final AccountDetailActivity account = account(main);
        // Avatar flow: the dialog's album button starts a picker, the picked Uri must reach the
        // crop Intent unchanged, and the crop result carries the bitmap in the data extra.
        account.findViewById(R.id.avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.album).performClick();
        Intent album = shadowOf(account).getNextStartedActivity();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(account).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(account).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        Bitmap cropped = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        shadowOf(account).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        waitForToast("修改头像成功！");
        // assertSame: the avatar view must show the very bitmap the crop returned.
        assertSame(cropped, ((BitmapDrawable) ((ImageView) account.findViewById(R.id.avatar)).getDrawable()).getBitmap());
        // The upload completes after the toast, so selfInfo is polled until its text contains
        // upload; the img URL in its data is then fetched and decoded.
        waitUntil(() -> Utility.readPreference(main, new String[]{"selfInfo"})[0].contains("upload"));
        String img = new JSONObject(Utility.readPreference(main, new String[]{"selfInfo"})[0]).getJSONObject("data").getString("img");
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(img).openStream());
        // Width 256 and a red pixel match the cropped bitmap, so the server got the cropped
        // picture, not the album one.
        assertEquals(256, uploaded.getWidth());
        assertEquals(Color.RED, uploaded.getPixel(10, 10));

        update(account, R.id.nickname_panel, "金牌会员", "小金", true);
        waitText(self(main), R.id.name, "小金");
        // With ok false, update returns right after submitting, so the rejected e-mail can be
        // checked: a toast and the screen still open.
        UpdateActivity email = update(account, R.id.email_panel, "vip@example.com", "gold@example", false);
        waitForToast("请输入正确的电子邮箱地址！");
        assertFalse(email.isFinishing());
        update(account, R.id.email_panel, "vip@example.com", "gold@example.com", true);
        update(account, R.id.qq_panel, "10001", "20002", true);
        // A freshly opened account screen shows the three values were saved, not only displayed.
        AccountDetailActivity again = account(main);
        assertEquals("小金", text(again, R.id.nickname));
        assertEquals("gold@example.com", text(again, R.id.email));
        assertEquals("20002", text(again, R.id.qq));
    }

    /** The member privileges page and its call. */
    @Test
    public void memberPrivileges() throws Exception {
        TestSupport.login(TestSupport.BASIC, TestSupport.BASIC_PASSWORD);
        MainActivity main = selfTab();
        // A basic account's upgrade button reads 成为会员, unlike a member's 升级会员 in centreAndAccount.
        waitText(self(main), R.id.upgrade, "成为会员");
        assertEquals("普通会员", text(self(main), R.id.grade));
        self(main).findViewById(R.id.upgrade).performClick();
        UpgradeActivity upgrade = TestSupport.next(main, UpgradeActivity.class);
        assertEquals("会员特权", text(upgrade, R.id.titlebar_title));
        click(upgrade, "拨打客服电话");
        Intent dial = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:000-00000000", dial.getDataString());
    }

    /** Earnings, total and bills page by page (a failed page comes on the next try); a withdrawal within the balance, the wallet reloaded. */
    @Test
    public void wallet() throws Exception {
        TestSupport.login(MEMBER, MEMBER_PASSWORD);
        final MainActivity main = selfTab();
        panel(main, R.id.asset_panel);
        final WalletActivity wallet = TestSupport.next(main, WalletActivity.class);
        final ListView list = (ListView) wallet.findViewById(R.id.listView);
        // 11 rows on the first page: row 0 carries income and total, the rows after it are bills.
        TestSupport.waitForCount(list, 11);
        assertEquals("￥1385.00", row(list, 0, R.id.income));
        assertEquals("￥1185.00", row(list, 0, R.id.total));
        assertEquals("收益(收益)", row(list, 1, R.id.type));
        assertEquals("订单分成 UP1006", row(list, 1, R.id.reason));
        assertEquals("￥216.50", row(list, 1, R.id.price));
        assertEquals("2025-07-16", row(list, 1, R.id.date));
        // With the backend stopped, pulling up for the next page gives 网络错误 and adds no rows;
        // after a restart and a new login the same pull loads it and the list reaches 15.
        TestSupport.stopBackend();
        swipeUp(wallet.findViewById(R.id.refreshView));
        waitForToast("网络错误");
        TestSupport.startBackend();
        TestSupport.login(MEMBER, MEMBER_PASSWORD);
        swipeUp(wallet.findViewById(R.id.refreshView));
        TestSupport.waitForCount(list, 15);
        assertEquals("支出(提现)", row(list, 12, R.id.type));
        assertEquals("订单分成 UP1001", row(list, 14, R.id.reason));

        click(wallet, "提现");
        Intent request = started(wallet, WithdrawActivity.class);
        final WithdrawActivity withdraw = TestSupport.start(WithdrawActivity.class, request);
        assertEquals("￥1185.00", text(withdraw, R.id.total));
        // 1185.5 exceeds the 1185.00 total and is refused with the maximum in the toast; 100 is
        // accepted and the reloaded total drops to 1085.00.
        type(withdraw, R.id.count, "1185.5");
        click(withdraw, "确认提现");
        waitForToast("您最多只能提现1185.00元！");
        type(withdraw, R.id.count, "100");
        click(withdraw, "确认提现");
        waitUntil(finished(withdraw));
        assertTrue(ShadowToast.showedToast("提现申请已提交：100.00元"));
        back(wallet, request, withdraw);
        // row lays the list out again on each poll, so the header is re-read until the reload
        // shows the reduced balance.
        waitUntil(() -> "￥1085.00".equals(row(list, 0, R.id.total)));
    }

    /** The sub-accounts listed, one added (not with a blank name), then deleted after the confirm. */
    @Test
    public void subAccounts() throws Exception {
        TestSupport.login(MEMBER, MEMBER_PASSWORD);
        final MainActivity main = selfTab();
        panel(main, R.id.subaccount_panel);
        SubAccountActivity sub = TestSupport.next(main, SubAccountActivity.class);
        final ListView list = (ListView) sub.findViewById(R.id.listView);
        // Two sub-accounts exist at the start, the planner one first.
        assertEquals(2, list.getCount());
        assertEquals("planner@" + MEMBER, row(list, 0, R.id.name));
        sub.findViewById(R.id.titlebar_right_btn).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        View form = add.getWindow().getDecorView();
        // The add dialog shows @ plus the member name as a suffix; an empty name gives a toast and
        // leaves the dialog showing.
        assertEquals("@" + MEMBER, text(form, R.id.suffix));
        form.findViewById(R.id.ok).performClick();
        waitForToast("请输入子帐号名称！");
        assertTrue(add.isShowing());
        View suffix = form.findViewById(R.id.suffix);
        // Layout checks: the name field keeps a width above zero and the suffix ends within its
        // parent.
        assertTrue(form.findViewById(R.id.name).getWidth() > 0);
        assertTrue(suffix.getRight() <= ((View) suffix.getParent()).getWidth());
        type(form, R.id.name, "guest");
        type(form, R.id.pwd, "333333");
        TestSupport.tap(form.findViewById(R.id.ok));
        waitForToast("恭喜，添加子帐号成功！");
        assertFalse(add.isShowing());
        TestSupport.waitForCount(list, 3);
        assertEquals("guest@" + MEMBER, row(list, 2, R.id.name));

        // Delete on row 2 asks first: cancel closes the dialog and keeps 3 rows, ok deletes and
        // the list goes back to 2.
        list.getChildAt(2).findViewById(R.id.delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("你正在删除子账户：\nguest@" + MEMBER, text(confirm.getWindow().getDecorView(), R.id.content));
        TestSupport.tap(confirm.findViewById(R.id.cancel));
        assertFalse(confirm.isShowing());
        assertEquals(3, list.getCount());
        list.getChildAt(2).findViewById(R.id.delete).performClick();
        TestSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        waitForToast("删除子帐号成功！");
        TestSupport.waitForCount(list, 2);
    }

    /** The real-name screen's two tabs (the personal form kept across a switch); the merchant tab refuses a low-resolution picture. */
    @Test
    @Config(shadows = RealMedia.class)
    public void realNameVerification() throws Exception {
        // RealMedia lets MediaStore decode the real file, so the 800x600 and 1600x1200 pictures
        // keep their sizes for the resolution check.
        AuthActivity auth = TestSupport.start(AuthActivity.class);
        assertNotNull(find(auth.findViewById(R.id.tab_person), "个人认证"));
        // The personal tab's first child is kept; after switching to merchant and back, assertSame
        // shows the same form view is reused rather than inflated again.
        View person = ((ViewGroup) auth.findViewById(R.id.tab_person)).getChildAt(0);
        auth.findViewById(R.id.merchant).performClick();
        TestSupport.settle();
        assertEquals(View.GONE, auth.findViewById(R.id.tab_person).getVisibility());
        auth.findViewById(R.id.person).performClick();
        TestSupport.settle();
        assertSame(person, ((ViewGroup) auth.findViewById(R.id.tab_person)).getChildAt(0));
        auth.findViewById(R.id.merchant).performClick();
        TestSupport.settle();
        final TextView image = (TextView) auth.findViewById(R.id.tab_merchant).findViewById(R.id.image);
        pickLicence(auth, image, 800, 600);
        waitForToast("图片分辨率太低，请重新选择高分辨率图片！");
        // A refused picture leaves the top compound drawable null; the larger one sets it.
        assertEquals(null, image.getCompoundDrawables()[1]);
        pickLicence(auth, image, 1600, 1200);
        waitUntil(() -> image.getCompoundDrawables()[1] != null);
    }

    /** A stored login the server no longer knows: the centre drops it, the account screen asks for a new login. */
    @Test
    public void expiredLogin() throws Exception {
        TestSupport.login(MEMBER, MEMBER_PASSWORD);
        // The backend is started again after the login; the checks below expect the centre to
        // clear the stored token, show login_notice and stop its spinner.
        TestSupport.startBackend();
        final MainActivity main = selfTab();
        waitUntil(() -> main.findViewById(R.id.login_notice).getVisibility() == View.VISIBLE);
        assertEquals("", Utility.readPreference(main, new String[]{"token"})[0]);
        assertFalse(TestSupport.spinning(self(main)));

        // Same setup again, this time through the account screen, which must toast and open
        // LoginActivity with the login dropped.
        TestSupport.login(MEMBER, MEMBER_PASSWORD);
        TestSupport.startBackend();
        main.findViewById(R.id.account_panel).performClick();
        AccountDetailActivity account = TestSupport.next(main, AccountDetailActivity.class);
        waitForToast("获取用户信息错误，请重新登录！");
        assertNotNull(TestSupport.next(account, LoginActivity.class));
        assertFalse(LoginActivity.hasLogin(main));
    }

    // ---- helpers ----

    private static void pickLicence(Activity auth, View image, int width, int height) throws Exception {
        // Opens the image dialog, answers the album request with a JPEG of the given size from the
        // cache dir, then lets the main looper settle.
        image.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.album).performClick();
        Intent pick = shadowOf(auth).getNextStartedActivity();
        // The width is in the file name, so the 800 and 1600 pictures never share a file.
        File file = new File(auth.getCacheDir(), "licence" + width + ".jpg");
        writeImage(file, width, height);
        shadowOf(auth).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestSupport.settle();
    }

    /** A text in row pos of the list as the list shows it. */
    private static String row(ListView list, int pos, int id) {
        // Laid out at 480 by 4000 so many rows exist as children; children are only the visible
        // rows, so pos is offset by the first visible position, e.g. pos 12 with first visible 2
        // reads child 10.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return text(list.getChildAt(pos - list.getFirstVisiblePosition()), id);
    }

    /** A finger drawn up over the view. */
    private static void swipeUp(View v) throws Exception {
        // With height 1000 the finger goes down at y 900, moves ten times by 80 to 100, and lifts
        // at 100, each event 10 ms apart, ending at 120 ms.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() * 0.9f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - i * v.getHeight() * 0.08f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - v.getHeight() * 0.8f, 0));
        TestSupport.settle();
    }

    /** One field through UpdateActivity, opened from its panel on the account screen. */
    private static UpdateActivity update(Activity account, int panel, String old, String value, boolean ok)
            throws Exception {
        // With ok false the helper stops after submitting and leaves the screen open; otherwise it
        // waits for finish, checks 修改成功！ and hands the result back to the account screen.
        account.findViewById(panel).performClick();
        Intent request = started(account, UpdateActivity.class);
        final UpdateActivity update = TestSupport.start(UpdateActivity.class, request);
        assertEquals(old, text(update, R.id.text));
        type(update, R.id.text, value);
        update.findViewById(R.id.titlebar_right_btn).performClick();
        if (!ok)
            return update;
        waitUntil(finished(update));
        assertTrue(ShadowToast.showedToast("修改成功！"));
        back(account, request, update);
        return update;
    }

    /** Robolectric's MediaStore shadow gives 100x100 whatever the picture; this decodes it as the platform does. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
            // decodeStream returns null for an unreadable picture, which reaches the caller as a
            // null bitmap.
            InputStream in = cr.openInputStream(uri);
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            return b;
        }
    }

    /**
     * Writes a solid blue JPEG at quality 90; parent directories are created first so a fresh
     * cache directory works.
     */
    private static void writeImage(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** The app's process ends: the login held in memory is gone, the preferences stay. */
    private static void forget() throws Exception {
        // Both fields are static, so f.set(null, null) clears them on the class; reflection is
        // needed because they are not public.
        for (String name : new String[]{"mToken", "mUsername"}) {
            Field f = LoginActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** A panel of the personal centre clicked once it shows. */
    private static void panel(final MainActivity main, final int id) throws Exception {
        // The panel may be hidden until user info arrives, so visibility is awaited before the
        // click.
        waitUntil(() -> self(main).findViewById(id).getVisibility() == View.VISIBLE);
        self(main).findViewById(id).performClick();
    }

    /** The account screen, opened from the personal centre's 账户管理 panel. */
    private static AccountDetailActivity account(MainActivity main) throws Exception {
        panel(main, R.id.account_panel);
        final AccountDetailActivity account = TestSupport.next(main, AccountDetailActivity.class);
        // The account text fills in only once the account info has loaded.
        waitUntil(() -> !text(account, R.id.account).isEmpty());
        return account;
    }

    /**
     * Pops the next started Intent and asserts its component is cls, with the class name as the
     * message when none was started.
     */
    private static Intent started(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The child's result handed back to the screen that started it. */
    private static void back(Activity parent, Intent request, Activity child) throws Exception {
        // The child's result code and Intent reach the parent under the original request, as if
        // the child had returned.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        TestSupport.settle();
    }

    /** The app from the splash, on tab 3 (我的). */
    private static MainActivity selfTab() throws Exception {
        return TestSupport.launch(3);
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; null when none
     * matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }

    private static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        // Fails with the sought text as the message rather than a NullPointerException on the
        // click.
        assertNotNull(text, v);
        v.performClick();
    }

    private static Callable<Boolean> finished(final Activity a) {
        // Returned as a Callable so waitUntil can evaluate it again on each poll.
        return () -> a.isFinishing();
    }

    private static View self(MainActivity main) {
        return main.findViewById(R.id.tab_self);
    }

    private static void waitText(final View a, final int id, final String expected) throws Exception {
        // Compares the expected value first, so a null text never throws.
        waitUntil(() -> expected.equals(text(a, id)));
    }
}

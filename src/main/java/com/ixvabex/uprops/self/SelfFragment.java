/*
 * Builds the personal-center screen. It draws the profile cached in preferences at once, then,
 * when logged in, fetches fresh user info, renders it and overwrites the cache. A UserEvent posted
 * on EventBus repeats that refresh and updates the login notice. Panels open other activities,
 * most of them only from inside a LoginActivity.ensureLogin callback. The injected click handlers
 * and every view update work on mFragment, so inflation must come first.
 */
package com.ixvabex.uprops.self;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseFragment;
import com.ixvabex.uprops.MainActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.User;
import com.ixvabex.uprops.cart.OrderListActivity;
import com.ixvabex.uprops.user.AuthActivity;
import com.ixvabex.uprops.user.LoginActivity;
import com.ixvabex.uprops.user.LogonActivity;
import com.ixvabex.uprops.user.UserEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.x;

public class SelfFragment extends BaseFragment<MainActivity> {
	/**
	 * Runs for each UserEvent posted while this fragment is registered. It shows the notice when
	 * logged out and reloads the profile when logged in.
	 */
	@Subscribe
	public void onEventMainThread(UserEvent event){
		Sketch.set_visible(mFragment, R.id.login_notice, !LoginActivity.hasLogin(mActivity));
		if ( LoginActivity.hasLogin(mActivity) ){
			LoadIndicator.showLoading(mFragment);
			loadData();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		mFragment = inflater.inflate(R.layout.fragment_self, container, false);
		setTitle("个人中心", false);
		// Binds the @Event click methods below to views inside mFragment, so it must follow
		// inflation.
		x.view().inject(this, mFragment);

		// Registered only after inflation, because the handler touches mFragment; unregistered in
		// onDestroyView.
		EventBus.getDefault().register(this);
		
		initLoginNotice();
		
		//not login ---> show nothing
		//login ---> load from server
		try{
			//读出缓存
			String selfInfo = Utility.readPreference(mActivity, new String[]{"selfInfo"})[0];
			// A missing, empty or non-JSON cache value throws here, and the catch falls through to
			// the loading indicator when logged in.
			JSONObject result = new JSONObject(selfInfo);
			// Draws the cached copy so the screen is not blank while the server request runs.
			showData(result);				
		}catch(Exception ex){
			ex.printStackTrace();
			
			if ( LoginActivity.hasLogin(mActivity) )
				LoadIndicator.showLoading(mFragment);
		}

		// Reached after both the cached and the failed-cache paths, so a logged-in user always
		// triggers a server load.
		if ( LoginActivity.hasLogin(mActivity) ){
			LoadIndicator.showLoading(mFragment);
			loadData();
		}
		
		return mFragment;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Balances the register in onCreateView so events stop reaching a destroyed view.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Re-checks login because the event handler and onCreateView can both call this. On success it
	 * renders the response and stores its full JSON string under "selfInfo", which is the value
	 * onCreateView parses next time.
	 */
	private void loadData(){
		if ( LoginActivity.hasLogin(mActivity) ){
			User.userInfo(mActivity, new JsonInvoke.OnResultListener(){
				@Override
				public void onOK(JSONObject result, Object tag) {
					//显示最新
					showData(result);
					
					//缓存最新数据
					Utility.savePreference(mActivity, new String[]{"selfInfo"}, new String[]{result.toString()});
					
					LoadIndicator.hideLoading(mFragment);
				}

				@Override
				public void onNG(int errCode, String reason) {
					// An invalid token logs the user out locally and shows the login notice
					// instead of a toast. The loading indicator is hidden on every outcome.
					if ( errCode == JsonInvoke.ENO_InvalidToken ){
						//token过期，自动退出
						LoginActivity.clean(mActivity);
						Sketch.set_visible(mFragment, R.id.login_notice, true);
						LoadIndicator.hideLoading(mFragment);
					}
					else{
						ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
						LoadIndicator.hideLoading(mFragment);
					}
				}
			});
		}
	}
	
	/**
	 * Expects {"data":{img, nickname, level, type}}. A missing key throws and is only printed, so
	 * views set before the failure keep their new values and later ones stay unchanged.
	 */
	private void showData(JSONObject result){
		try{
			JSONObject data = result.getJSONObject("data");
			Sketch.set_civ(mFragment, R.id.avatar, data, "img");
			Sketch.set_tv(mFragment, R.id.name, data, "nickname");

			//level=0 ---> "普通会员"
			int level = data.getInt("level");
			// Level 0 gets the ordinary-member labels. Any other level is shown as "V" plus the
			// value, e.g. level 3 gives "V3".
			if ( level == 0 ){
				Sketch.set_tv(mFragment, R.id.grade, "普通会员");
				Sketch.set_tv(mFragment, R.id.upgrade, "成为会员");
			}
			else{
				Sketch.set_tv(mFragment, R.id.grade, "V"+data.getString("level"));
				Sketch.set_tv(mFragment, R.id.upgrade, "升级会员");
			}
			
			// The realname panel is hidden on every render. The next call shows the subaccount and
			// asset panels together only when type equals "00", and hides both otherwise.
			Sketch.set_visible(mFragment, R.id.realname_panel, false);
			
			//子账号列表 --> 主账户
			Sketch.set_visible(mFragment, data.getString("type").equals("00"), R.id.subaccount_panel, R.id.asset_panel);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Event(value={R.id.upgrade})
	private void doUpgrade(View v){
		Actions.startActivity(mActivity, UpgradeActivity.class);
	}
	
	@Event(value={R.id.account_panel})
	private void onAccount(View v){
		// The account screen opens only from the ensureLogin callback, unlike onRealname and
		// doUpgrade, which start their activities directly.
		LoginActivity.ensureLogin(mActivity, new LoginActivity.OnLoginListener(){
			@Override
			public void onLogin(String token) {
				Actions.startActivity(mActivity, AccountDetailActivity.class);
			}
		});
	}
	
	@Event(value={R.id.order_panel})
	private void onOrder(View v){
		LoginActivity.ensureLogin(mActivity, new LoginActivity.OnLoginListener(){
			@Override
			public void onLogin(String token) {
				Actions.startActivity(mActivity, OrderListActivity.class);
			}
		});
	}
	
	@Event(value={R.id.asset_panel})
	private void onAsset(View v){
		LoginActivity.ensureLogin(mActivity, new LoginActivity.OnLoginListener(){
			@Override
			public void onLogin(String token) {
				Actions.startActivity(mActivity, WalletActivity.class);
			}
		});
	}
	
	@Event(value={R.id.realname_panel})
	private void onRealname(View v){
		Actions.startActivity(mActivity, AuthActivity.class);
	}
	
	@Event(value={R.id.subaccount_panel})
	private void onSubAccount(View v){
		LoginActivity.ensureLogin(mActivity, new LoginActivity.OnLoginListener(){
			@Override
			public void onLogin(String token) {
				Actions.startActivity(mActivity, SubAccountActivity.class);
			}
		});
	}
	
	/**
	 * Sets the notice's initial visibility and wires its two buttons, login and registration, each
	 * to its own activity.
	 */
	private void initLoginNotice(){
		Sketch.set_visible(mFragment, R.id.login_notice, !LoginActivity.hasLogin(mActivity));
		Sketch.set_click(mFragment, R.id.login, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Actions.startActivity(mActivity, LoginActivity.class);
			}
		});
		Sketch.set_click(mFragment, R.id.logon, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Actions.startActivity(mActivity, LogonActivity.class);
			}
		});
	}
}

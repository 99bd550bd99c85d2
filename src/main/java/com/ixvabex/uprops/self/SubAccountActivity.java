/*
 * Lists the logged-in user's sub-accounts and lets the user add them from the title's right button
 * and delete them per row. The list shows mAccounts, which loadData refills from User.subAccounts.
 * Add and delete both end by calling autoRefresh on the pull-to-refresh layout, whose listener set
 * in initListView runs loadData. A loading indicator is shown in onCreate and hidden when loadData
 * finishes, whether it succeeds or fails.
 */
package com.ixvabex.uprops.self;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.dylan.uiparts.pullable.PullableListView;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.User;
import com.ixvabex.uprops.user.LoginActivity;
import com.ixvabex.uprops.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class SubAccountActivity extends BaseActivity {
	@ViewInject(R.id.refreshView)
	private PullToRefreshLayout mRefreshView = null;
	@ViewInject(R.id.listView)
	private PullableListView mListView = null;
	
	private BaseAdapter mAdapter = null;
	/**
	 * Holds only the account names. The adapter reads it directly, so every change must be
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<String> mAccounts = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_self_subaccount);
		x.view().inject(this);

		// Any exception during setup closes the activity rather than leaving a half-built screen.
		try{
			setTitle("我的子账户", true, "新建");
			
			LoadIndicator.showLoading(this);
			
			initListView();
			
			loadData();
		}catch(Exception ex){
			ex.printStackTrace();
			finish();
		}
	}

	@Override
	public void doRight(View v) {
		// The setup callback fills the suffix hint with "@" plus the logged-in username, which is
		// the suffix addSubAccount appends.
		Utils.createDialog(this, R.layout.dialog_add_subaccount, new Utils.OnSettingDialogListener() {
			@Override
			public void onSettingDialog(View v) {
				//hint for suffix
				Sketch.set_tv(v, R.id.suffix, "@" + LoginActivity.getUsername(SubAccountActivity.this));
			}
		}, new int[]{
			R.id.ok, 
			R.id.cancel,
		}, new Utils.OnDialogItemClickedListener(){
			@Override
			public void onClick(Dialog dialog, View contentView, View clickedView) {
				// A blank name shows a toast and returns before dismiss, so the dialog stays open.
				// A blank password is replaced by a default string resource. Cancel only
				// dismisses.
				if ( clickedView.getId() == R.id.ok ){
					String username = Sketch.get_tv(contentView, R.id.name);
					String password  = Sketch.get_tv(contentView, R.id.pwd);
					if ( StrUtil.isBlank(username) ){
						ToastEx.makeText(SubAccountActivity.this, "请输入子帐号名称！", Toast.LENGTH_SHORT).show();
						return;
					}
					if ( StrUtil.isBlank(password) )
						password = getResources().getString(R.string.self_subaccount_new_pwd1);
					
					addSubAccount(username, password);
				}
				dialog.dismiss();
			}
		}).show();
	}
	
	private void addSubAccount(String username, String password){
		final Dialog waiting = Utility.showWait(SubAccountActivity.this);
		
		// The server receives the full name, e.g. typing "shop" while logged in as "main" sends
		// "shop@main".
		User.addSubAccount(username + "@" + LoginActivity.getUsername(this), password, this, new JsonInvoke.OnResultListener(){
			@Override
			public void onOK(JSONObject result, Object tag) {
				ToastEx.makeText(SubAccountActivity.this, "恭喜，添加子帐号成功！", Toast.LENGTH_SHORT).show();
				
				// Reloads the list from the server instead of inserting locally. The wait dialog
				// is dismissed on both outcomes.
				mRefreshView.autoRefresh();
				
				waiting.dismiss();
			}

			@Override
			public void onNG(int errCode, String reason) {
				ToastEx.makeText(SubAccountActivity.this, reason, Toast.LENGTH_SHORT).show();
				
				waiting.dismiss();
			}
			
		});
	}
	
	private void initListView(){
		mAdapter = new BaseAdapter(){
			private LayoutInflater mInflater = LayoutInflater.from(SubAccountActivity.this);

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The delete listener is attached only when a row is first inflated, and recycled
				// rows keep it. It therefore reads the username from the delete view's tag, which
				// is rewritten on every bind.
				if ( convertView == null ){
					convertView = mInflater.inflate(R.layout.listitem_subaccount_item, null);
					
					Sketch.set_click(convertView, R.id.delete, new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							String username = (String)v.getTag();
							
							delAccount(username);
						}
					});
				}
				
				// Binds the name and stores the same value as the delete button's tag for the
				// shared listener.
				String username = mAccounts.get(position);
				Sketch.set_tv(convertView, R.id.name, username);
				//删除
				Sketch.set_tag(convertView, R.id.delete, username);
				
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return mAccounts.get(position);
			}
			
			@Override
			public int getCount() {
				return mAccounts.size();
			}
		};
		mListView.setAdapter(mAdapter);
		
		mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				loadData();
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			}
		});
		// Only pull-to-refresh is used, so onLoadMore is left empty.
		mRefreshView.setAllowLoadmore(false);
	}
	
	/**
	 * Asks for confirmation before deleting. username is final so the nested listeners can capture
	 * it.
	 */
	private void delAccount(final String username){
		Utils.createDialog(this, R.layout.dialog_common_confirm, new Utils.OnSettingDialogListener(){
			@Override
			public void onSettingDialog(View contentView) {
				Sketch.set_tv(contentView, R.id.title, "删除子账户");
				Sketch.set_tv(contentView, R.id.content, "你正在删除子账户：\n" + username);
			}
			
		}, new int[]{ R.id.cancel, R.id.ok }, new Utils.OnDialogItemClickedListener(){
			@Override
			public void onClick(Dialog dialog, View contentView, View clickedView) {
				// Only OK sends the delete. Both buttons dismiss the confirmation, while the wait
				// dialog is dismissed separately in the result callbacks.
				if ( clickedView.getId() == R.id.ok ){
					final Dialog waiting = Utility.showWait(SubAccountActivity.this);
					// The name is sent exactly as listed, including its "@" suffix.
					User.delSubAccount(username, SubAccountActivity.this, new JsonInvoke.OnResultListener(){
						@Override
						public void onOK(JSONObject result, Object tag) {
							ToastEx.makeText(SubAccountActivity.this, "删除子帐号成功！", Toast.LENGTH_SHORT).show();
							
							mRefreshView.autoRefresh();
							
							waiting.dismiss();
						}

						@Override
						public void onNG(int errCode, String reason) {
							ToastEx.makeText(SubAccountActivity.this, reason, Toast.LENGTH_SHORT).show();
							
							waiting.dismiss();
						}
						
					});
				}
				
				dialog.dismiss();
			}
		}).show();
		
	}
	
	/**
	 * On success the list is cleared and refilled, skipping null entries. For example, data
	 * [{"name":"a@m"}, null] yields ["a@m"]. A parse error leaves whatever was added before it.
	 * Both outcomes stop the refresh animations and hide the indicator. Failure empties the list
	 * so stale names are not shown.
	 */
	private void loadData(){
		User.subAccounts(this, new JsonInvoke.OnResultListener(){
			@Override
			public void onOK(JSONObject result, Object tag) {
				try{
					mAccounts.clear();
					JSONArray data = result.getJSONArray("data");
					for ( int i=0; i<data.length(); i++ ){
						if ( !data.isNull(i) )
							mAccounts.add(data.getJSONObject(i).getString("name"));
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				mAdapter.notifyDataSetChanged();
				
				mRefreshView.loadmoreFinish();
				mRefreshView.refreshFinish();				
				
				LoadIndicator.hideLoading(SubAccountActivity.this);
			}
			
			@Override
			public void onNG(int errCode, String reason) {
				ToastEx.makeText(SubAccountActivity.this, reason, Toast.LENGTH_SHORT).show();
				
				mRefreshView.loadmoreFinish();
				mRefreshView.refreshFinish();
				
				mAccounts.clear();
				mAdapter.notifyDataSetChanged();

				LoadIndicator.hideLoading(SubAccountActivity.this);
			}
		});
	}
}

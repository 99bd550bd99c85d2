/*
 * A bottom sheet dialog for picking an area one level at a time, where each level is a column of
 * items fetched from the server. Picking an item in the list stores it as that column's choice and
 * requests the children of its code. A successful reply replaces any deeper columns with the new
 * one, while a failed reply after a pick is taken as the end of the hierarchy. The tab bar shows
 * one radio button per column, labelled with its choice, and checking a tab only switches which
 * stored column the list shows. mAreaColumns and mCurrentColumn are the shared state that the
 * adapter, the tabs and the loader all read.
 */
package com.ixvabex.uprops.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Order;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AreaChoiceDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {

    private OnAreaChoicedListener mListener = null;
    private AreaItem mChoicedArea = null;
    private Context mContext = null;
    private View mContentView = null;
    private LayoutInflater mInflater = null;
    /**
     * Shared by every tab button, with 5dp side margins added in onCreate.
     */
    private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    private ArrayList<AreaColumn> mAreaColumns = new ArrayList<>();
    /**
     * Index into mAreaColumns of the column the list shows, or -1 until the first column loads.
     */
    private int mCurrentColumn = -1;

    public interface OnAreaChoicedListener {
        void onChoiced(String areaCode, String areaName);
    }

    @ViewInject(R.id.tabbar)
    private RadioGroup mRadioGroup = null;

    @ViewInject(R.id.progressBar)
    private ProgressBar mWaiting = null;

    private BaseAdapter mAdapter = null;

    public AreaChoiceDialog(Context context) {
        super(context, R.style.BottomDialog);
        mContext = context;
    }

    /**
     * Returns the dialog so the call can be chained after the constructor.
     */
    public Dialog setListener(OnAreaChoicedListener l) {
        mListener = l;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化对话框
        mInflater = LayoutInflater.from(mContext);
        mContentView = mInflater.inflate(R.layout.dialog_choice_area, null);
        // Injection must run before initListView and loadData, which use mRadioGroup, mWaiting and
        // the close handler it binds.
        x.view().inject(this, mContentView); // 导入注解
        setTitle(null);
        setContentView(mContentView);
        setCancelable(true);
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // A y equal to the screen height pushes the window to the bottom, and the height is three
        // fifths of the screen, e.g. 1920 px gives 1152 px.
        wl.y = Utility.getScreenHeight(mContext);
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = Utility.getScreenHeight(mContext)* 3/5;
        window.setWindowAnimations(R.style.DialogBottomAnimate);
        onWindowAttributesChanged(wl);

        mLayoutParams.leftMargin = mLayoutParams.rightMargin = Utility.dip2px(mContext, 5);
        // The adapter must exist before loadData, because its reply calls
        // mAdapter.notifyDataSetChanged.
        initListView();
        loadData();
    }

    private void updateTabbar() {
        // Rebuilds every tab from scratch, so the bar always has one button per column in
        // mAreaColumns.
        mRadioGroup.removeAllViews();
        for(int i=0; i < mAreaColumns.size(); i++) {
            AreaColumn column = mAreaColumns.get(i);
            RadioButton radio = (RadioButton) mInflater.inflate(R.layout.radioitem_area_choice, null);
            // A column with nothing chosen yet shows a prompt instead of a name.
            if(column.choiced == null)
                radio.setText("请选择");
            else
                radio.setText(column.choiced.name);
            radio.setPadding(10,0,10,0);
            mRadioGroup.addView(radio);
            radio.setLayoutParams(mLayoutParams);
            radio.setChecked(true);
            if(i==mCurrentColumn) radio.setChecked(true);
            radio.setTag(column);
            // The listener is attached after setChecked, so checking buttons while building does
            // not fire onCheckedChanged.
            radio.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecked events are ignored, and nothing is reloaded: only the list switches to the
        // tab's stored column.
        if(isChecked) {
            AreaColumn column = (AreaColumn) buttonView.getTag();
            mCurrentColumn = column.index;
            mAdapter.notifyDataSetChanged();
        }
    }

    private void loadData() {
        mWaiting.setVisibility(View.VISIBLE);
        // With no column yet the root code "0" is requested, otherwise the children of the current
        // column's choice.
        Order.areaList(mCurrentColumn<0 ? "0" : mAreaColumns.get(mCurrentColumn).choiced.code, mCurrentColumn, mContext, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                // The tag, plus one, is the index of the new column, e.g. tag 0 gives column 1.
                int col = (int)tag + 1;
                try {
                    JSONArray list = result.getJSONArray("data");
                    int iLen = list.length();
                    AreaColumn column = new AreaColumn();
                    for(int i=0; i < iLen; i++) {
                        JSONObject item = list.getJSONObject(i);
                        AreaItem area = new AreaItem();
                        area.name = item.getString("name");
                        area.code = item.getString("code");
                        column.items.add(area);
                    }
                    column.index = col;
                    while ( mAreaColumns.size() > col) mAreaColumns.remove(col);
                    mAreaColumns.add(column);
                    mCurrentColumn = col;
                } catch (Exception e) {
                }
                // If parsing throws, the columns stay as they were, but the list, spinner and tabs
                // are still refreshed.
                mAdapter.notifyDataSetChanged();
                mWaiting.setVisibility(View.GONE);
                updateTabbar();
            }

            @Override
            public void onNG(int errCode, String reason) {
                // After a choice, a failure is taken as the end of the hierarchy. The code is the
                // last chosen item's, and the name joins the choices of the columns up to the
                // current one without a separator.
                if(mChoicedArea != null) {
                    String name = "";
                    for (int i = 0; i <= mCurrentColumn; i++) {
                        AreaColumn column = mAreaColumns.get(i);
                        name += column.choiced.name;
                    }
                    if(mListener != null)
                        mListener.onChoiced(mChoicedArea.code, name);
                    dismiss();
                } else {
                    // A failure before any pick, such as on the root request, only shows the
                    // reason and leaves the dialog open.
                    ToastEx.makeText(mContext, reason, Toast.LENGTH_SHORT).show();
                    mWaiting.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initListView() {
        ListView lv = (ListView)mContentView.findViewById(R.id.listView);
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Returns zero while mCurrentColumn is -1, so the list is empty until the first
                // column loads.
                return mCurrentColumn < 0 ? 0 : mAreaColumns.get(mCurrentColumn).items.size();
            }

            @Override
            public Object getItem(int i) {
                return mAreaColumns.get(mCurrentColumn).items.get(i);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if(view == null) {
                    view = mInflater.inflate(R.layout.listitem_area_choice, null);
                }
                AreaItem item = mAreaColumns.get(mCurrentColumn).items.get(i);
                Sketch.set_tv(view, R.id.name, item.name);
                // The check mark is shown for the item that is the same object as the column's
                // choice.
                Sketch.set_visible(view, R.id.checked, mAreaColumns.get(mCurrentColumn).choiced==item);
                return view;
            }
        };
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The choice is kept in mChoicedArea so a failed child request can report it as
                // the final area.
                mChoicedArea = (AreaItem) adapterView.getAdapter().getItem(i);
                mAreaColumns.get(mCurrentColumn).choiced = mChoicedArea;
                mAdapter.notifyDataSetChanged();
                // Requests the next level from this choice's code, and the reply either adds a
                // column or ends the dialog.
                loadData();
            }
        });
    }

    @Event(R.id.close)
    private void onClose(View v) {
        dismiss();
    }

    /**
     * index equals the column's position in mAreaColumns, and choiced stays null until an item in
     * it is picked.
     */
    class AreaColumn {
        ArrayList<AreaItem> items = new ArrayList<>();
        AreaItem choiced = null;
        int index = -1;
    }

    class AreaItem {
        String name;
        String code;
    }
}

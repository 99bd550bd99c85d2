/*
 * Collects the details for renting the cart items passed in through the intent, and submits them
 * as an order. onCreate loads the list and computes prices, then fills the form from saved
 * preferences and draws item thumbnails. The picker dialogs change the shared wedding date and
 * delivery time, which doPay later formats. doPay requires login before it sends the request. A
 * success opens OrderPayActivity and saves the contact fields. A list of out-of-stock items goes
 * to deleteDisabledItem, which prunes the list after confirmation and redraws it through showProps
 * and updateTotal.
 */
package com.ixvabex.uprops.cart;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.DateUtil;
import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.imageview.NetImageView;
import com.dylan.uiparts.views.ToastEx;
import com.dylan.uiparts.wheelview.DatePicker;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Order;
import com.ixvabex.uprops.user.LoginActivity;
import com.ixvabex.uprops.utils.Utils;
import com.ixvabex.uprops.view.AreaChoiceDialog;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class OrderBookActivity extends BaseActivity {
    /**
     * Cart items from the "items" extra. updateTotal, showProps, doPay and doGoods read them, and
     * deleteDisabledItem replaces the list with a filtered copy.
     */
    private ArrayList<CartItem> mItems = null;
    /**
     * Wedding date shown in R.id.date. It defaults to three days ahead and only doDate's OK
     * handler replaces it.
     */
    private Calendar mDate = Calendar.getInstance();
    /**
     * Delivery time shared by the self-pickup and home-delivery labels, which always show the same
     * value. It defaults to two days ahead at hour 15.
     */
    private Calendar mDeliveryTime = Calendar.getInstance();
    /**
     * Stays null until it is read from preferences or chosen in the area dialog. doPay refuses to
     * submit while it is null.
     */
    private String mAreaCode = null;
    private String mAreaName = null;
    /**
     * Created on the first doArea call and reused afterwards, so the dialog and its listener are
     * built once.
     */
    private Dialog mAreaChoiceDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_book);
        setTitle("填写订单", true);

        x.view().inject(this);

        try {
            // A missing extras bundle throws here. A null list throws inside updateTotal's loop.
            // Either way the catch finishes the activity before any other method iterates mItems.
            mItems = getIntent().getExtras().getParcelableArrayList("items");
            updateTotal();
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
            return;
        }

        mDate.add(Calendar.DATE, 3);//准备婚期设置为当前的3天之后
        mDeliveryTime.add(Calendar.DATE, 2);
        // Only the hour is set, so minutes and seconds keep the values from the current moment.
        mDeliveryTime.set(Calendar.HOUR_OF_DAY, 15);//默认点设置为下午3点
        Sketch.set_tv(this, R.id.date, Utils.formatDateWeek(mDate));
        String timeStr = Utils.formatDateHour(mDeliveryTime);
        Sketch.set_tv(this, R.id.self_time, timeStr);
        Sketch.set_tv(this, R.id.home_time, timeStr);

        // Focus goes to the name field so that editing starts there.
        findViewById(R.id.name).requestFocus();

        // Keys are read in the same order in which doPay saves them, so indices 0 to 5 map to
        // name, area code, area name, address, phone and people.
        String[] prefData = Utility.readPreference(this, new String[]{"name", "areaCode", "areaName", "addr", "tel", "people"});
        Sketch.set_tv(this, R.id.name, prefData[0]);
        mAreaCode = prefData[1];
        mAreaName = prefData[2];
        Sketch.set_tv(this, R.id.area, mAreaName);
        Sketch.set_tv(this, R.id.addr, prefData[3]);
        Sketch.set_tv(this, R.id.tel, prefData[4]);
        Sketch.set_tv(this, R.id.people, prefData[5]);

        showProps();
    }

    //更新总价格
    private void updateTotal() {
        // Sums rent and deposit over all items. Example: one item with amount 2 and rent 30 gives
        // rent 60, and deposit 60 times depositMultiple.
        double rent = 0;
        double deposit = 0;
        for (CartItem item : mItems) {
            rent += item.amount * item.rent;
            deposit += item.amount * item.rent * LoginActivity.depositMultiple();
        }

        //折扣
        rent *= LoginActivity.getDiscount(this);
        if (LoginActivity.getLevel(this) > 0) deposit = 0;//会员不用交押金
        // The total is formatted to two decimals, as are the two parts shown beside it.
        double total = rent + deposit;
        Sketch.set_tv(this, R.id.rent, String.format("%.2f元", rent));
        Sketch.set_tv(this, R.id.deposit, String.format("%.2f元", deposit));
        Sketch.set_tv(this, R.id.total, String.format("%.2f元", total));
    }

    private void showProps() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.items);

        // Each thumbnail is a square one fifth of the screen width, with 5dp margins on each side.
        int size = Utility.screenWidth(this) / 5;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.leftMargin = lp.rightMargin = Utility.dip2px(this, 5);
        // Clearing first lets deleteDisabledItem call this again without duplicating thumbnails.
        ll.removeAllViews();
        for (CartItem item : mItems) {
            NetImageView niv = new NetImageView(this);
            // The local placeholder shows until the network image replaces it.
            niv.setImageResource(R.drawable.default_cart);
            niv.setImage(item.image);
            niv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ll.addView(niv);
            // All thumbnails share the same LayoutParams object.
            niv.setLayoutParams(lp);
        }
    }

    /**
     * Opens a bottom dialog for choosing the wedding date, starting from mDate.
     */
    public void doDate(View v) {
        final DatePicker picker = new DatePicker(this, mDate);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_date_picker, null);
        LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.picker);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        picker.getView().setLayoutParams(lp);
        ll.addView(picker.getView());

        final Dialog dialog = new Dialog(this, R.style.BottomDialog);
        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        contentView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker text is parsed at day precision.
                Calendar date = Utils.parseDate("yyyy-MM-dd", picker.getTime());
                // Compared by day: today is a valid wedding date.
                if (date.before(Utils.parseDate("yyyy-MM-dd", DateUtil.formatDateShort(Calendar.getInstance().getTime())))) {
                    ToastEx.makeText(OrderBookActivity.this, "婚期不能早于今天！", Toast.LENGTH_SHORT).show();
                } else {
                    // A rejected date leaves the dialog open, so only an accepted date changes
                    // mDate and dismisses it.
                    mDate = date;
                    // Example: if the wedding moves to the 20th while delivery is still on the
                    // 18th, delivery becomes the 21st.
                    if (mDeliveryTime.before(mDate)) {//当送货时间早于婚期，则设置送货时间为婚期的后1天
                        // Cloning keeps the add below from moving mDate itself.
                        mDeliveryTime = (Calendar) mDate.clone();
                        mDeliveryTime.add(Calendar.DATE, 1);
                        String timeStr = Utils.formatDateHour(mDeliveryTime);
                        Sketch.set_tv(OrderBookActivity.this, R.id.self_time, timeStr);
                        Sketch.set_tv(OrderBookActivity.this, R.id.home_time, timeStr);
                    }
                    Sketch.set_tv(OrderBookActivity.this, R.id.date, Utils.formatDateWeek(mDate));
                    dialog.dismiss();

                }
            }
        });
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The window is set to full width, offset by the screen height, with the bottom animation
        // style. The attributes are applied before show().
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = Utility.getScreenHeight(this);
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setWindowAnimations(R.style.DialogBottomAnimate);
        dialog.onWindowAttributesChanged(wl);
        dialog.show();
    }

    /**
     * Only panel visibility changes here. doPay takes the delivery mode from the
     * R.id.delivery_home check state, not from these panels.
     */
    public void doSelf(View v) {
        Sketch.set_visible(this, R.id.self_panel, true);
        Sketch.set_visible(this, R.id.home_panel, false);
    }

    public void doHome(View v) {
        Sketch.set_visible(this, R.id.self_panel, false);
        Sketch.set_visible(this, R.id.home_panel, true);
    }

    /**
     * Same bottom dialog as doDate, but it starts from mDeliveryTime and parses minutes as well.
     */
    public void doTime(View v) {
        final DatePicker picker = new DatePicker(this, mDeliveryTime, true, false);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_date_picker, null);
        LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.picker);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        picker.getView().setLayoutParams(lp);
        ll.addView(picker.getView());

        final Dialog dialog = new Dialog(this, R.style.BottomDialog);
        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        contentView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar date = Utils.parseDate("yyyy-MM-dd HH:mm", picker.getTime());
                // This checks against the current moment including the time of day, unlike doDate,
                // which compares whole days.
                if (date.before(Calendar.getInstance())) {
                    ToastEx.makeText(OrderBookActivity.this, "送货时间不能早于今天！", Toast.LENGTH_SHORT).show();
                } else {
                    mDeliveryTime = date;
                    // Both time labels are updated together so that they stay equal to
                    // mDeliveryTime.
                    String timeStr = Utils.formatDateHour(mDeliveryTime);
                    Sketch.set_tv(OrderBookActivity.this, R.id.self_time, timeStr);
                    Sketch.set_tv(OrderBookActivity.this, R.id.home_time, timeStr);
                    dialog.dismiss();
                }
            }
        });
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = Utility.getScreenHeight(this);
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setWindowAnimations(R.style.DialogBottomAnimate);
        dialog.onWindowAttributesChanged(wl);
        dialog.show();
    }

    /**
     * The choice listener updates the area code, the name and the label together, so doPay sees a
     * consistent pair.
     */
    public void doArea(View v) {
        if (mAreaChoiceDialog == null) {
            mAreaChoiceDialog = new AreaChoiceDialog(this).setListener(new AreaChoiceDialog.OnAreaChoicedListener() {
                @Override
                public void onChoiced(String code, String name) {
                    mAreaCode = code;
                    mAreaName = name;
                    Sketch.set_tv(OrderBookActivity.this, R.id.area, name);
                }
            });
        }
        mAreaChoiceDialog.show();
    }

    public void doConsult(View v) {
        Actions.call(this, "4000000000");
    }

    /**
     * Validates the form and builds the request payload before login. The captured values are
     * final, so the login callback sends exactly what was checked.
     */
    public void doPay(View v) {
        final String name = Sketch.get_tv(this, R.id.name).trim();
        final String addr = Sketch.get_tv(this, R.id.addr).trim();
        final String people = Sketch.get_tv(this, R.id.people).trim();
        final String tel = Sketch.get_tv(this, R.id.tel).trim();
        // Blank text fields or a missing area code stop the submission with a toast, and nothing
        // is sent.
        if (StrUtil.hasBlank(name, addr, people, tel) || mDate == null || mAreaCode == null) {
            ToastEx.makeText(this, "请填写订单信息！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Wedding date is sent as a short date string. Delivery time is sent with seconds.
        final String date = DateUtil.formatDateShort(mDate.getTime());
        final String time = DateUtil.formatDate(mDeliveryTime.getTime(), "yyyy-MM-dd HH:mm:ss");
        // A checked home-delivery box sends "SH", otherwise "ZT".
        final String mode = Sketch.get_cb(this, R.id.delivery_home) ? "SH" : "ZT";
        // One JSON object is built per cart item, each tagged with type "r".
        final JSONArray items = new JSONArray();
        try {
            for (CartItem item : mItems) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("sid", item.sid);//商品ID
                itemJson.put("amount", item.amount);//租赁数量
                itemJson.put("aid", item.specId);//商品规格
                itemJson.put("type", "r");//订单项目类型：r--租赁
                itemJson.put("itemType", item.itemType);
                items.put(itemJson);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The request runs only from the login callback, with the token not used here.
        LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
            @Override
            public void onLogin(String token) {
                // The wait dialog is dismissed on both the OK and NG paths.
                final Dialog waiting = Utility.showWait(OrderBookActivity.this);
                Order.addOrder(items, name, date, mode, time, mAreaCode, mAreaName, addr,
                        tel, tel, people, OrderBookActivity.this, new JsonInvoke.OnResultListener() {
                            @Override
                            public void onOK(JSONObject jsonObject, Object tag) {
                                try {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    // The "disableItems" key is optional. When it is absent or
                                    // empty, the order is treated as created and "orderNo" must be
                                    // present.
                                    JSONArray disabledItems = data.has("disableItems") ? data.getJSONArray("disableItems") : null;
                                    if (disabledItems != null && disabledItems.length() > 0) {
                                        deleteDisabledItem(disabledItems);
                                    } else {
                                        String orderNo = data.getString("orderNo");
                                        Actions.startActivity(OrderBookActivity.this, OrderPayActivity.class, "orderNo", orderNo);
                                        // Contact fields are saved only after a successful order,
                                        // under the same keys onCreate reads.
                                        Utility.savePreference(OrderBookActivity.this, new String[]{"name", "areaCode", "areaName", "addr", "tel", "people"},
                                                                        new String[]{name, mAreaCode, mAreaName, addr, tel, people});
                                        ToastEx.makeText(OrderBookActivity.this, "创建订单成功！", Toast.LENGTH_SHORT).show();
                                        // RESULT_OK tells the caller the order was created.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                } catch (Exception ex) {
                                    // A malformed response shows a generic toast and keeps the
                                    // form open.
                                    ex.printStackTrace();
                                    ToastEx.makeText(OrderBookActivity.this, "订单未知错误！", Toast.LENGTH_SHORT).show();
                                }
                                waiting.dismiss();
                            }

                            @Override
                            public void onNG(int errCode, String reason) {
                                ToastEx.makeText(OrderBookActivity.this, reason, Toast.LENGTH_SHORT).show();
                                waiting.dismiss();
                            }
                        });
            }
        });

    }

    //清除缺货的道具
    private void deleteDisabledItem(JSONArray disabledItems) throws JSONException {
        // The work is done on a copy, so cancelling the dialog leaves mItems untouched.
        final ArrayList<CartItem> items = new ArrayList<>(mItems);
        StringBuilder sb = new StringBuilder();
        // For each disabled sid, the first item with that sid is removed and its name is listed.
        // Example: items A, B, C with disabled B leave A, C and list B's name.
        for (int i = 0; i < disabledItems.length(); ++i) {
            String sid = disabledItems.getJSONObject(i).getString("sid");
            for (int j = 0; j < items.size(); ++j) {
                CartItem item = items.get(j);
                if (item.sid.equals(sid)) {
                    items.remove(j);
                    sb.append(item.name);
                    sb.append("\n");
                    break;
                }
            }
        }
        // When every item is out of stock, the only action is cancel, which closes the activity.
        if (items.size() < 1) {
            Utils.createDialog(this, R.layout.dialog_no_props, null,
                    new int[]{R.id.cancel},
                    new Utils.OnDialogItemClickedListener() {
                        @Override
                        public void onClick(final Dialog dialog, View contentView, View clickedView) {
                            if (clickedView.getId() == R.id.cancel) {
                                finish();
                            }
                        }
                    }).show();
        } else {
            Utils.createDialog(this, R.layout.dialog_common_confirm, new Utils.OnSettingDialogListener() {
                @Override
                public void onSettingDialog(View contentView) {
                    Sketch.set_tv(contentView, R.id.title, "道具缺货");
                    Sketch.set_tv(contentView, R.id.content, "订单中下列道具缺货：\n\n" + sb.toString() + "\n是否删除这些道具？");
                    Sketch.set_tv(contentView, R.id.ok, "删除");
                }
            }, new int[]{R.id.cancel, R.id.ok}, new Utils.OnDialogItemClickedListener() {
                @Override
                public void onClick(final Dialog dialog, View contentView, View clickedView) {
                    if (clickedView.getId() == R.id.ok) {
                        dialog.dismiss();
                        // The pruned list is swapped in before redrawing, so the thumbnails and
                        // prices reflect only the remaining items.
                        mItems = items;
                        showProps();
                        updateTotal();
                    } else if (clickedView.getId() == R.id.cancel) {
                        dialog.dismiss();
                    }
                }
            }).show();
        }

    }

    /**
     * The current list is passed on, including any pruning done by deleteDisabledItem.
     */
    public void doGoods(View v) {
        Intent intent = new Intent(this, OrderPropsActivity.class);
        intent.putParcelableArrayListExtra("items", mItems);
        startActivity(intent);
    }

    public void doHideKeyboard(View v) {
        Utility.hideSoftKeyboard(this);
    }
}

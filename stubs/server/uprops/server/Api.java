// Stands in for the uprops backend's endpoints (see shared/ref/backend.md): accounts, catalog, cart,
// plans, orders, pay, areas, home, discounts and sets, all computed from data held in memory.
package uprops.server;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    /** One request: path, token and the merged query, form and multipart fields. */
    static final class Req {
        String path;
        String token;
        String body = "";
        final Map<String, String> params = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        int i(String key) {
            try {
                return Integer.parseInt(p(key));
            } catch (NumberFormatException e) {
                throw new ApiError(300, "invalid parameter: " + key);
            }
        }
    }

    /** An error answered as HTTP 200 with a non-200 status. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final String TIME = "yyyy-MM-dd'T'HH:mm:ss";

    private final JSONObject db;
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> sets = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> regCodes = new HashMap<String, String>();
    private final Map<String, String> pwdCodes = new HashMap<String, String>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private final String secret = UUID.randomUUID().toString();
    private int orderSeq;
    private int planSeq;
    private int planItemSeq;
    private String base = "";

    Api(String dataFile) throws IOException, JSONException {
        db = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        for (JSONObject u : objs(db.getJSONArray("users"))) {
            users.put(u.getString("username"), u);
            for (JSONObject plan : objs(u.getJSONArray("plans"))) {
                planSeq = Math.max(planSeq, plan.getInt("id"));
                for (JSONObject it : objs(plan.getJSONArray("items"))) {
                    planItemSeq = Math.max(planItemSeq, it.getInt("id"));
                }
            }
        }
        for (JSONObject it : objs(db.getJSONArray("items"))) {
            items.put(it.getString("sid"), it);
        }
        for (JSONObject s : objs(db.getJSONArray("examples"))) {
            sets.put(s.getString("sid"), s);
        }
        for (JSONObject o : objs(db.getJSONArray("orders"))) {
            orderSeq = Math.max(orderSeq, Integer.parseInt(o.getString("orderNo").substring(2)));
            JSONArray lines = new JSONArray();
            for (JSONObject line : objs(o.getJSONArray("items"))) {
                lines.put(line(line));
            }
            o.put("items", lines);
            totals(o, level(users.get(o.getString("user"))));
        }
    }

    void setBaseUrl(String base) {
        this.base = base;
    }

    /** Answers a request: a JSON reply, image bytes, or null for an unknown path. */
    Object call(Req r) throws JSONException {
        try {
            return route(r);
        } catch (ApiError e) {
            return new JSONObject().put("status", e.code).put("message", e.getMessage());
        } catch (JSONException e) {
            return new JSONObject().put("status", 300).put("message", "invalid parameter: " + e.getMessage());
        }
    }

    private Object route(Req r) throws JSONException {
        String p = r.path;
        switch (p) {
            case "/uc/sendCode": return sendCode(r);
            case "/uc/register": return register(r);
            case "/uc/login": return login(r);
            case "/uc/base/show": return show(r);
            case "/uc/base/update": return update(r);
            case "/uc/pwd/sendCode": return pwdSendCode(r);
            case "/uc/pwd/update": return pwdUpdate(r);
            case "/uc/child/list": return childList(r);
            case "/uc/child/add": return childAdd(r);
            case "/uc/child/del": return childDel(r);
            case "/uc/uploadImg": return upload(r);
            case "/uc/address/area": return areas(r);
            case "/fund": return fund(r);
            case "/fund/cash": return cash(r);
            case "/types": return types();
            case "/item/list": return itemList(r);
            case "/search": return search(r);
            case "/cart": return cartList(r);
            case "/cart/add": return cartAdd(r);
            case "/cart/update": return cartUpdate(r);
            case "/cart/delItem": return cartDel(r);
            case "/programs": return plans(r);
            case "/program/add": return planAdd(r);
            case "/program/del": return planDel(r);
            case "/program/item/add": return planItemAdd(r);
            case "/program/item/update": return planItemUpdate(r);
            case "/program/item/del": return planItemDel(r);
            case "/order/add": return orderAdd(r);
            case "/order/list": return orderList(r);
            case "/order/detail": return orderDetail(r);
            case "/order/cancel": return orderCancel(r);
            case "/order/del": return orderDel(r);
            case "/order/compensate": return compensate(r);
            case "/pay/toPay.json": return toPay(r);
            case "/index/home": return home();
            case "/index/custom": return custom();
            case "/index/discount": return discountIndex();
            case "/discount/list": return discountList();
            case "/example/types": return exampleTypes();
            case "/example/list": return exampleList(r);
            case "/example/detail": return exampleDetail(r);
            default: break;
        }
        String[] seg = p.substring(1).split("/");
        if (p.startsWith("/item/") && seg.length == 3) {
            return itemDetail(seg[1], seg[2]);
        }
        if (p.startsWith("/program/") && seg.length == 2) {
            return planDetail(r, seg[1]);
        }
        if (p.startsWith("/discount/items/") && seg.length == 5) {
            return discountItems(seg[2], num(seg[3]), num(seg[4]));
        }
        if (p.startsWith("/bill/") && seg.length == 3) {
            return bills(r, num(seg[1]), num(seg[2]));
        }
        if (p.startsWith("/upload/") && uploads.containsKey(p.substring(8))) {
            return uploads.get(p.substring(8));
        }
        return null;
    }

    // ---- accounts ----

    private JSONObject sendCode(Req r) throws JSONException {
        String phone = need(r, "username");
        if (users.containsKey(phone)) {
            throw new ApiError(-4, "user exists");
        }
        String code = newCode();
        regCodes.put(r.p("uid") + "|" + phone, code);
        return ok(null).put("code", code);
    }

    private JSONObject register(Req r) throws JSONException {
        String phone = need(r, "username");
        String code = regCodes.get(r.p("uid") + "|" + phone);
        if (code == null || !code.equals(r.p("code"))) {
            throw new ApiError(300, "wrong code");
        }
        if (users.containsKey(phone)) {
            throw new ApiError(-4, "user exists");
        }
        regCodes.remove(r.p("uid") + "|" + phone);
        JSONObject u = newUser(phone, need(r, "password"), "00", "");
        return ok(newToken(u));
    }

    private JSONObject login(Req r) throws JSONException {
        JSONObject u = users.get(r.p("username"));
        if (u == null || !u.getString("password").equals(r.p("password"))) {
            throw new ApiError(-1, "phone or password error");
        }
        return ok(new JSONObject().put("token", newToken(u)).put("level", level(u)));
    }

    private JSONObject show(Req r) throws JSONException {
        JSONObject u = user(r);
        return ok(new JSONObject().put("img", url(u.getString("img"))).put("nickname", u.getString("nickname"))
                .put("username", u.getString("username")).put("email", u.getString("email"))
                .put("qq", u.getString("qq")).put("level", level(u)).put("type", u.getString("type")));
    }

    private JSONObject update(Req r) throws JSONException {
        JSONObject u = owner(r);
        int n = 0;
        for (String key : new String[]{"img", "nickname", "email", "qq"}) {
            if (r.params.containsKey(key)) {
                u.put(key, r.p(key));
                n++;
            }
        }
        if (n == 0) {
            throw new ApiError(300, "nothing to update");
        }
        return ok(null);
    }

    private JSONObject pwdSendCode(Req r) throws JSONException {
        JSONObject u = users.get(need(r, "username"));
        if (u == null || !"00".equals(u.getString("type"))) {
            throw new ApiError(-1, "no such user");
        }
        String code = newCode();
        pwdCodes.put(code, u.getString("username"));
        return ok(null).put("code", code);
    }

    /** The code last sent to the phone by SMS, for a registration or a password, or null. */
    String smsCode(String username) {
        for (Map.Entry<String, String> e : regCodes.entrySet()) {
            if (e.getKey().endsWith("|" + username)) {
                return e.getValue();
            }
        }
        for (Map.Entry<String, String> e : pwdCodes.entrySet()) {
            if (e.getValue().equals(username)) {
                return e.getKey();
            }
        }
        return null;
    }

    private JSONObject pwdUpdate(Req r) throws JSONException {
        String name = pwdCodes.get(r.p("code"));
        if (name == null || !users.containsKey(name)) {
            throw new ApiError(300, "wrong code");
        }
        users.get(name).put("password", need(r, "newPassword"));
        pwdCodes.remove(r.p("code"));
        tokens.values().removeAll(Collections.singleton(name));
        return ok(null);
    }

    private JSONObject childList(Req r) throws JSONException {
        JSONObject me = owner(r);
        JSONArray data = new JSONArray();
        for (JSONObject u : users.values()) {
            if (me.getString("username").equals(u.optString("owner"))) {
                data.put(new JSONObject().put("name", u.getString("username")));
            }
        }
        return ok(data);
    }

    private JSONObject childAdd(Req r) throws JSONException {
        JSONObject me = owner(r);
        String name = need(r, "childName");
        String suffix = "@" + me.getString("username");
        if (!name.endsWith(suffix) || name.length() == suffix.length() || name.indexOf('@') != name.lastIndexOf('@')) {
            throw new ApiError(300, "name must be <name>" + suffix);
        }
        if (users.containsKey(name)) {
            throw new ApiError(-4, "user exists");
        }
        newUser(name, need(r, "password"), "01", me.getString("username"));
        return ok(null);
    }

    private JSONObject childDel(Req r) throws JSONException {
        JSONObject me = owner(r);
        JSONObject child = users.get(r.p("username"));
        if (child == null || !me.getString("username").equals(child.optString("owner"))) {
            throw new ApiError(-1, "no such sub-account");
        }
        users.remove(child.getString("username"));
        remove(db.getJSONArray("users"), child);
        tokens.values().removeAll(Collections.singleton(child.getString("username")));
        return ok(null);
    }

    private JSONObject upload(Req r) throws JSONException {
        user(r);
        if (r.files.isEmpty()) {
            throw new ApiError(300, "no file");
        }
        byte[] bytes = r.files.containsKey("name") ? r.files.get("name") : r.files.values().iterator().next();
        String key = "a" + (uploads.size() + 1) + ".png";
        uploads.put(key, bytes);
        return ok(base + "/upload/" + key);
    }

    private JSONObject fund(Req r) throws JSONException {
        JSONObject u = owner(r);
        double in = 0;
        double out = 0;
        for (JSONObject b : objs(u.getJSONArray("bills"))) {
            if ("+".equals(b.getString("type"))) {
                in += b.getDouble("money");
            } else {
                out += b.getDouble("money");
            }
        }
        return ok(new JSONObject().put("earnings", r2(in)).put("totalMoney", r2(in - out))
                .put("status", u.getString("fundStatus")));
    }

    private JSONObject bills(Req r, int size, int page) throws JSONException {
        JSONObject u = owner(r);
        List<JSONObject> rows = objs(u.getJSONArray("bills"));
        Collections.sort(rows, (a, b) -> b.optString("date").compareTo(a.optString("date")));
        return page(rows, page - 1, size);
    }

    private JSONObject cash(Req r) throws JSONException {
        JSONObject u = owner(r);
        double cash;
        try {
            cash = r2(Double.parseDouble(r.p("cash")));
        } catch (NumberFormatException e) {
            throw new ApiError(300, "invalid parameter: cash");
        }
        double total = fund(r).getJSONObject("data").getDouble("totalMoney");
        if (!"N".equals(u.getString("fundStatus"))) {
            throw new ApiError(-3, "withdrawal not allowed");
        }
        if (cash <= 0 || cash > total) {
            throw new ApiError(300, String.format(Locale.ROOT, "cash must be within 0.01 and %.2f", total));
        }
        u.getJSONArray("bills").put(new JSONObject().put("type", "-").put("typeName", "提现")
                .put("name", "提现申请").put("money", cash).put("date", now()));
        return ok(null).put("message", "提现申请已提交：" + money(cash) + "元");
    }

    // ---- catalog ----

    private JSONObject types() throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject t : objs(db.getJSONArray("types"))) {
            JSONArray childs = new JSONArray();
            for (JSONObject c : objs(t.getJSONArray("childs"))) {
                childs.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
                        .put("img", url(c.getString("img"))).put("detail", c.optString("detail")));
            }
            data.put(new JSONObject().put("name", t.getString("name")).put("childs", childs));
        }
        return ok(data);
    }

    private JSONObject itemList(Req r) throws JSONException {
        int typeId = r.i("typeId");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject it : items.values()) {
            if (it.getInt("typeId") == typeId) {
                rows.add(new JSONObject().put("sid", it.getString("sid")).put("type", "00")
                        .put("title", it.getString("name")).put("price", range(it, "price", 1))
                        .put("rent", range(it, "rent", 1)).put("img", urls(it.getJSONArray("img"))));
            }
        }
        return page(rows, r.i("pageNum"), size(r));
    }

    private JSONObject search(Req r) throws JSONException {
        String q = r.p("q").toLowerCase(Locale.ROOT);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject it : items.values()) {
            if ((it.getString("name") + " " + it.getString("title")).toLowerCase(Locale.ROOT).contains(q)) {
                rows.add(new JSONObject().put("sid", it.getString("sid")).put("name", it.getString("name"))
                        .put("pricePolicy", range(it, "price", 1)).put("rentPolicy", range(it, "rent", 1))
                        .put("img", url(it.getJSONArray("img").optString(0))));
            }
        }
        return page(rows, r.i("pageNum"), size(r));
    }

    /** Type "00" = the prop as listed; "01" = the prop at its discount rent (numbers, not ranges). */
    private JSONObject itemDetail(String sid, String type) throws JSONException {
        JSONObject it = item(sid);
        JSONObject data = new JSONObject().put("sid", sid).put("type", type).put("name", it.getString("name"))
                .put("title", it.getString("title")).put("detail", it.getString("detail"))
                .put("stock", it.getInt("stock")).put("img", urls(it.getJSONArray("img")));
        double factor = 1;
        if ("01".equals(type)) {
            double rent = discountRent(sid);
            factor = rent / it.getDouble("rent");
            data.put("price", money(it.getDouble("price"))).put("rent", money(rent));
        } else if ("00".equals(type)) {
            data.put("price", range(it, "price", 1)).put("rent", range(it, "rent", 1));
        } else {
            throw new ApiError(-5, "props not exist");
        }
        if (it.has("attr")) {
            JSONArray combos = new JSONArray();
            for (JSONObject s : objs(it.getJSONArray("specs"))) {
                double rent = s.getDouble("rent") * factor;
                combos.put(s.getString("keys") + "$" + money(s.getDouble("price")) + "$" + money(rent)
                        + "$" + money(rent * 3) + "$" + s.getInt("aid"));
            }
            data.put("attr", it.getJSONArray("attr")).put("attrArray", combos);
        }
        return ok(data);
    }

    // ---- cart ----

    private JSONObject cartList(Req r) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject c : objs(user(r).getJSONArray("cart"))) {
            JSONObject it = items.get(c.getString("sid"));
            if (it == null) {
                continue;
            }
            JSONObject spec = spec(it, c.getInt("aid"));
            JSONObject attr = new JSONObject().put("id", c.getInt("aid"))
                    .put("price", r2(field(it, spec, "price"))).put("rent", r2(field(it, spec, "rent")));
            if (spec != null) {
                attr.put("attr_value", specNames(it, spec));
            }
            data.put(new JSONObject().put("sid", c.getString("sid")).put("name", it.getString("name"))
                    .put("amount", c.getInt("amount")).put("itemImg", urls(it.getJSONArray("img"))).put("itemAttr", attr));
        }
        return ok(data);
    }

    private JSONObject cartAdd(Req r) throws JSONException {
        JSONObject u = user(r);
        JSONObject it = item(r.p("sid"));
        int aid = r.i("aid");
        spec(it, aid);
        int amount = amount(r);
        JSONObject c = cartLine(u, it.getString("sid"), aid);
        if (c != null) {
            c.put("amount", c.getInt("amount") + amount);
        } else {
            u.getJSONArray("cart").put(new JSONObject().put("sid", it.getString("sid")).put("aid", aid)
                    .put("amount", amount).put("type", r.p("type")));
        }
        return ok(null);
    }

    private JSONObject cartUpdate(Req r) throws JSONException {
        JSONObject c = cartLine(user(r), r.p("sid"), r.i("aid"));
        if (c == null) {
            throw new ApiError(-1, "not in cart");
        }
        c.put("amount", amount(r));
        return ok(null);
    }

    private JSONObject cartDel(Req r) throws JSONException {
        JSONObject u = user(r);
        JSONObject c = cartLine(u, r.p("sid"), r.i("aid"));
        if (c == null) {
            throw new ApiError(-1, "not in cart");
        }
        remove(u.getJSONArray("cart"), c);
        return ok(null);
    }

    private static JSONObject cartLine(JSONObject u, String sid, int aid) throws JSONException {
        for (JSONObject c : objs(u.getJSONArray("cart"))) {
            if (c.getString("sid").equals(sid) && c.getInt("aid") == aid) {
                return c;
            }
        }
        return null;
    }

    // ---- plans ----

    private JSONObject plans(Req r) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject plan : objs(user(r).getJSONArray("plans"))) {
            data.put(new JSONObject().put("id", plan.getInt("id")).put("title", plan.getString("title"))
                    .put("useTime", plan.getString("useTime")).put("address", plan.getString("address")));
        }
        return ok(data);
    }

    private JSONObject planAdd(Req r) throws JSONException {
        JSONObject u = user(r);
        JSONObject plan = new JSONObject().put("id", ++planSeq).put("title", need(r, "title"))
                .put("useTime", time(need(r, "useTime"))).put("address", r.p("address"))
                .put("linkman", r.p("linkman")).put("phone", r.p("phone")).put("tel", r.p("tel"))
                .put("remark", r.p("remark")).put("items", new JSONArray());
        u.getJSONArray("plans").put(plan);
        return ok(new JSONObject().put("id", plan.getInt("id")));
    }

    private JSONObject planDetail(Req r, String id) throws JSONException {
        JSONObject plan = plan(user(r), num(id));
        JSONArray lines = new JSONArray();
        for (JSONObject pi : objs(plan.getJSONArray("items"))) {
            JSONObject it = items.get(pi.getString("sid"));
            if (it == null) {
                continue;
            }
            JSONObject spec = spec(it, pi.getInt("aid"));
            JSONObject line = new JSONObject().put("id", pi.getInt("id")).put("sid", it.getString("sid"))
                    .put("name", it.getString("name")).put("itemImg", url(it.getJSONArray("img").optString(0)))
                    .put("price", r2(field(it, spec, "price"))).put("rent", r2(field(it, spec, "rent")))
                    .put("amount", pi.getInt("amount")).put("aid", pi.getInt("aid"));
            if (spec != null) {
                line.put("attrs", specNames(it, spec));
            }
            lines.put(line);
        }
        JSONObject data = new JSONObject(plan.toString()).put("items", lines);
        return ok(data);
    }

    private JSONObject planDel(Req r) throws JSONException {
        JSONObject u = user(r);
        remove(u.getJSONArray("plans"), plan(u, r.i("id")));
        return ok(null);
    }

    private JSONObject planItemAdd(Req r) throws JSONException {
        JSONObject plan = plan(user(r), r.i("programId"));
        JSONObject it = item(r.p("sid"));
        int aid = r.i("aid");
        spec(it, aid);
        int amount = amount(r);
        for (JSONObject pi : objs(plan.getJSONArray("items"))) {
            if (pi.getString("sid").equals(it.getString("sid")) && pi.getInt("aid") == aid) {
                pi.put("amount", pi.getInt("amount") + amount);
                return ok(new JSONObject().put("id", pi.getInt("id")));
            }
        }
        plan.getJSONArray("items").put(new JSONObject().put("id", ++planItemSeq).put("sid", it.getString("sid"))
                .put("aid", aid).put("amount", amount));
        return ok(new JSONObject().put("id", planItemSeq));
    }

    private JSONObject planItemUpdate(Req r) throws JSONException {
        JSONObject[] found = planItem(user(r), r.i("id"));
        found[1].put("amount", amount(r));
        return ok(null);
    }

    private JSONObject planItemDel(Req r) throws JSONException {
        JSONObject[] found = planItem(user(r), r.i("id"));
        remove(found[0].getJSONArray("items"), found[1]);
        return ok(null);
    }

    private static JSONObject plan(JSONObject u, int id) throws JSONException {
        for (JSONObject plan : objs(u.getJSONArray("plans"))) {
            if (plan.getInt("id") == id) {
                return plan;
            }
        }
        throw new ApiError(-1, "no such plan");
    }

    private static JSONObject[] planItem(JSONObject u, int id) throws JSONException {
        for (JSONObject plan : objs(u.getJSONArray("plans"))) {
            for (JSONObject pi : objs(plan.getJSONArray("items"))) {
                if (pi.getInt("id") == id) {
                    return new JSONObject[]{plan, pi};
                }
            }
        }
        throw new ApiError(-1, "no such plan item");
    }

    // ---- orders and pay ----

    private JSONObject orderAdd(Req r) throws JSONException {
        JSONObject u = user(r);
        int level = level(u);
        String weddingTime = time(need(r, "weddingTime"));
        String mailingTime = time(need(r, "mailingTime"));
        if (!"SH".equals(r.p("receMode")) && !"ZT".equals(r.p("receMode"))) {
            throw new ApiError(300, "invalid parameter: receMode");
        }
        JSONArray sent = new JSONArray(need(r, "items"));
        if (sent.length() == 0) {
            throw new ApiError(300, "no items");
        }
        List<JSONObject> lines = new ArrayList<JSONObject>();
        Map<String, Integer> wanted = new HashMap<String, Integer>();
        for (JSONObject in : objs(sent)) {
            JSONObject line = line(in);
            if (!"00".equals(line.getString("itemType")) && level == 0) {
                throw new ApiError(-3, "members only: " + line.getString("sid"));
            }
            for (Map.Entry<String, Integer> e : parts(line).entrySet()) {
                Integer had = wanted.get(e.getKey());
                wanted.put(e.getKey(), (had == null ? 0 : had) + e.getValue());
            }
            lines.add(line);
        }
        JSONArray disabled = new JSONArray();
        for (JSONObject line : lines) {
            for (String sid : parts(line).keySet()) {
                if (wanted.get(sid) > items.get(sid).getInt("stock")) {
                    disabled.put(new JSONObject().put("sid", line.getString("sid")).put("name", line.getString("title")));
                    break;
                }
            }
        }
        if (disabled.length() > 0) {
            return ok(new JSONObject().put("disableItems", disabled));
        }
        for (Map.Entry<String, Integer> e : wanted.entrySet()) {
            JSONObject it = items.get(e.getKey());
            it.put("stock", it.getInt("stock") - e.getValue());
        }
        JSONObject o = new JSONObject().put("orderNo", "UP" + (++orderSeq)).put("user", u.getString("username"))
                .put("status", 1).put("orderName", r.p("orderName")).put("weddingTime", weddingTime)
                .put("mailingTime", mailingTime).put("receMode", r.p("receMode"))
                .put("receArea", r.p("receArea")).put("receAreaName", r.p("receAreaName"))
                .put("receAddress", r.p("receAddress")).put("recePerson", r.p("recePerson"))
                .put("receMobile", r.p("receMobile")).put("recePhone", r.p("recePhone")).put("items", new JSONArray(lines));
        totals(o, level);
        JSONArray orders = db.getJSONArray("orders");
        orders.put(o);
        for (JSONObject line : lines) {
            JSONObject c = cartLine(u, line.getString("sid"), line.getInt("aid"));
            if ("00".equals(line.getString("itemType")) && c != null) {
                remove(u.getJSONArray("cart"), c);
            }
        }
        return ok(new JSONObject().put("orderNo", o.getString("orderNo")));
    }

    private JSONObject orderList(Req r) throws JSONException {
        JSONObject u = user(r);
        String status = r.p("status");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        List<JSONObject> orders = objs(db.getJSONArray("orders"));
        Collections.reverse(orders);
        for (JSONObject o : orders) {
            if (!o.getString("user").equals(u.getString("username"))
                    || (!status.isEmpty() && o.getInt("status") != num(status))) {
                continue;
            }
            JSONObject first = o.getJSONArray("items").getJSONObject(0);
            rows.add(new JSONObject().put("orderNo", o.getString("orderNo")).put("status", code(o))
                    .put("receMode", o.getString("receMode")).put("orderName", o.getString("orderName"))
                    .put("recePerson", o.getString("recePerson")).put("receAddress", o.getString("receAddress"))
                    .put("mailingTime", o.getString("mailingTime")).put("totleFee", o.getDouble("totleFee"))
                    .put("img", new JSONArray().put(url(first.getString("img")))));
        }
        return page(rows, r.i("pageNum") - 1, size(r));
    }

    private JSONObject orderDetail(Req r) throws JSONException {
        JSONObject o = order(r);
        JSONObject data = new JSONObject();
        for (String k : new String[]{"orderNo", "orderName", "receArea", "receAreaName", "receAddress", "recePerson",
                "receMobile", "recePhone", "weddingTime", "mailingTime", "receMode", "rent", "deposit", "totleFee"}) {
            data.put(k, o.get(k));
        }
        JSONArray lines = new JSONArray();
        for (JSONObject line : objs(o.getJSONArray("items"))) {
            lines.put(new JSONObject().put("sid", line.getString("sid")).put("title", line.getString("title"))
                    .put("rent", line.getDouble("rent")).put("price", line.getDouble("price"))
                    .put("amount", line.getInt("amount")).put("itemImg", new JSONArray().put(url(line.getString("img")))));
        }
        return ok(data.put("status", code(o)).put("items", lines));
    }

    private JSONObject orderCancel(Req r) throws JSONException {
        JSONObject o = order(r);
        int status = o.getInt("status");
        if (status != 0 && status != 1) {
            throw new ApiError(-3, "this order cannot be cancelled");
        }
        for (JSONObject line : objs(o.getJSONArray("items"))) {
            for (Map.Entry<String, Integer> e : parts(line).entrySet()) {
                JSONObject it = items.get(e.getKey());
                it.put("stock", it.getInt("stock") + e.getValue());
            }
        }
        o.put("status", 7).put("cancelCase", r.p("cancelCase"));
        return ok(null);
    }

    private JSONObject orderDel(Req r) throws JSONException {
        JSONObject o = order(r);
        if (o.getInt("status") != 6 && o.getInt("status") != 7) {
            throw new ApiError(-3, "this order cannot be deleted");
        }
        remove(db.getJSONArray("orders"), o);
        return ok(null);
    }

    private JSONObject compensate(Req r) throws JSONException {
        JSONObject o = order(r);
        if (o.getInt("status") != 4 || !o.has("compensate")) {
            throw new ApiError(-1, "no compensation for this order");
        }
        JSONArray rows = new JSONArray();
        double total = 0;
        for (JSONObject c : objs(o.getJSONArray("compensate"))) {
            JSONObject it = item(c.getString("sid"));
            double price = it.getDouble("price");
            // A damaged prop is paid for by the share of its uses left.
            double pay = r2(price * (c.getInt("useCount") - c.getInt("usedCount")) / c.getInt("useCount"));
            total += pay;
            rows.put(new JSONObject().put("title", it.getString("name")).put("code", c.getString("code"))
                    .put("usedCount", c.getInt("usedCount")).put("useCount", c.getInt("useCount"))
                    .put("price", price).put("payPrice", pay));
        }
        return ok(new JSONObject().put("orderNo", o.getString("orderNo")).put("countPrice", r2(total)).put("items", rows));
    }

    /** signStr = form-encoded order fields plus a SHA-256 sign, handed to the payment SDK. */
    private JSONObject toPay(Req r) throws JSONException {
        JSONObject o = order(r);
        String type = r.p("type");
        double amount;
        if ("01".equals(type) && o.getInt("status") == 1) {
            amount = o.getDouble("totleFee");
        } else if ("02".equals(type) && o.getInt("status") == 4) {
            amount = compensate(r).getJSONObject("data").getDouble("countPrice");
        } else {
            throw new ApiError(-3, "this order cannot be paid");
        }
        if (!"ALIPAY".equals(r.p("payType"))) {
            throw new ApiError(300, "invalid parameter: payType");
        }
        String content = "out_trade_no=" + enc(o.getString("orderNo")) + "&pay_type=" + type
                + "&subject=" + enc(o.getString("orderName")) + "&total_fee=" + money(amount);
        return ok(null).put("signStr", content + "&sign=" + sha256(secret + content));
    }

    /** An order line from what the app sends: itemType 00 prop, 01 discount prop, 02 set. */
    private JSONObject line(JSONObject in) throws JSONException {
        String sid = in.getString("sid");
        String type = in.optString("itemType", "00");
        int amount = in.getInt("amount");
        int aid = in.optInt("aid");
        if (amount < 1) {
            throw new ApiError(300, "invalid amount");
        }
        if (!"00".equals(type) && !"01".equals(type) && !"02".equals(type)) {
            throw new ApiError(300, "invalid itemType");
        }
        JSONObject line = new JSONObject().put("sid", sid).put("aid", aid).put("amount", amount).put("itemType", type);
        if ("02".equals(type)) {
            JSONObject set = set(sid);
            return line.put("title", set.getString("name")).put("rent", set.getDouble("rent"))
                    .put("price", setPrice(set)).put("img", set.getJSONArray("picture").optString(0));
        }
        JSONObject it = item(sid);
        JSONObject spec = spec(it, aid);
        double rent = "01".equals(type) ? discountRent(sid) : field(it, spec, "rent");
        double price = "01".equals(type) ? it.getDouble("price") : field(it, spec, "price");
        return line.put("title", it.getString("name")).put("rent", r2(rent)).put("price", r2(price))
                .put("img", it.getJSONArray("img").optString(0));
    }

    /** The props (sid -> count) a line takes from stock. */
    private Map<String, Integer> parts(JSONObject line) throws JSONException {
        Map<String, Integer> out = new HashMap<String, Integer>();
        int amount = line.getInt("amount");
        if ("02".equals(line.getString("itemType"))) {
            for (JSONObject si : objs(set(line.getString("sid")).getJSONArray("items"))) {
                out.put(si.getString("sid"), si.getInt("amount") * amount);
            }
        } else {
            out.put(line.getString("sid"), amount);
        }
        return out;
    }

    /** Rent after the member discount; deposit 3 x rent, waived for members; total = rent + deposit. */
    private static void totals(JSONObject o, int level) throws JSONException {
        double rent = 0;
        for (JSONObject line : objs(o.getJSONArray("items"))) {
            rent += line.getInt("amount") * line.getDouble("rent");
        }
        double deposit = level > 0 ? 0 : rent * 3;
        double discount = level == 1 ? 0.8 : level == 2 ? 0.7 : level >= 3 && level <= 5 ? 0.6 : 1;
        rent = r2(rent * discount);
        o.put("rent", rent).put("deposit", r2(deposit)).put("totleFee", r2(rent + deposit));
    }

    private JSONObject order(Req r) throws JSONException {
        JSONObject u = user(r);
        for (JSONObject o : objs(db.getJSONArray("orders"))) {
            if (o.getString("orderNo").equals(r.p("orderNo")) && o.getString("user").equals(u.getString("username"))) {
                return o;
            }
        }
        throw new ApiError(-1, "no such order");
    }

    private static String code(JSONObject o) throws JSONException {
        return String.format(Locale.ROOT, "%02d", o.getInt("status"));
    }

    // ---- areas, home, discounts, sets ----

    private JSONObject areas(Req r) throws JSONException {
        String code = r.p("code");
        JSONArray level = "0".equals(code) || code.isEmpty() ? db.getJSONArray("areas") : children(db.getJSONArray("areas"), code);
        if (level == null || level.length() == 0) {
            throw new ApiError(-1, "no children");
        }
        JSONArray data = new JSONArray();
        for (JSONObject a : objs(level)) {
            data.put(new JSONObject().put("code", a.getString("code")).put("name", a.getString("name")));
        }
        return ok(data);
    }

    private static JSONArray children(JSONArray level, String code) throws JSONException {
        for (JSONObject a : objs(level)) {
            JSONArray sub = a.optJSONArray("children");
            if (a.getString("code").equals(code)) {
                return sub;
            }
            JSONArray found = sub == null ? null : children(sub, code);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private JSONObject home() throws JSONException {
        JSONObject home = db.getJSONObject("home");
        return ok(new JSONArray().put(new JSONObject().put("code", "banner").put("items", entries(home.getJSONArray("banner"))))
                .put(new JSONObject().put("code", "example").put("items", entries(home.getJSONArray("example")))));
    }

    private JSONObject custom() throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject c : objs(db.getJSONArray("customs"))) {
            rows.put(new JSONObject().put("name", c.getString("name")).put("img", url(c.getString("img")))
                    .put("describe", c.getString("describe")));
        }
        return ok(new JSONArray().put(new JSONObject().put("code", "custom").put("items", rows)));
    }

    private JSONObject discountIndex() throws JSONException {
        return ok(new JSONArray().put(new JSONObject().put("code", "discount")
                .put("items", entries(db.getJSONArray("discountBanner")))));
    }

    /** Banner and example entries for Utils.jumpEntry: sid + type for a prop, sid alone for a set. */
    private JSONArray entries(JSONArray refs) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject ref : objs(refs)) {
            String sid = ref.getString("sid");
            if (ref.has("type")) {
                JSONObject it = item(sid);
                out.put(new JSONObject().put("sid", sid).put("type", ref.getString("type"))
                        .put("name", it.getString("name")).put("img", url(it.getJSONArray("img").optString(0))));
            } else {
                JSONObject set = set(sid);
                out.put(new JSONObject().put("sid", sid).put("name", set.getString("name"))
                        .put("img", url(set.getJSONArray("picture").optString(0))));
            }
        }
        return out;
    }

    private JSONObject discountList() throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject d : objs(db.getJSONArray("discounts"))) {
            data.put(new JSONObject().put("sid", d.getString("sid")).put("name", d.getString("name"))
                    .put("img", url(d.getString("img"))));
        }
        return ok(data);
    }

    private JSONObject discountItems(String sid, int page, int size) throws JSONException {
        for (JSONObject d : objs(db.getJSONArray("discounts"))) {
            if (d.getString("sid").equals(sid)) {
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject di : objs(d.getJSONArray("items"))) {
                    JSONObject it = item(di.getString("sid"));
                    rows.add(new JSONObject().put("sid", it.getString("sid")).put("type", "01")
                            .put("title", it.getString("name")).put("oldRent", money(it.getDouble("rent")))
                            .put("rent", money(di.getDouble("rent"))).put("img", urls(it.getJSONArray("img"))));
                }
                return page(rows, page, size);
            }
        }
        throw new ApiError(-1, "no such discount");
    }

    private double discountRent(String sid) throws JSONException {
        for (JSONObject d : objs(db.getJSONArray("discounts"))) {
            for (JSONObject di : objs(d.getJSONArray("items"))) {
                if (di.getString("sid").equals(sid)) {
                    return di.getDouble("rent");
                }
            }
        }
        throw new ApiError(-5, "props not on discount");
    }

    private JSONObject exampleTypes() throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject t : objs(db.getJSONArray("exampleTypes"))) {
            data.put(new JSONObject().put("id", String.valueOf(t.getInt("id"))).put("name", t.getString("name"))
                    .put("img", url(t.getString("img"))));
        }
        return ok(data);
    }

    private JSONObject exampleList(Req r) throws JSONException {
        int typeId = r.i("typeId");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject s : sets.values()) {
            if (s.getInt("typeId") == typeId) {
                rows.add(new JSONObject().put("sid", s.getString("sid")).put("name", s.getString("name"))
                        .put("rent", s.getDouble("rent")).put("picture", urls(s.getJSONArray("picture"))));
            }
        }
        return page(rows, r.i("pageNum"), size(r));
    }

    private JSONObject exampleDetail(Req r) throws JSONException {
        JSONObject s = set(r.p("sid"));
        JSONArray lines = new JSONArray();
        for (JSONObject si : objs(s.getJSONArray("items"))) {
            JSONObject it = item(si.getString("sid"));
            lines.put(new JSONObject().put("sid", it.getString("sid")).put("name", it.getString("name"))
                    .put("amount", si.getInt("amount")).put("price", it.getDouble("price")));
        }
        return ok(new JSONObject().put("sid", s.getString("sid")).put("name", s.getString("name"))
                .put("detail", s.optString("detail")).put("rent", money(s.getDouble("rent")))
                .put("price", setPrice(s)).put("picture", urls(s.getJSONArray("picture"))).put("items", lines));
    }

    private double setPrice(JSONObject set) throws JSONException {
        double sum = 0;
        for (JSONObject si : objs(set.getJSONArray("items"))) {
            sum += item(si.getString("sid")).getDouble("price") * si.getInt("amount");
        }
        return r2(sum);
    }

    // ---- helpers ----

    private JSONObject user(Req r) throws JSONException {
        String name = r.token == null ? null : tokens.get(r.token);
        if (name == null || !users.containsKey(name)) {
            throw new ApiError(-2, "invalid token");
        }
        return users.get(name);
    }

    /** A main account ("00"); sub-accounts may not use the wallet, sub-accounts or profile edits. */
    private JSONObject owner(Req r) throws JSONException {
        JSONObject u = user(r);
        if (!"00".equals(u.getString("type"))) {
            throw new ApiError(-3, "no permission");
        }
        return u;
    }

    private int level(JSONObject u) throws JSONException {
        return u.has("owner") ? users.get(u.getString("owner")).getInt("level") : u.getInt("level");
    }

    private JSONObject newUser(String name, String password, String type, String owner) throws JSONException {
        JSONObject u = new JSONObject().put("username", name).put("password", password).put("type", type)
                .put("level", 0).put("nickname", "").put("email", "").put("qq", "").put("img", "")
                .put("fundStatus", "N").put("bills", new JSONArray()).put("cart", new JSONArray())
                .put("plans", new JSONArray());
        if (!owner.isEmpty()) {
            u.put("owner", owner);
        }
        db.getJSONArray("users").put(u);
        users.put(name, u);
        return u;
    }

    private String newToken(JSONObject u) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.getString("username"));
        return token;
    }

    private String newCode() throws JSONException {
        return String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
    }

    private JSONObject item(String sid) throws JSONException {
        JSONObject it = items.get(sid);
        if (it == null) {
            throw new ApiError(-5, "props not exist");
        }
        return it;
    }

    private JSONObject set(String sid) throws JSONException {
        JSONObject s = sets.get(sid);
        if (s == null) {
            throw new ApiError(-5, "set not exist");
        }
        return s;
    }

    /** The spec combination aid of a prop; null (aid 0) for a prop without specs. */
    private static JSONObject spec(JSONObject it, int aid) throws JSONException {
        if (!it.has("specs")) {
            if (aid != 0) {
                throw new ApiError(300, "invalid parameter: aid");
            }
            return null;
        }
        for (JSONObject s : objs(it.getJSONArray("specs"))) {
            if (s.getInt("aid") == aid) {
                return s;
            }
        }
        throw new ApiError(300, "invalid parameter: aid");
    }

    private static double field(JSONObject it, JSONObject spec, String key) throws JSONException {
        return spec != null ? spec.getDouble(key) : it.getDouble(key);
    }

    /** [{"value":{"name":…}}] for the values named by a combination's keys ("<attr.id>_<value.id>"). */
    private static JSONArray specNames(JSONObject it, JSONObject spec) throws JSONException {
        JSONArray out = new JSONArray();
        for (String key : spec.getString("keys").split(",")) {
            String[] ids = key.split("_");
            for (JSONObject a : objs(it.getJSONArray("attr"))) {
                for (JSONObject v : objs(a.getJSONArray("value"))) {
                    if (a.getInt("id") == num(ids[0]) && v.getInt("id") == num(ids[1])) {
                        out.put(new JSONObject().put("value", new JSONObject().put("name", v.getString("name"))));
                    }
                }
            }
        }
        return out;
    }

    /** "12.00", or "10.00-15.00" over a prop's spec combinations. */
    private static String range(JSONObject it, String key, double factor) throws JSONException {
        double min = it.getDouble(key);
        double max = min;
        if (it.has("specs")) {
            min = Double.MAX_VALUE;
            max = -Double.MAX_VALUE;
            for (JSONObject s : objs(it.getJSONArray("specs"))) {
                min = Math.min(min, s.getDouble(key));
                max = Math.max(max, s.getDouble(key));
            }
        }
        return min == max ? money(min * factor) : money(min * factor) + "-" + money(max * factor);
    }

    private static int amount(Req r) throws JSONException {
        int amount = r.i("amount");
        if (amount < 1) {
            throw new ApiError(300, "invalid parameter: amount");
        }
        return amount;
    }

    private static int size(Req r) throws JSONException {
        return r.p("pageSize").isEmpty() ? 10 : Math.max(1, r.i("pageSize"));
    }

    private static String need(Req r, String key) throws JSONException {
        if (r.p(key).isEmpty()) {
            throw new ApiError(300, "missing parameter: " + key);
        }
        return r.p(key);
    }

    /** "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" -> "yyyy-MM-dd'T'HH:mm:ss". */
    private static String time(String text) throws JSONException {
        String t = text.length() == 10 ? text + "T00:00:00" : text.replace(' ', 'T');
        SimpleDateFormat f = new SimpleDateFormat(TIME, Locale.ROOT);
        f.setLenient(false);
        try {
            f.parse(t);
        } catch (ParseException e) {
            throw new ApiError(300, "invalid date: " + text);
        }
        return t;
    }

    private static String now() throws JSONException {
        return new SimpleDateFormat(TIME, Locale.ROOT).format(new java.util.Date());
    }

    private static int num(String s) throws JSONException {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ApiError(300, "invalid number: " + s);
        }
    }

    /** One page (0-based index) with page.pageMax read by the app before data. */
    private static JSONObject page(List<JSONObject> rows, int index, int size) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = Math.max(0, index) * size; i < rows.size() && i < (Math.max(0, index) + 1) * size; i++) {
            data.put(rows.get(i));
        }
        int pageMax = (rows.size() + size - 1) / size;
        return ok(data).put("page", new JSONObject().put("pageMax", pageMax).put("pageSize", size).put("total", rows.size()));
    }

    private static JSONObject ok(Object data) throws JSONException {
        JSONObject out = new JSONObject().put("status", 200).put("message", "ok");
        return data == null ? out : out.put("data", data);
    }

    private String url(String path) throws JSONException {
        return path == null || !path.startsWith("/") ? (path == null ? "" : path) : base + path;
    }

    private JSONArray urls(JSONArray paths) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < paths.length(); i++) {
            out.put(url(paths.getString(i)));
        }
        return out;
    }

    static List<JSONObject> objs(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    private static void remove(JSONArray a, JSONObject o) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            if (a.opt(i) == o) {
                a.remove(i);
                return;
            }
        }
    }

    private static double r2(double v) throws JSONException {
        return Math.round(v * 100) / 100.0;
    }

    private static String money(double v) throws JSONException {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String enc(String s) throws JSONException {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String s) throws JSONException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Wraps HTTP calls to a JSON API. Requests are built as a path plus form-encoded key/value
 * strings, sent through HttpURLConnection in innerInvoke, and the JSON reply is checked for a
 * status field. The asyncInvoke overloads fill in defaults (server URL prefix, no tag, a 5000 ms
 * timeout) and all funnel into the eight-argument version, which runs innerInvoke on an AsyncTask
 * and delivers onOK or onNG on the main thread. invoke does the same work synchronously and throws
 * instead of calling a listener. Every request carries the token header from
 * LoginActivity.getUserToken.
 */
package com.ixvabex.uprops.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import com.dylan.common.utils.StrUtil;
import com.ixvabex.uprops.user.LoginActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonInvoke {
    /**
     * Result codes passed to onNG. ENO_NoError is also the status value the server's JSON must
     * carry for checkResult to report success, while ENO_NetError and ENO_UnkError are produced
     * locally.
     */
    public static final int ENO_UnkError = 0;
    public static final int ENO_NetError = -100;
    public static final int ENO_NoData = -1;
    public static final int ENO_NoError = 200;
    public static final int ENO_InvalidToken = -2;
    public static final int ENO_NoPermission = -3;
    public static final int ENO_InvalidParam = 300;// 参数错误
    public static final int ENO_UserExist = -4;
    public static final int ENO_PropsNotExist = -5;

    public enum HttpMethod {
        Get,
        Post,
        Put,
        Delete,
    }

    /**
     * Callback pair for asynchronous calls: onOK gets the parsed reply plus the tag given to
     * asyncInvoke or uploadImage, while onNG gets either a local ENO_ code or the server's status.
     */
    public interface OnResultListener {
        void onOK(JSONObject result, Object tag);

        void onNG(int code, String message);
    }

    /**
     * Base URL read once from the uprops.server system property, falling back to the default.
     * Every asyncInvoke overload prefixes it to the request path, except the eight-argument one
     * and the one taking its own serverUrl; uploadImage prefixes it as well.
     */
    private static String serverUrl = System.getProperty("uprops.server", "http://m.api-host.example");

    /**
     * Returns one encoded pair with a trailing &, so callers can concatenate pairs and strip the
     * last character. URLEncoder turns spaces into +, which is then rewritten to %20. A literal +
     * is already %2B and is unaffected, so the value "a b+c" gives key=a%20b%2Bc&.
     */
    public static String addKeyValue(String key, Object value) {
        String ret;
        try {
            ret = key + "=" + URLEncoder.encode(value.toString(), "UTF-8").replaceAll("\\+", "%20") + "&";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ret = key + "=" + Uri.encode(value.toString()) + "&";
        }
        return ret;
    }

    /**
     * Treats the arguments as alternating keys and values and joins them into a query string, e.g.
     * ("sid", "a b", "amount", 2) gives sid=a%20b&amount=2. Fewer than two arguments give an empty
     * string, a trailing unpaired key is ignored, and a null value becomes an empty value.
     */
    public static String keyValues(Object... param) {
        String ret = "";
        if ((param == null) || (param.length <= 1)) {
            return ret;
        }
        for (int i = 0; i < param.length - 1; i += 2) {
            if (param[(i + 1)] != null) {
                ret = ret + addKeyValue(param[i].toString(), param[(i + 1)].toString());
            } else {
                ret = ret + addKeyValue(param[i].toString(), "");
            }
        }
        // Drops the & left by the last pair. At least one pair exists here because the length is
        // at least 2.
        ret = ret.substring(0, ret.length() - 1);
        return ret;
    }

    /**
     * Synchronous variant that runs on the calling thread and throws on any network, HTTP or JSON
     * failure instead of calling a listener. request must already be a full URL, since serverUrl
     * is not prefixed here.
     */
    public static JSONObject invoke(Context context, HttpMethod method, String request, String requestBody, Map<String, String> properties, int timeout, Object... keyvalues) throws Exception {
        String query = keyValues(keyvalues);
        return invoke(context, method, request, query, requestBody, properties, timeout);
    }

    public static JSONObject invoke(Context context, HttpMethod method, String request, String query, String requestBody, Map<String, String> properties, int timeout) throws Exception {
        JSONObject ret = null;
        String realPath = request;
        if (StrUtil.isNotBlank(query)) {
            realPath = realPath + "?" + query;
        }
        // GET and DELETE send no body even when requestBody is given, so their parameters can only
        // travel in the query string.
        switch (method) {
            case Get:
                ret = innerInvoke(context, realPath, "GET", properties, null, timeout);
                break;
            case Post:
                ret = innerInvoke(context, realPath, "POST", properties, requestBody, timeout);
                break;
            case Put:
                ret = innerInvoke(context, realPath, "PUT", properties, requestBody, timeout);
                break;
            case Delete:
                ret = innerInvoke(context, realPath, "DELETE", properties, null, timeout);
        }
        return ret;
    }

    /**
     * The overloads below differ only in which of tag, query, requestBody and extra header
     * properties they accept. Missing ones become null, all use a 5000 ms connect and read
     * timeout, and a blank query adds no ? to the path.
     */
    public static void asyncInvoke(Context context, Object tag, HttpMethod method, String request, OnResultListener listener) {
        asyncInvoke(context, tag, method, serverUrl + request, null, null, 5000, listener);
    }

    public static void asyncInvoke(Context context, Object tag, HttpMethod method, String request, String requestBody, OnResultListener listener) {
        asyncInvoke(context, tag, method, serverUrl + request, requestBody, null, 5000, listener);
    }

    /**
     * The varargs keyValues are encoded by keyValues and appended as the query string, separately
     * from requestBody.
     */
    public static void asyncInvoke(Context context, Object tag, HttpMethod method, String request, String requestBody, OnResultListener listener, Object... keyValues) {
        String query = keyValues(keyValues);
        String realPath = request;
        if (StrUtil.isNotBlank(query)) {
            realPath = request + "?" + query;
        }
        asyncInvoke(context, tag, method, serverUrl + realPath, requestBody, null, 5000, listener);
    }

    public static void asyncInvoke(Context context, Object tag, HttpMethod method, String request, String query, String requestBody, OnResultListener listener) {
        String realPath = request;
        if (StrUtil.isNotBlank(query)) {
            realPath = request + "?" + query;
        }
        asyncInvoke(context, tag, method, serverUrl + realPath, requestBody, null, 5000, listener);
    }

    public static void asyncInvoke(Context context, Object tag, HttpMethod method, String request, String requestBody, Map<String, String> properties, OnResultListener listener) {
        asyncInvoke(context, tag, method, serverUrl + request, requestBody, properties, 5000, listener);
    }

    public static void asyncInvoke(Context context, HttpMethod method, String request, OnResultListener listener) {
        asyncInvoke(context, null, method, serverUrl + request, null, null, 5000, listener);
    }

    public static void asyncInvoke(Context context, HttpMethod method, String request, String requestBody, OnResultListener listener) {
        asyncInvoke(context, null, method, serverUrl + request, requestBody, null, 5000, listener);
    }

    /**
     * The serverUrl parameter hides the static field, which lets a caller target a different host.
     * The request is otherwise handled like the untagged overloads.
     */
    public static void asyncInvoke(String serverUrl, Context context, HttpMethod method, String request, String requestBody, OnResultListener listener) {
        asyncInvoke(context, null, method, serverUrl + request, requestBody, null, 5000, listener);
    }

    public static void asyncInvoke(Context context, HttpMethod method, String request, String requestBody, OnResultListener listener, Object... keyValues) {
        String query = keyValues(keyValues);
        String realPath = request;
        if (StrUtil.isNotBlank(query)) {
            realPath = request + "?" + query;
        }
        asyncInvoke(context, null, method, serverUrl + realPath, requestBody, null, 5000, listener);
    }

    public static void asyncInvoke(Context context, HttpMethod method, String request, String query, String requestBody, OnResultListener listener) {
        String realPath = request;
        if (StrUtil.isNotBlank(query)) {
            realPath = request + "?" + query;
        }
        asyncInvoke(context, null, method, serverUrl + realPath, requestBody, null, 5000, listener);
    }

    public static void asyncInvoke(Context context, HttpMethod method, String request, String requestBody, Map<String, String> properties, OnResultListener listener) {
        asyncInvoke(context, null, method, serverUrl + request, requestBody, properties, 5000, listener);
    }

    /**
     * Core asynchronous call, where request must be a full URL. The arguments travel through
     * execute in a fixed order and are read back by index in doInBackground, so the two lists must
     * stay aligned.
     */
    public static void asyncInvoke(Context context, final Object tag, HttpMethod method, String request, String requestBody, Map<String, String> properties, final int timeout, final OnResultListener listener) {
        new AsyncTask<Object, Integer, JSONObject>() {
            private boolean netError = false;
            // Shadows the final tag parameter. It is set from params[5] on the worker thread and
            // read in onPostExecute, which AsyncTask runs only after doInBackground finishes.
            private Object tag = null;

            protected JSONObject doInBackground(Object... params) {
                JSONObject ret = null;
                try {
                    HttpMethod m = (HttpMethod) params[0];
                    String r = (String) params[1];
                    String b = (String) params[2];
                    Map<String, String> p = (Map<String, String>) params[3];
                    int t = (Integer) params[4];
                    this.tag = params[5];
                    Context context = (Context) params[6];
                    switch (m) {
                        case Get:
                            ret = JsonInvoke.innerInvoke(context, r, "GET", p, null, t);
                            break;
                        case Post:
                            ret = JsonInvoke.innerInvoke(context, r, "POST", p, b, t);
                            break;
                        case Put:
                            ret = JsonInvoke.innerInvoke(context, r, "PUT", p, b, t);
                            break;
                        case Delete:
                            ret = JsonInvoke.innerInvoke(context, r, "DELETE", p, null, t);
                    }
                } catch (Exception e) {
                    this.netError = true;
                }
                return ret;
            }

            // Runs on the main thread. A caught exception becomes onNG(ENO_NetError); otherwise
            // checkResult decides between onOK and onNG with the server's status and message.
            protected void onPostExecute(JSONObject result) {
                if (this.netError) {
                    if (listener != null) {
                        listener.onNG(ENO_NetError, "网络错误");
                    }
                    return;
                }
                Object[] err = JsonInvoke.checkResult(result);
                if (listener != null) {
                    if (err == null) {
                        listener.onOK(result, this.tag);
                    } else {
                        listener.onNG((Integer) err[0], (String) err[1]);
                    }
                }
            }
        }.execute(method,
                request,
                requestBody,
                properties,
                timeout,
                tag,
                context);
    }

    /**
     * Returns null for success, else {code, message}, and a reply without a status field counts as
     * success. Examples: {"status":200} gives null, {"status":-2,"message":"x"} gives {-2, "x"},
     * and {"status":-2} gives {-2, "Unknown Server Error:-2"}. A status that is not an integer
     * lands in the catch with ENO_UnkError and the exception text, and a null reply also gives
     * ENO_UnkError.
     */
    private static Object[] checkResult(JSONObject jObj) {
        Object[] err = null;
        if (jObj == null) {
            err = new Object[]{ENO_UnkError, "Unknown Error."};
        } else {
            try {
                if (jObj.has("status")) {
                    int errNo = jObj.getInt("status");
                    if (errNo != ENO_NoError) {
                        if (!jObj.has("message")) {
                            err = new Object[]{errNo, "Unknown Server Error:" + errNo};
                        } else {
                            err = new Object[]{errNo, jObj.getString("message")};
                        }
                    }
                }
            } catch (Exception e) {
                err = new Object[]{ENO_UnkError, e.toString()};
            }
        }
        return err;
    }

    /**
     * Uploads raw image bytes as a multipart request to /uc/uploadImg, with the user token in a
     * map handed to connectForMultipart and the bytes as a file part named avatar.png. The
     * HttpClient calls are made in the order connectForMultipart, addFilePart, finishMultipart,
     * getResponse.
     */
    public static void uploadImage(final Context context, final byte[] datas, final Object tag, final OnResultListener listener) {
        new AsyncTask<Void, Void, Object>() {
            protected Object doInBackground(Void... params) {
                Object result = null;
                try {
                    HttpClient req = new HttpClient(JsonInvoke.serverUrl + "/uc/uploadImg");
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("token", LoginActivity.getUserToken(context));
                    req.connectForMultipart(map);
                    req.addFilePart("name", "avatar.png", datas);
                    req.finishMultipart();
                    result = new JSONObject(req.getResponse());
                } catch (Throwable e) {
                    e.printStackTrace();
                    result = e.toString();
                }
                return result;
            }

            protected void onPostExecute(Object result) {
                if (listener != null) {
                    if (result == null) {
                        listener.onNG(ENO_UnkError, "未知错误");
                    } else if ((result instanceof JSONObject)) {
                        // A parsed reply goes through the same status check as asyncInvoke, so a
                        // non-200 status reaches onNG.
                        Object[] err = JsonInvoke.checkResult((JSONObject) result);
                        if (listener != null) {
                            if (err == null) {
                                listener.onOK((JSONObject) result, tag);
                            } else {
                                listener.onNG((Integer) err[0], (String) err[1]);
                            }
                        }
                    } else {
                        listener.onNG(ENO_UnkError, result.toString());
                    }
                }
            }
        }
                .execute();
    }

    /**
     * Performs one blocking request and parses the whole reply as a JSONObject. The permit-all
     * StrictMode policy is applied to the current thread before any network work, so StrictMode
     * does not flag that work even when invoke is called on the main thread.
     */
    private static JSONObject innerInvoke(Context context, String request, String method, Map<String, String> properties, String requestBody, int timeout) throws Exception {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Log.i("apilog", method + " " + request + " request: " + requestBody);
        URL url = new URL(request);
        // Output is enabled only for a non-empty body, so a POST or PUT with an empty body sends
        // none.
        boolean do_output = (requestBody != null) && (requestBody.length() > 0);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod(method);
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        con.setDoOutput(do_output);
        con.setDoInput(true);
        con.setUseCaches(false);
        con.setInstanceFollowRedirects(true);
        // The stored user token is sent as a header on every request. Entries in properties are
        // applied afterwards, so a token key there replaces it.
        con.setRequestProperty("token", LoginActivity.getUserToken(context));
        if (properties != null) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                con.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        con.connect();
        if (do_output) {
            OutputStream out = con.getOutputStream();
            // The body is encoded with the platform default charset, while the reply is read as
            // UTF-8.
            out.write(requestBody.getBytes(Charset.defaultCharset()));
            out.close();
        }
        // Any status other than 200 is thrown as an exception, which asyncInvoke reports as
        // ENO_NetError rather than as a server status.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            Log.e("apilog", request + " response:" + con.getResponseMessage());
            con.disconnect();
            throw new Exception(con.getResponseMessage());
        }
        InputStream is = con.getInputStream();
        BufferedReader bf = new BufferedReader(new InputStreamReader(is, "utf-8"));
        StringBuffer retSrc = new StringBuffer();
        String rbuf;
        // readLine strips line endings, so each line is rejoined with a newline before parsing.
        while ((rbuf = bf.readLine()) != null) {
            retSrc.append(rbuf).append("\n");
        }
        bf.close();
        con.disconnect();
        Log.i("apilog", method + " " + request + " response: " + retSrc);
        return new JSONObject(retSrc.toString());
    }
}

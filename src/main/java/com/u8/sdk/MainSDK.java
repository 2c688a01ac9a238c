/*
 * Starts a purchase either from pay-way settings carried in the product ID or by first asking a
 * game server for an order, then shows a pay dialog listing the chosen channels. init starts every
 * channel SDK, registers an activity callback and reads the order mode and URL, so it must run
 * before pay. When the order mode is 3, pay parses the JSON and builds the dialog at once; any
 * other mode posts the order through GetOrderIdTask and builds the dialog when the reply arrives.
 * items, reqParams and payDialog are kept as shared state so that the dialog can be rebuilt after
 * a configuration change.
 */
package com.u8.sdk;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.u8.sdk.log.Log;
import com.u8.sdk.utils.EncryptUtils;
import com.u8.sdk.utils.RSAUtils;
import com.u8.sdk.utils.U8HttpUtils;
import com.u8.sdk.view.PayDialog;
import com.u8.sdk.view.PayWayItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MainSDK {

    /**
     * The channels in the current dialog; the configuration callback reuses them to rebuild it.
     */
    public PayWayItem[] items;
    public PayDialog payDialog;
    public PayParams reqParams;
    private static MainSDK instance = null;

    //限制频繁调用支付，设置 2 秒内只能支付一次
    private long lastPayTime = 0;

    /**
     * The value 3 selects the client-side pay-way path in pay; any other value sends the order to
     * getOrderIdUrl first.
     */
    private int getOrderIdType;
    private String getOrderIdUrl;

    /**
     * The icon fields are static and are overwritten on every mode-3 pay from the product JSON;
     * optString leaves them empty when a key is absent.
     */
    public static String PayGoogleIcon;
    public static String PayMolIcon;
    public static String PayMyCardIcon;
    public static String PayPayPalIcon;
    public static String PayStripeIcon;
    public static String PayApkIcon;
    public static String PayAdyenIcon;
    private MainSDK() {
    }

    /**
     * The instance is created lazily, without locking.
     */
    public static MainSDK getInstance() {
        if (instance == null) {
            instance = new MainSDK();
        }
        return instance;
    }

    /**
     * Each channel SDK is set up here, before the order settings are read, so a dialog opened
     * later can use any of them.
     */
    public void init(SDKParams params) {

        GooglePaySDK.getInstance().initSDK(params);
        MolSDK.getInstance().initSDK(params);
        MyCardSDK_U8.getInstance().init();
        PayPalSDK.getInstance().initSDK(params);

        APKPaySDK.getInstance().init(params);
        AdyenSDK.getInstance().init(params);
        StripePaySDK.getInstance().init(params);
        //注册Activity回调
        U8SDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);

                // A showing dialog is dismissed and recreated with the same items and reqParams,
                // so the new configuration gets a fresh layout with the same choices.
                if (payDialog != null && payDialog.isShowing()) {
                    payDialog.dismiss();
                    payDialog = PayDialog.create(U8SDK.getInstance().getContext(), items, reqParams);
                    payDialog.show();
                }
            }
        });

        getOrderIdType = params.getInt("getOrderIdType");
        getOrderIdUrl = params.getString("getOrderIdUrl");

        Log.e("getOrderIdType", getOrderIdType + "");
        Log.e("getOrderIdUrl", getOrderIdUrl);
    }

    /**
     * Calls that come less than 2000 ms after the last accepted one are dropped. For example,
     * calls at t=0 and t=1500 leave only the first, and a call at t=2100 goes through. Every
     * exception in both paths is caught and printed, and none reaches the caller.
     */
    public void pay(PayParams params) {
        if (System.currentTimeMillis() - lastPayTime < 2000){
            return;
        }
        lastPayTime = System.currentTimeMillis();


        try {
            // 支付方式配置在 productId 的 JSON 中，直接在客户端解析并显示
            if (getOrderIdType == 3) {

                Log.d("CWSDK", (new Gson()).toJson(params));

                // In this mode the product ID field holds a JSON object, not a plain ID.
                String extension = params.getProductId();

                JSONObject extensionJson = new JSONObject(extension);

                String productId = extensionJson.optString("productId");
                int showLevel = extensionJson.optInt("level");
                boolean showAble = extensionJson.optBoolean("show");
                String payWayStr = extensionJson.optString("payWay");

                PayGoogleIcon = extensionJson.optString("PayGoogleIcon");
                PayMolIcon = extensionJson.optString("PayMolIcon");
                PayMyCardIcon = extensionJson.optString("PayMyCardIcon");
                PayPayPalIcon = extensionJson.optString("PayPayPalIcon");
                PayStripeIcon = extensionJson.optString("PayStripeIcon");
                PayApkIcon = extensionJson.optString("PayApkIcon");
                PayAdyenIcon = extensionJson.optString("PayAdyenIcon");

                Log.i("PayGoogleIcon", PayGoogleIcon + "@");
                Log.i("PayMolIcon", PayMolIcon + "@");
                Log.i("PayMyCardIcon", PayMyCardIcon + "@");
                Log.i("PayPayPalIcon", PayPayPalIcon + "@");
                Log.i("PayStripeIcon", PayStripeIcon + "@");
                Log.i("PayApkIcon", PayApkIcon + "@");
                Log.i("PayAdyenIcon", PayAdyenIcon + "@");

                boolean newPay = extensionJson.optBoolean("newPay");
                String packageName = extensionJson.optString("packageName");
                String payClassName = extensionJson.optString("payClassName");

                // The full JSON becomes the extension only when newPay is true and both
                // packageName and payClassName are non-empty; otherwise the caller's extension is
                // kept.
                if (newPay && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(payClassName)) {
                    params.setExtension(extension);
                }

                List<Integer> payWays = new ArrayList<Integer>();

                // A hidden config, or a role level below the threshold, gives a Google-only list.
                // For example, with level 10 and role level 5 only GOOGLE is offered.
                if (showAble && params.getRoleLevel() >= showLevel) {
                    if (!TextUtils.isEmpty(payWayStr)) {
                        String[] payWayStrArray = payWayStr.split("&");

                        // Tokens that are not all digits are dropped. For example, "1&x&3" gives
                        // [1, 3].
                        Pattern pattern = Pattern.compile("[0-9]+");

                        for (String payWay : payWayStrArray) {
                            Matcher isNum = pattern.matcher(payWay);
                            if (isNum.matches()) {
                                payWays.add(Integer.parseInt(payWay));
                            }
                        }
                    }
                } else {
                    payWays.add(PayWayItem.GOOGLE);
                }

                // The product ID is replaced by the real ID from inside the JSON, after all fields
                // have been read.
                params.setProductId(productId);

                // The list is empty when display is allowed but payWay is empty or has no numeric
                // tokens; MOL and then GOOGLE are offered in that case.
                if (payWays.size() == 0) {
                    payWays.add(PayWayItem.MOL);
                    payWays.add(PayWayItem.GOOGLE);
                }

                ArrayList<PayWayItem> payList = new ArrayList<PayWayItem>();

                for (int i = 0; i < payWays.size(); ++i) {
                    Log.e("PayWayItem", "------\t" + payWays.get(i));
                    // IDs for which getInstance returns null are left out of the dialog.
                    if (PayWayItem.getInstance(payWays.get(i), U8SDK.getInstance().getContext()) != null) {
                        payList.add(PayWayItem.getInstance(payWays.get(i), U8SDK.getInstance().getContext()));
                    }

                }

                // Stored before showing so that the configuration callback can rebuild this exact
                // dialog.
                reqParams = params;
                items = payList.toArray(new PayWayItem[payList.size()]);
                payDialog = PayDialog.create(U8SDK.getInstance().getContext(), items, params);
                try {
                    payDialog.show();
                } catch (Throwable e) {
                    if (payWays.contains(PayWayItem.GOOGLE)) {
                        payDialog = PayDialog.create(U8SDK.getInstance().getContext(),
                                new PayWayItem[]{PayWayItem.getInstance(PayWayItem.GOOGLE, U8SDK.getInstance().getContext())}, params);
                    } else {
                        payDialog = PayDialog.create(U8SDK.getInstance().getContext(),
                                new PayWayItem[]{PayWayItem.getInstance(PayWayItem.ADYEN, U8SDK.getInstance().getContext())}, params);
                    }
                    payDialog.show();
                }
            }
            // 没开启后台需要强制走后台下单流程
            else {
                new GetOrderIdTask().execute(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The fields are joined in a fixed order as key=value pairs separated by "&". userID comes
     * from the current user token, not from the map. notifyUrl is added only when it is non-empty.
     * The secret key is appended last, and the whole string is URL-encoded as UTF-8. The result is
     * then hashed with MD5 and lowercased when the sign type is "md5"; any other type uses an RSA
     * signature with the private key.
     */
    private static String generateSign(String signType, Map<String, String> paramsMap)
            throws UnsupportedEncodingException {
        String secretKey = "YOUR_SECRET_KEY";
        String privateKey = "YOUR_RSA_PRIVATE_KEY";
        String sb = "userID=" + U8SDK.getInstance().getUToken().getUserID() + "&" + "productID=" + paramsMap.get("productID") + "&"
                + "productName=" + paramsMap.get("productName") + "&" + "productDesc=" + paramsMap.get("productDesc") + "&" + "money="
                + paramsMap.get("money") + "&" + "roleID=" + paramsMap.get("roleID") + "&" + "roleName=" + paramsMap.get("roleName") + "&"
                + "serverID=" + paramsMap.get("serverID") + "&" + "serverName=" + paramsMap.get("serverName") + "&" + "extension="
                + paramsMap.get("extension");
        if (paramsMap.get("notifyUrl") != null && !paramsMap.get("notifyUrl").equals("")) {
            sb += "&notifyUrl=" + paramsMap.get("notifyUrl");
        }
        sb += "&" + secretKey;
        String temp = URLEncoder.encode(sb, "UTF-8");
        return "md5".equalsIgnoreCase(signType) ? EncryptUtils.md5(temp).toLowerCase(Locale.getDefault())
                : RSAUtils.sign(temp, privateKey, "UTF-8");
    }

    void logDebug(String msg) {
        Log.d("GoogleSDK", msg);
    }

    /**
     * Posts the order to the game server on a background thread; the reply is handled on the main
     * thread in onPostExecute.
     */
    class GetOrderIdTask extends AsyncTask<PayParams, Void, Map<String, Object>> {

        @Override
        protected Map<String, Object> doInBackground(PayParams... params) {
            // Sets the shared reqParams, so the configuration callback and later steps see this
            // order.
            MainSDK.this.reqParams = params[0];
            // Request an order id from the game server
            Map<String, String> paramsMap = new HashMap<String, String>();
            try {
                paramsMap.put("userID", String.valueOf(U8SDK.getInstance().getUToken().getUserID()));
                paramsMap.put("productID", reqParams.getProductId());
                paramsMap.put("productName", reqParams.getProductName());
                paramsMap.put("productDesc", reqParams.getProductDesc());
                // 项目中使用的单位是元,后台使用的是分
                paramsMap.put("money", String.valueOf(reqParams.getPrice() * 100));
                paramsMap.put("roleID", reqParams.getRoleId());
                paramsMap.put("roleName", reqParams.getRoleName());
                paramsMap.put("serverID", reqParams.getServerId());
                paramsMap.put("serverName", reqParams.getServerName());
                paramsMap.put("extension", reqParams.getExtension());
                // Each value is logged, then nulls are replaced with "0" so that neither the
                // signature string nor the post carries a null. setValue is not a structural
                // change, so it is allowed while iterating.
                for (Map.Entry<String, String> item : paramsMap.entrySet()) {
                    logDebug(item.getKey() + "=" + item.getValue());
                    if (item.getValue() == null) {
                        item.setValue("0");
                    }
                }
                // Added after the null loop with the value "0". Because it is non-empty,
                // generateSign appends it to the signed string.
                paramsMap.put("notifyUrl", "0");

                paramsMap.put("signType", "md5");
                // The sign is computed from the map as filled so far, so it covers every field
                // added above it.
                paramsMap.put("sign", generateSign("md5", paramsMap));
            } catch (Exception e) {
                e.printStackTrace();
            }

            String result = U8HttpUtils.httpPost(getOrderIdUrl, paramsMap);

            logDebug("get order result:" + result);

            Map<String, Object> resultMap = new HashMap<String, Object>();
            // The params travel with the raw reply because onPostExecute receives only this map.
            resultMap.put("params", reqParams);
            resultMap.put("result", result);
            return resultMap;
        }

        @Override
        protected void onPostExecute(Map<String, Object> resultMap) {
            try {
                String result = (String) resultMap.get("result");
                PayParams params = (PayParams) resultMap.get("params");
                JSONObject resObject = new JSONObject(result);
                int successCode = 1;
                // Only a state of 1 counts as success; any other state is just logged and no
                // dialog is shown.
                if (resObject.getInt("state") == successCode) {
                    // The server returns pay-way settings in data.extension, with the same keys as
                    // the mode-3 product JSON.
                    String extension = resObject.getJSONObject("data").optJSONObject("extension").toString();
                    String orderID = resObject.getJSONObject("data").optString("orderID");

                    JSONObject extensionJson = new JSONObject(extension);

                    String productId = extensionJson.optString("productId");
                    int showLevel = extensionJson.optInt("level");
                    boolean showAble = extensionJson.optBoolean("show");
                    String payWayStr = extensionJson.optString("payWay");
                    boolean newPay = extensionJson.optBoolean("newPay");
                    String packageName = extensionJson.optString("packageName");
                    String payClassName = extensionJson.optString("payClassName");

                    if (newPay && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(payClassName)) {
                        params.setExtension(extension);
                    }

                    List<Integer> payWays = new ArrayList<Integer>();

                    // Unlike mode 3, each token is parsed without a digit check. An empty payWay
                    // here gives GOOGLE then MOL, and a hidden config or a low role level gives
                    // GOOGLE only.
                    if (showAble && params.getRoleLevel() >= showLevel) {
                        if (!TextUtils.isEmpty(payWayStr)) {
                            String[] payWayStrArray = payWayStr.split("&");
                            Log.d("MainSDK", "payWayStr:" + payWayStr);
                            Log.d("MainSDK", "payWayCount:" + payWayStrArray.length);

                            for (String payWay : payWayStrArray) {

                                Log.d("MainSDK", "payway:" + payWay);
                                payWays.add(Integer.parseInt(payWay));
                                Log.d("MainSDK", payWays.size() + "");
                            }
                        } else {
                            payWays.add(PayWayItem.GOOGLE);
                            payWays.add(PayWayItem.MOL);
                        }
                    } else {
                        payWays.add(PayWayItem.GOOGLE);
                    }

                    params.setProductId(productId);
                    // The server's order ID is attached so that the chosen channel can use it as
                    // its reference.
                    params.setOrderID(orderID);
                    logDebug("orderid3:" + orderID);

                    items = new PayWayItem[payWays.size()];

                    for (int i = 0; i < payWays.size(); ++i) {
                        int payWayId = payWays.get(i);
                        // Every ID gets a slot, including those for which getInstance returns
                        // null; no entries are filtered out.
                        items[i] = PayWayItem.getInstance(payWayId, U8SDK.getInstance().getContext());
                    }

                    payDialog = PayDialog.create(U8SDK.getInstance().getContext(), items, params);
                    payDialog.show();
                } else {
                    logDebug("get orderID failed!!error response from game-server");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

}

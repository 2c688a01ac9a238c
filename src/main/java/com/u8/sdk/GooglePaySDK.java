/*
 * Wraps Google Play in-app billing behind a shared instance whose setup must finish before any
 * query or purchase runs. initSDK reads the public key and notify URL, starts IabHelper setup, and
 * registers listeners so login and activity events reach the helper. Each pay call first queries
 * owned purchases: these are posted with their SKU details to the notify server on a worker
 * thread, and a nonzero "state" reply leads to consuming them on the UI thread. The purchase flow
 * starts only when the requested product is not already owned. Pay params are saved under the
 * order ID, which travels as developer payload and is read back after consumption to build the
 * PayResult.
 */
package com.u8.sdk;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.u8.sdk.gpay.IabHelper;
import com.u8.sdk.gpay.IabResult;
import com.u8.sdk.gpay.Inventory;
import com.u8.sdk.gpay.Purchase;
import com.u8.sdk.gpay.SkuDetails;
import com.u8.sdk.log.Log;
import com.u8.sdk.utils.U8HttpUtils;
import com.u8.sdk.verify.UToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK包装类，内部调用第三方SDK进行操作
 * 
 * 支付流程：客户端支付->验证服务器确认支付->客户端消耗产品
 */
public class GooglePaySDK {
	private String publicKey;
	private String notifyServerUrl;

	private IabHelper mHelper;

	private Activity context;

	private static GooglePaySDK googleSDK;
	
	private boolean isInit;

	private GooglePaySDK() {
	}

	/**
	 * Creates the instance on first call; later calls return the same object, so helper state and
	 * isInit are shared by all callers.
	 */
	public static GooglePaySDK getInstance() {
		if (googleSDK == null) {
			googleSDK = new GooglePaySDK();
		}
		return googleSDK;
	}

	/**
	 * Params are parsed first because the private initSDK builds the IabHelper with publicKey.
	 */
	public void initSDK(SDKParams params){
		parseSDKParams(params);
		initSDK(U8SDK.getInstance().getContext());
	}
	
	private void initSDK(Activity context){

		logDebug("start init");

		this.context = context;
		mHelper = new IabHelper(context, publicKey);
		mHelper.enableDebugLogging(true);
		// Setup is asynchronous, so isInit stays false until this callback succeeds; until then
		// queryInventoryAsync, and therefore pay, does nothing.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				logDebug(result.getMessage());
				if (result.isFailure()) {
					logDebug("init failed！");
					U8SDK.getInstance().onResult(22, "there was a problem"+ result);
				} else {
					logDebug("init suc！");
					U8SDK.getInstance().onResult(1,"init success"+result);
					isInit = true;
				}
			}
		});

		// After login, the inventory is queried with null params, which reports leftover owned
		// purchases to the server without starting a purchase.
		U8SDK.getInstance().setSDKListener(new DefaultU8SDKListener() {
			
			@Override
			public void onAuthResult(UToken token) {
				if(isSDKInit()){
					queryInventoryAsync(null);
				}
			}
			
		});
		U8SDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
			
			@Override
			public void onStart() {
				logDebug("start called");
				super.onStart();
			}
			
			@Override
			public void onDestroy() {
				logDebug("destroy called");
				dispose();
			}
			
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				// The helper gets the result of the purchase screen opened by startPay and routes
				// it to the purchase listener; the event is also logged and passed to the base
				// adapter.
				if (mHelper == null)
					return;
				if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {

					super.onActivityResult(requestCode, resultCode, data);

				}
				logDebug("onActivityResult(" + requestCode + ","+ resultCode + "," + data);
				super.onActivityResult(requestCode, resultCode, data);
			}
			
		});
		
	}
	
	private void parseSDKParams(SDKParams params) {
		this.notifyServerUrl = params.getString("notifyServerUrl_google");
		this.publicKey = params.getString("publicKey");
	}
	

	void logDebug(String msg){
		Log.d("GoogleSDK", msg);
	}
	

	public void pay(Activity context,PayParams data){
		queryInventoryAsync(data);
	}
	
	
	/**
	 * Runs on the worker thread started in queryInventoryAsync, because httpPost returns the
	 * server reply directly to this thread.
	 */
	private void notifyServerPayment(final List<Purchase> infos,final List<SkuDetails> skuDetailsList,final PayParams data){
		JSONArray objs = new JSONArray();
		try {
			// Entry i joins infos.get(i) with skuDetailsList.get(i), so both lists must share one
			// order; a JSON error ends the loop and only the entries built so far are posted.
			for(int i = 0;i < infos.size();i++){
				JSONObject obj = new JSONObject();
				obj.put("title", skuDetailsList.get(i).getTitle());
				obj.put("description", skuDetailsList.get(i).getDescription());
				obj.put("currency_code", skuDetailsList.get(i).getCurrency_code());
				obj.put("amount_micros", skuDetailsList.get(i).getAmount_micros());
				obj.put("price", skuDetailsList.get(i).getPrice());
				
				obj.put("developerPayload", infos.get(i).getDeveloperPayload());
				obj.put("orderId", infos.get(i).getOrderId());
				obj.put("packageName", infos.get(i).getPackageName());
				obj.put("productId", infos.get(i).getSku());
				obj.put("purchaseState", infos.get(i).getPurchaseState());
				obj.put("purchaseTime", infos.get(i).getPurchaseTime());
				obj.put("purchaseToken", infos.get(i).getToken());
				
				objs.put(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("channelID", U8SDK.getInstance().getCurrChannel()+"");
		params.put("purchaseJsonData", objs.toString());
		params.put("userID", U8SDK.getInstance().getUToken().getUserID()+"");
		String result = U8HttpUtils.httpPost(notifyServerUrl, params);
		Log.e("GooGlePaySDK", "---------------------------------"+params);
		Log.e("GooGlePaySDK", "---------------------------------"+result);
		logDebug(result);
		logDebug("vertify response:" + result);
		// Defaults to 0, so an unparsable reply or a missing state skips consumption and the
		// purchases are reported again on the next query; a reply such as {"state":1} leads to
		// consumption.
		int resultCode = 0;
		try {
			JSONObject json = new JSONObject(result);
			resultCode = json.getInt("state");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (resultCode != 0) {
			// Consumption is started from the UI thread, leaving this worker thread after the
			// server call.
			U8SDK.getInstance().getContext().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					consumeAsync(infos,skuDetailsList,data);
				}
			});
		}
	}

	/**
	 * Null data means a report-only pass; non-null data also decides whether to start a new
	 * purchase.
	 */
	private void queryInventoryAsync(final PayParams data) {
		if(isSDKInit()){
			try {
				mHelper.queryInventoryAsync(true, null, null, new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {
						if(result.isFailure()){
							return;
						}
						// 设备中已存在的购买记录
						final List<Purchase> purchases = inv.getAllPurchases();
						logDebug("all products counts:" + purchases.size());
						
						final List<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>();
						
						boolean isContain = false;
						
						for (int i = 0; i < purchases.size(); i++) {
							Purchase purchase = purchases.get(i);
							SkuDetails details = inv.getSkuDetails(purchase.getSku());
							logDebug(details.getSku());
							// skuDetailsList is filled in the same order as purchases, and
							// notifyServerPayment relies on that index pairing.
							skuDetailsList.add(i, details);
							// Marks that the requested product is already owned and must be
							// consumed before it can be bought again.
							if(data != null && data.getProductId().equals(purchase.getSku())){
								isContain = true;
							}
						}
						
						// The server is contacted only when at least one owned purchase exists.
						if(purchases.size() > 0)
						new Thread(new Runnable() {
							@Override
							public void run() {
								notifyServerPayment(purchases,skuDetailsList,data);
							}
						}).start();
						
						// 未消耗的同一商品存在时，先消耗后再发起支付
						if(data != null && !isContain){
							startPay(data);
						}
					}
				});
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void startPay(final PayParams data){
		// Params are stored under the order ID, which is also passed as developer payload so
		// consumeAsync can find them again.
		SharedPreferencesUtils.setParam(U8SDK.getInstance().getContext(), data.getOrderID(), new Gson().toJson(data));
        try {
        	mHelper.launchPurchaseFlow(context, data.getProductId(), 2048, new IabHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					if (result.isFailure()) {
						logDebug("pay failed！");
						U8SDK.getInstance().onResult(11,"error purchasing" + result);
					} else {
						logDebug("pay suc！");
						U8SDK.getInstance().onResult(10,"success purchasing" + result);
						// A second query with null params posts the new purchase to the server,
						// and consumption follows the server's reply.
						queryInventoryAsync(null);
					}
				}
			},data.getOrderID());
        }catch (Exception e) {
        	e.printStackTrace();
		}
	}

	/** 客户端消耗产品 */
	private void consumeAsync(final List<Purchase> infos,final List<SkuDetails> skuDetailsList,final PayParams data) {
		// Without a helper or purchase list there is nothing to consume.
		if (mHelper == null || infos == null)
			return;
		try {
			mHelper.consumeAsync(infos, new IabHelper.OnConsumeMultiFinishedListener() {
				@Override
				public void onConsumeMultiFinished(final List<Purchase> purchases,	final List<IabResult> results) {
					if (mHelper == null)
						return;
					for(IabResult r:results){
						// results.indexOf(r) gives the index used to pair each result with its
						// purchase.
						if(data != null && data.getProductId().equals(purchases.get(results.indexOf(r)).getSku())){
							if (r.isSuccess()) {
								logDebug("consume suc！");
								// After the requested product is consumed, the query runs again
								// with data; it is no longer owned, so startPay is reached.
								queryInventoryAsync(data);
								// 继续之前中断的支付
							} else {
								logDebug("consume failed！");
							}
						}
						try {
							PayResult payResult = new PayResult();
							Purchase purchase = purchases.get(results.indexOf(r));
							// The developer payload is the order ID saved by startPay; a PayResult
							// is sent only when the stored JSON deserializes to a non-null
							// PayParams.
							PayParams savedParams = new Gson().fromJson((String) SharedPreferencesUtils.getParam(U8SDK.getInstance().getContext(), purchase.getDeveloperPayload(), ""), PayParams.class);
							if(savedParams != null){
								payResult.setProductID(savedParams.getProductId());
								payResult.setProductName(savedParams.getProductName());
								payResult.setExtension(new Gson().toJson(savedParams));
								U8SDK.getInstance().onPayResult(payResult);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from the activity onDestroy callback; mHelper keeps its reference after disposal.
	 */
	private void dispose() {
		logDebug("dipose called");
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * isInit becomes true only in the successful setup callback and is never reset here.
	 */
	public boolean isSDKInit() {
		return isInit;
	}

	
}

/*
 * Runs Adyen payments and reports each successful result to a server, keeping failed reports for
 * later resends. init reads the session and callback URLs and the device locale, then starts a
 * resend timer for any reports cached by earlier runs. pay starts a PaymentRequest whose data
 * callback posts a signed order to the session URL and hands the returned payment data back to
 * Adyen. When a payment ends authorised or received, payCallback posts the payload to the callback
 * URL. A failed post is appended by save to a JSON array in the "Adyen" preferences, and postDelay
 * with Repost resend that array on a timer. init must run before pay, because both URLs and the
 * locale codes come from it.
 */
package com.u8.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.WindowManager;

import com.adyen.core.PaymentRequest;
import com.adyen.core.interfaces.HttpResponseCallback;
import com.adyen.core.interfaces.PaymentDataCallback;
import com.adyen.core.interfaces.PaymentRequestListener;
import com.adyen.core.models.Payment;
import com.adyen.core.models.PaymentRequestResult;
import com.adyen.core.utils.AsyncHttpClient;
import com.u8.sdk.log.Log;
import com.u8.sdk.plugin.U8CustomService;
import com.u8.sdk.utils.EncryptUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdyenSDK {
	
	private String AdyenSessionURL;
	private String AdyenCallBackURL;
	private String countryCode;
	private String languageCode;
	/**
	 * These three hold the values of the most recent payment-data request and are read again by
	 * onPaymentResult for the server report.
	 */
	private String orderID;
	private String currency;
	private String price;
	private static AdyenSDK instance;
	private String TAG = AdyenSDK.class.getSimpleName();
	
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static AdyenSDK getInstance(){
		if(instance == null){
			instance = new AdyenSDK();
		}
		return instance;
	}
	
	/**
	 * The locale is captured once here, so later changes to the device locale are not picked up by
	 * pay.
	 */
	public void init(final SDKParams sdkParams){
		AdyenSessionURL = sdkParams.getString("AdyenSessionURL");
		AdyenCallBackURL = sdkParams.getString("AdyenCallBackURL");
		Locale locale = Locale.getDefault();
		languageCode=locale.getLanguage(); //en, zh,fr...
		countryCode=locale.getCountry(); //US, CN,FR...
		postDelay();
	}
	
	public void pay(final PayParams params){
		MyLog("AdyenSessionURL", AdyenSessionURL);
		MyLog("AdyenCallBackURL", AdyenCallBackURL);
		// Adyen calls the listener twice per payment: first for payment data, with a token, then
		// with the final result.
		final PaymentRequest paymentRequest = new PaymentRequest(U8SDK.getInstance().getContext(), new PaymentRequestListener() {
		    @Override
		    public void onPaymentDataRequested(@NonNull PaymentRequest paymentRequest, @NonNull String token, @NonNull PaymentDataCallback paymentDataCallback) {
                // Stays null when params is null, and encode then sends the text "null"; the order
                // fields keep whatever the previous payment left in them.
                String shopperLocale = null;
                if(params!=null)
                {
                	orderID = params.getOrderID();
                	currency = params.getCurrencyCode();
                	if (currency == null) {
                		MyLog("currency", "currency为空");
                		currency = "USD";
					}
                	price = String.valueOf(params.getPrice());
                	MyLog("orderID", orderID);
                	MyLog("currency", currency);
                	MyLog("price", price);
                	// Joins the two codes, e.g. "en" and "US" give "en-US".
                	shopperLocale = languageCode+"-"+countryCode;
                	Log.e("shopperLocale", shopperLocale);
                }
                else
				{
					MyLog("获取params", "params为空");
				}
		        // Fields are concatenated with no separators before MD5, e.g. order "A1", price
		        // "9.99", currency "USD" give "A19.99USD" + token + "A1", so any check of sign has
		        // to rebuild this exact string.
		        String str = orderID+price+currency+token+orderID;
				String sign = EncryptUtils.md5(str);
		        Map<String, String> headers = new HashMap<String, String>();
		        // Form-encoded body in which every value goes through encode, so a null value
		        // arrives as the text "null" instead of being left out.
		        String data = "orderID="+encode(orderID)+"&price="+encode(price)+"&currency="+encode(currency)+"&token="+encode(token)+"&sign="+encode(sign)+"&shopperLocale="+encode(shopperLocale)+"&countryCode="+encode(countryCode);
		        MyLog("请求串", data);
		        AsyncHttpClient.post(AdyenSessionURL, headers, data, new HttpResponseCallback() {
		        	@Override
		        	public void onSuccess(byte[] data) {
		        		final String responseData = new String(data);
		        		Log.i("AsyncHttpClient", "请求成功"+responseData);
		        		try {
		        			JSONObject jsonObject = new JSONObject(responseData);
		        			int state = jsonObject.optInt("state");
		        			// State 1 means a session was created, and its data string is passed
		        			// to Adyen as bytes in the platform default charset.
		        			if (state == 1) {
		        				paymentDataCallback.completionWithPaymentData(jsonObject.optString("data").getBytes());
		        			}
		        			else {
		        				// For any other state, data carries a message for the user; the
		        				// request is cancelled before a dialog offers a customer-service
		        				// button.
		        				String message = jsonObject.optString("data");
		        				Log.i("AsyncHttpClient", "show Dialog");
		        				paymentRequest.cancel();
		        				ShowDialog("Message", message, U8SDK.getInstance().getContext(), "Service", "Cancle");
		        			}
		        		} catch (Exception e) {
		        			// An unparseable response, or any exception thrown in the branches
		        			// above, is routed to onFailure so the user sees the generic failure
		        			// dialog.
		        			Log.i("AsyncHttpClient", "response是无效的	Data:"+responseData);
		        			onFailure(e);
		        		}
		        	}
		        	@Override
		        	public void onFailure(Throwable throwable) {
		        		MyLog("Adyen 创建会话失败", "");
		        		// Cancelling ends the Adyen flow, so the user can only retry by calling
		        		// pay again.
		        		paymentRequest.cancel();
		        		 /* use Builder class for creating dialog */
				        final AlertDialog.Builder builder = new AlertDialog.Builder(U8SDK.getInstance().getContext());
				        /* set title for dialog */
				        builder.setTitle("Message");
				        /* set message for dialog */
				        builder.setMessage("Payment failed, please try again later!");
				        /* add "CANCEL" to Dialog */
				        builder.setPositiveButton("Cancle",
				                new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}});
				        /* create alert dialog */
				        AlertDialog alertDialog = builder.create();
				        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
				        WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
				        wmlp.gravity = Gravity.CENTER;
			            alertDialog.getWindow().setAttributes(wmlp);
				        // With outside touches ignored, the button is the only way to close this
				        // dialog.
				        alertDialog.setCanceledOnTouchOutside(false);
				        alertDialog.show();
					}
		        });
		    }
		    @Override
		    public void onPaymentResult(@NonNull PaymentRequest paymentRequest, @NonNull PaymentRequestResult paymentRequestResult) {
		        // Only a processed result with status AUTHORISED or RECEIVED counts as paid; any
		        // other outcome is only logged and nothing is reported to the server.
		        if (paymentRequestResult.isProcessed() &&
		        		(paymentRequestResult.getPayment().getPaymentStatus() == Payment.PaymentStatus.AUTHORISED ||
		                paymentRequestResult.getPayment().getPaymentStatus() == Payment.PaymentStatus.RECEIVED)) 
		        {
		        	Log.e("Adyen", "付款成功！");
		        	payCallback(paymentRequestResult.getPayment().getPayload(), orderID);
		        } 
		        else 
		        {
		        	Log.e("Adyen", "付款失败！");
		        }
		    }
		});
		paymentRequest.start();
	}
	
	/**
	 * 支付结果回调
	 */
	private void payCallback(String payload, String orderID){
    	// Sign is the MD5 of orderID + payload + orderID, and the encoded body is built once so
    	// that the identical string can be cached and later resent by Repost.
    	Map<String, String> headers = new HashMap<String, String>();
    	String sign = EncryptUtils.md5(orderID+payload+orderID);
    	final String curlStr = "orderID="+encode(orderID)+"&payload="+encode(payload)+"&sign="+encode(sign);
    	AsyncHttpClient.post(AdyenCallBackURL, headers, curlStr, new HttpResponseCallback() {
			@Override
			public void onSuccess(byte[] data) {
				String reString = new String(data);
				MyLog("payCallback", "支付结果回掉成功"+reString);
			}
			@Override
			public void onFailure(Throwable throwable) {
				MyLog("payCallback", "支付结果回掉失败");
				save(curlStr);
			}
		});
	}
	
	/**
	 * The dialog always shows the fixed title "Message", is centered and cannot be closed by
	 * touching outside; each button is added only when its label is non-null, and the negative one
	 * opens U8CustomService.
	 */
	private void ShowDialog(String title, String message, Context context, final String NegativeItem, final String PositiveItem) {
	
	        /* use Builder class for creating dialog */
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	
	
	        /* set title for dialog */
	        builder.setTitle("Message");
	        /* set message for dialog */
	        builder.setMessage(message);
	        
	        /* add negative button to Dialog */
	        if (NegativeItem != null) {
				 builder.setNegativeButton(NegativeItem,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        Log.e("AlertDialog", NegativeItem);
	                        U8CustomService.getInstance().show();
	                    }
	                });
			}

	        /* add positive button to Dialog */
	        if (PositiveItem != null) {
	        	 builder.setPositiveButton(PositiveItem,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        Log.e("AlertDialog", PositiveItem);
		                        dialog.dismiss();
		                    }
		                });
			}

	        /* create alert dialog */
	        AlertDialog alertDialog = builder.create();
	        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);

	        WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
	        wmlp.gravity = Gravity.CENTER;
            alertDialog.getWindow().setAttributes(wmlp);
	        alertDialog.setCanceledOnTouchOutside(false);
	        alertDialog.show();
	
	}
	
	/**
	 * Shares this object's monitor with Repost's removals, so appends and removals of the "Data"
	 * array don't interleave. A stored array that fails to parse throws, and the new entry is then
	 * dropped with only a stack trace.
	 */
	private synchronized void save(String data){
		SharedPreferences settings = U8SDK.getInstance().getContext().getSharedPreferences("Adyen", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		String jsonArrayStr = settings.getString("Data", null);
		JSONArray jsonArray = null;
		try {
			if(jsonArrayStr != null){
				jsonArray = new JSONArray(jsonArrayStr);
				jsonArray.put(data);
			}
			else {
				jsonArray = new JSONArray();
				jsonArray.put(data);
			}
			editor.putString("Data", jsonArray.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("jsonArray", settings.getString("Data", null));
		// Every failed report starts another timer over the whole cache, so several timers can
		// resend the same entries at once.
		postDelay();
	}
	
	/**
	 * Number of Repost rounds each timer runs before it stops.
	 */
	int REPEATTIME = 3;
	private void postDelay(){
		final SharedPreferences adyen = U8SDK.getInstance().getContext().getSharedPreferences("Adyen", Context.MODE_PRIVATE);
		String jsonArrayStr = adyen.getString("Data", null);
		try {
			if(jsonArrayStr != null){
				final JSONArray jsonArray = new JSONArray(jsonArrayStr);
				Log.e("Adyen", "共有"+jsonArray.length()+"次未post成功!");
				final Timer timer = new Timer();
				// Runs first after 20 s and then every 20 s. With repeatTime starting at 3, the
				// ticks leave 2, 1 and 0 and each runs Repost; the fourth tick reaches -1 and
				// cancels.
				timer.schedule(new TimerTask() {
					int repeatTime = REPEATTIME;
					@Override
					public void run() {
						repeatTime -- ;
						if (repeatTime < 0) {
							timer.cancel();
						}else if (Repost(adyen, jsonArray).length() == 0) {
							timer.cancel();
						}
					}
				}, 20000, 20000);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts every entry of the timer's copy without waiting for answers and returns that same
	 * array at once; successful responses remove entries later on the network callback.
	 */
	private synchronized JSONArray Repost(final SharedPreferences adyen,final JSONArray jsonArray){
		Map<String, String> headers = new HashMap<String, String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			final int finalI = i;
			try {
				final String posted = jsonArray.getString(i);
				// cached entries are failed pay-result callbacks, so they go to the callback URL
				AsyncHttpClient.post(AdyenCallBackURL, headers, posted, new HttpResponseCallback() {
					@Override
					public void onSuccess(byte[] data) {
						String reString = new String(data);
						try {
							JSONObject jsonObject = new JSONObject(reString);
							// Compared as a string, so a state of 1 counts whether it is sent as a
							// JSON number or as the string "1", since optString converts both.
							if (jsonObject.optString("state").equals("1")) {
								synchronized (AdyenSDK.this) {
									// earlier removals shift the indexes, so the posted entry is looked up, in this timer's
									// copy and in the saved cache, which other timers and later failures change too
									JSONArray cache = new JSONArray(adyen.getString("Data", "[]"));
									for (JSONArray array : new JSONArray[]{jsonArray, cache}) {
										for (int j = 0; j < array.length(); j++) {
											if (posted.equals(array.optString(j))) {
												array.remove(j);
												break;
											}
										}
									}
									adyen.edit().putString("Data", cache.toString()).commit();
								}
								// finalI is the entry's index at the time it was sent, which can
								// differ from its index once earlier entries have been removed.
								Log.e("Repost", "第--"+finalI+"--条缓存订单提交成功");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(Throwable throwable) {
						Log.e("Repost", "第--"+finalI+"--条缓存订单提交失败");
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
		
	}
	
	/**
	 * String.valueOf turns null into "null" before encoding; UTF-8 support is required of every
	 * Java platform, so the catch branch is not expected to run.
	 */
	private String encode(String value){
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Label and message are separated by a tab in a single log line.
	 */
	private void MyLog(String label, String message){
		Log.i(TAG, label+"	"+message);
	}
	/**
	 * 关闭WiFi
	 */
	private void closeWifi(Context mContext) {
		// Turns Wi-Fi off only when it is currently on.
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if (wm.isWifiEnabled()) {
			wm.setWifiEnabled(false);
		}
	}
  
}

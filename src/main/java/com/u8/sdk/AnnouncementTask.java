/*
 * Shows a list of announcement pages one at a time in a dialog holding a WebView and tells the
 * caller when the last one is closed. show builds the dialog on the main thread and loads the URL
 * at currentIndex; the dialog appears only after the page finishes loading. Close advances
 * currentIndex and calls show again until every URL has been shown, then calls onClose. An
 * exception while building calls onFailed. currentIndex is never reset, so a task walks its list
 * only once.
 */
package com.u8.sdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

public class AnnouncementTask {

	/**
	 * Assigned in show before the page loads so that onPageFinished can find it.
	 */
	AlertDialog dialog;
	private int currentIndex = 0;

	/**
	 * An empty list makes urls.get(0) throw inside the try, which reports onFailed.
	 */
	public void show(final AnnouncementCallback callback,final  List<String> urls){
		

		U8SDK.getInstance().runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
                try{
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(U8SDK.getInstance().getContext());
                    WebView wv = new WebView(U8SDK.getInstance().getContext());
                    wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    wv.getSettings().setUseWideViewPort(true);
                    wv.getSettings().setLoadWithOverviewMode(true);
                    wv.setWebViewClient(new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Links containing "break" open in an external viewer with every
                            // "break" removed; other links stay inside the WebView.
                            if (url.contains("break")) {
                                Uri uri = Uri.parse(url.replace("break",""));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                U8SDK.getInstance().getContext().startActivity(intent);
                            }else {
                                view.loadUrl(url);
                            }
                            return true;
                        }


                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Also fires for each page navigated to inside the WebView, re-showing
                            // and resizing the same dialog. The size is 90% by 95% of the display,
                            // e.g. 1080x1920 gives 972x1824.
                            dialog.show();
                            DisplayMetrics dm = new DisplayMetrics();
                            U8SDK.getInstance().getContext().getWindowManager().getDefaultDisplay().getMetrics(dm);
                            dialog.getWindow().setLayout((int)(dm.widthPixels*0.9), (int)(dm.heightPixels*0.95));
                        }

                    });

                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.getSettings().setDomStorageEnabled(true);
                    wv.setOnTouchListener(new View.OnTouchListener() {   //屏蔽webview的滑动事件.
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Dropping only move events stops the page from scrolling while taps
                            // still reach its links.
                            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                return true;
                            }
                            return false;
                        }
                    });
                    builder.setTitle(null);
                    builder.setView(wv);
                    // Not cancellable, so Close is the only way forward and every page is seen.
                    builder.setCancelable(false);
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            currentIndex++;
                            // With three URLs, closing at index 0 and 1 shows the next page; after
                            // the third, currentIndex equals 3, the list size, and onClose fires.
                            if (urls.size() != currentIndex) {
                                //显示下一条公告
                                show(callback,urls);
                            }else {
                                callback.onClose();
                            }
                        }
                    });
                    dialog = builder.create();
                    wv.loadUrl(urls.get(currentIndex));
                }catch (Exception e){
                    e.printStackTrace();
                    callback.onFailed();
                }
			}
		});
		
	}
	
	public interface AnnouncementCallback{
		public void onClose();
		public void onFailed();
	}
}

/*
 * Shows a dialog that lets a logged-in user bind the current account to another login type. Up to
 * four buttons are filled from loginTypes, with codes 1, 3, 4 and 5 mapped to labels and images,
 * and the button at currentIndex is disabled and drawn as selected. Clicking a button shows a
 * progress overlay, records its index and starts that login with this dialog as the LoginCallback.
 * success sends the new credentials with the current user token to the bind URL on a worker
 * thread, then saves and redraws on state 1; failed and a ten-second timer close the overlay.
 */
package com.u8.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.u8.sdk.GoogleGameSDK;
import com.u8.sdk.R;
import com.u8.sdk.SharedPreferencesUtils;
import com.u8.sdk.U8SDK;
import com.u8.sdk.log.Log;
import com.u8.sdk.plugin.U8User;
import com.u8.sdk.ui.LoginCallback;
import com.u8.sdk.ui.LoginError;
import com.u8.sdk.ui.U8LoginActivity;
import com.u8.sdk.ui.U8LoginContext;
import com.u8.sdk.ui.UserResult;
import com.u8.sdk.util.BckgroundUtil;
import com.u8.sdk.util.FileUtil;
import com.u8.sdk.utils.U8HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BindDialog extends Dialog implements LoginCallback {


    /**
     * Root of the inflated layout. Every button lookup goes through it, including the redraw in
     * success.
     */
    private final View itemView;
    ImageView logoutBtn;
    /**
     * Login type codes in button order: the entry at position i is shown on the button at
     * buttonIds[i].
     */
    private final List<Integer> loginTypes;
    /**
     * Index into loginTypes of the active type. A click sets it before the login starts, so a
     * successful bind marks the clicked type as selected.
     */
    private int currentIndex;
    private final String message;
    /**
     * Only four slots exist, so the constructor gives no button to types after the fourth.
     */
    private int[] buttonIds = new int[]{R.id.bindBtn_1, R.id.bindBtn_2, R.id.bindBtn_3, R.id.bindBtn_4};
    /**
     * Progress overlay shown on click. success, failed and hudTimeout each dismiss it.
     */
    KProgressHUD hud;
    /**
     * Bound to the thread that builds the dialog; it runs hudTimeout after the delay.
     */
    private final Handler handler = new Handler();
    /**
     * Checks isShowing first, so a timer that fires after success or failed already closed the
     * overlay does nothing.
     */
    private Runnable hudTimeout;

    public BindDialog(@NonNull Context context, String message, List<Integer> loginTypes, int currentIndex) {
        super(context, R.style.CustomDialog);

        this.message = message;
        this.loginTypes = loginTypes;
        this.currentIndex = currentIndex;

        if (hud == null) {
            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setDimAmount(0.5f);

            hudTimeout = new Runnable() {
                @Override
                public void run() {
                    if (hud.isShowing()) {
                        hud.dismiss();
                    }
                }
            };

        }

        // The two-argument inflate attaches view_bind to the new RelativeLayout and returns that
        // wrapper, so itemView is the wrapper.
        itemView = LayoutInflater.from(context).inflate(R.layout.view_bind, new RelativeLayout(context));

        itemView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView tvMsg = itemView.findViewById(R.id.bindMsg);
        tvMsg.setText(this.message);

        logoutBtn = itemView.findViewById(R.id.logoutBtn);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout goes through U8User, and this handler leaves the dialog open.
                U8User.getInstance().logout();
            }
        });

        // Each of the first four types fills and wires its own button. For loginTypes [1, 3], only
        // bindBtn_1 and bindBtn_2 are made visible and labelled.
        for (int i = 0; i < loginTypes.size(); i++) {
            switch (i) {
                case 0:
                    setLoginButton(itemView.findViewById(R.id.bindBtn_1), loginTypes.get(i));
                    break;
                case 1:
                    setLoginButton(itemView.findViewById(R.id.bindBtn_2), loginTypes.get(i));
                    break;
                case 2:
                    setLoginButton(itemView.findViewById(R.id.bindBtn_3), loginTypes.get(i));
                    break;
                case 3:
                    setLoginButton(itemView.findViewById(R.id.bindBtn_4), loginTypes.get(i));
                    break;
                default:
                    break;
            }
        }
        setContentView(itemView);

        // All four buttons get an enabled state, but only buttons with a type get a background.
        // With loginTypes [1, 3] and currentIndex 1, bindBtn_2 is disabled and uses fb_select,
        // while bindBtn_1 uses google.
        for (int i = 0; i < buttonIds.length; i++) {

            View view = itemView.findViewById(buttonIds[i]);

            if (currentIndex == i) {
                view.setEnabled(false);
            } else {
                view.setEnabled(true);
            }
            if (loginTypes.size() > i) {
                switch (loginTypes.get(i)) {
                    case 1:
                        BckgroundUtil.setBackground(getContext(), view, currentIndex != i ? R.drawable.google : R.drawable.gg_select);
                        break;
                    case 5:
                        BckgroundUtil.setBackground(getContext(), view, currentIndex != i ? R.drawable.naver : R.drawable.nv_select);
                        break;
                    case 3:
                        BckgroundUtil.setBackground(getContext(), view, currentIndex != i ? R.drawable.facebook : R.drawable.fb_select);
                        break;
                    case 4:
                        BckgroundUtil.setBackground(getContext(), view, currentIndex != i ? R.drawable.kakao : R.drawable.kk_select);
                        break;
                    default:
                        break;
                }
            }

        }

    }

    /**
     * Picks the login flow from the type at currentIndex, so currentIndex must be set before the
     * call. Removing the pending timer first makes repeated clicks restart the countdown instead
     * of stacking timers. An unknown code starts no login, and the overlay stays up until the
     * timer fires.
     */
    private void startLogin() {
            // the login that the shown hud waits for gets ten seconds
            handler.removeCallbacks(hudTimeout);
            handler.postDelayed(hudTimeout, 10000);

            switch (loginTypes.get(currentIndex))
            {
                case 5:
                    U8LoginContext.getInstance().loginByNaver(this, U8SDK.getInstance().getContext());
                    break;
                case 3:
                    // Type 3 also passes the callbackManager from GoogleGameSDK, which none of the
                    // other flows take.
                    U8LoginContext.getInstance().loginByFacebook(this, GoogleGameSDK.getInstance().callbackManager, U8SDK.getInstance().getContext());
                    break;
                case 4:
                    U8LoginContext.getInstance().loginByKakao(this, U8SDK.getInstance().getContext());
                    break;
                case 1:
                    U8LoginContext.getInstance().loginByGoogleGame(this, U8SDK.getInstance().getContext());
                    break;
                default:
                    break;
            }


    }

    /**
     * Makes the button visible, labels it through getLoginTypeStr and attaches a click handler
     * only for codes 1, 3, 4 and 5. Any other code gives a visible button with an empty label and
     * no action.
     */
    private void setLoginButton(View btn, int type) {
        btn.setVisibility(View.VISIBLE);
        ((TextView) btn).setText(getLoginTypeStr(type));

        switch (type) {
            case 5:
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        hud.show();

                        // indexOf returns the first position of the code, so a code listed twice
                        // always selects its first button.
                        currentIndex = loginTypes.indexOf(type);
                        startLogin();
                    }
                });
                break;
            case 3:
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        hud.show();

                        currentIndex = loginTypes.indexOf(type);
                        startLogin();
                    }
                });
                break;
            case 4:
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        hud.show();

                        currentIndex = loginTypes.indexOf(type);
                        startLogin();
                    }
                });
                break;
            case 1:
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        hud.show();
                        currentIndex = loginTypes.indexOf(type);
                        startLogin();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void show() {

        // Sets the window attributes to 70% of the display width and 75% of its height before
        // showing. On a 1080 by 1920 display that is 756 by 1440. Sizing is skipped when getWindow
        // returns null.
        Window dialogWindow = this.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.CENTER);

            WindowManager m = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display d = m.getDefaultDisplay();
            int h = d.getHeight();
            int w = d.getWidth();

            lp.width = (int) (w * 0.7);
            lp.height = (int) (h * 0.75);
        }


        super.show();
    }

    /**
     * Maps 5, 3, 4 and 1 to display names, and any other code to "". The result is used both as
     * the button label and in the already-bound message.
     */
    private String getLoginTypeStr(int loginType) {

        String type = "";

        switch (loginType)
        {
            case 5:
                type = "Naver";
                break;
            case 3:
                type = "FaceBook";
                break;
            case 4:
                type = "KaKao";
                break;
            case 1:
                type = "Google Game";
                break;
            default:
                break;
        }

        return type;
    }

    @Override
    public void success(final UserResult result) {

        Log.d("CW", "success:" + result.getLoginType());

        // The bind request runs on a new thread because httpGet blocks. Every UI change it makes
        // is posted back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Starting from "{}" means a failed request still parses: optInt then gives 0 and
                // the user sees the failure toast.
                String response = "{}";

                try {

                    // Pairs the current user (app, channel, token and user id) with the new
                    // login's type, open id, name and access token.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("appID", U8SDK.getInstance().getAppID() + "");
                    params.put("channelID", U8SDK.getInstance().getCurrChannel() + "");
                    params.put("originalUserToken", U8SDK.getInstance().getUToken().getToken());
                    params.put("originalUserID", U8SDK.getInstance().getUToken().getUserID() + "");
                    params.put("targetUserType", result.getLoginType() + "");
                    params.put("targetOpenID", result.getOpenID());
                    params.put("targetOpenName", result.getOpenName());
                    params.put("targetAccessToken", result.getAccess_token());

                    response = U8HttpUtils.httpGet(GoogleGameSDK.getInstance().getBindUrl(), params);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    int state = jsonObject.optInt("state");

                    // State 1 is handled as a successful bind and 15 as an already-bound account.
                    // Any other value, including a missing state, counts as failure.
                    if (state == 1) {

                        Log.d("CW", "save account");

                        // The result is stored twice as JSON: once as "account" and once under its
                        // login type code, such as "4.cw" for type 4.
                        FileUtil.save(new Gson().toJson(result), "account");
                        FileUtil.save(new Gson().toJson(result), result.getLoginType() + "");
                        // Empties the file of the previously active type. It must run before
                        // currentLoginType is overwritten two lines below; otherwise the empty
                        // text would go to the new type's file.
                        FileUtil.save("", U8LoginActivity.currentLoginType + "");
                        // Records in preferences that a bind has succeeded.
                        SharedPreferencesUtils.setParam(getContext(), "isBindAccount", true);
                        U8LoginActivity.currentLoginType = result.getLoginType();


                        U8SDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(getContext(), "success", Toast.LENGTH_SHORT).show();

                                Log.d("CW", "refresh btn");

                                // After a bind the logout button appears, and the buttons are
                                // redrawn with the same enabled and image rules as the
                                // constructor, with the clicked type now selected.
                                logoutBtn.setVisibility(View.VISIBLE);
                                for (int i = 0; i < loginTypes.size(); i++) {

                                    View view = itemView.findViewById(buttonIds[i]);

                                    if (currentIndex == i) {
                                        view.setEnabled(false);
                                    } else {
                                        view.setEnabled(true);
                                    }
                                    switch (loginTypes.get(i)) {
                                        case 1:
                                            BckgroundUtil.setBackground(getContext(), view, currentIndex != i ? R.drawable.google : R.drawable.gg_select);
                                            break;
                                        case 5:
                                            BckgroundUtil.setBackground(getContext(), view, currentIndex != i ? R.drawable.naver : R.drawable.nv_select);
                                            break;
                                        case 3:
                                            BckgroundUtil.setBackground(getContext(), view, currentIndex != i ? R.drawable.facebook : R.drawable.fb_select);
                                            break;
                                        case 4:
                                            BckgroundUtil.setBackground(getContext(), view, currentIndex != i ? R.drawable.kakao : R.drawable.kk_select);
                                            break;
                                        default:
                                            break;
                                    }

                                }

                            }
                        });

                    } else if (state == 15) {

                        U8SDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(getContext(), "your " + getLoginTypeStr(result.getLoginType()) + " account is binded.", Toast.LENGTH_LONG).show();

                            }
                        });


                    } else {

                        U8SDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "binding failed ,please try again later!", Toast.LENGTH_SHORT).show();

                            }
                        });


                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response goes through failed, which shows the failure toast and
                    // closes the overlay. The dismissal below then runs as well.
                    failed(null);
                }


                // Runs after every outcome, so the overlay closes once the branch above has posted
                // its toast.
                U8SDK.getInstance().getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("CW", "dismis called");

                        hud.dismiss();

                    }
                });

            }
        }).start();


    }

    @Override
    public void failed(LoginError error) {

        Log.d("CW", "failed");
        U8SDK.getInstance().getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(getContext(), "binding failed ,please try again later!", Toast.LENGTH_SHORT).show();

                hud.dismiss();

            }
        });

    }


}

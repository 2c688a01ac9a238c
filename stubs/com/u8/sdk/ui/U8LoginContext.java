// Stand-in: the Naver, Facebook, Kakao and Google Play Games sign-in, which is not in these files.
// Each sign-in answers on the main thread: failed, unless a test's own call to signIn has put an
// account in for that login type, then success with that account.
package com.u8.sdk.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public class U8LoginContext {

    private static U8LoginContext instance;

    private static final Map<Integer, UserResult> accounts = new HashMap<Integer, UserResult>();

    public static U8LoginContext getInstance() {
        if (instance == null) {
            instance = new U8LoginContext();
        }
        return instance;
    }

    /** For tests only: the account that the next sign-in of its login type gives. */
    public static void signIn(UserResult account) {
        accounts.put(account.getLoginType(), account);
    }

    public void loginByGoogleGame(LoginCallback callback, Activity context) {
        login(1, callback);
    }

    public void loginByFacebook(LoginCallback callback, CallbackManager callbackManager, Activity context) {
        login(3, callback);
    }

    public void loginByKakao(LoginCallback callback, Activity context) {
        login(4, callback);
    }

    public void loginByNaver(LoginCallback callback, Activity context) {
        login(5, callback);
    }

    private void login(int loginType, final LoginCallback callback) {
        final UserResult account = accounts.get(loginType);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    callback.success(account);
                } else {
                    callback.failed(new LoginError("not signed in"));
                }
            }
        });
    }
}

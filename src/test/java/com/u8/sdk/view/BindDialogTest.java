/*
 * Checks BindDialog, which shows one button per login type for binding the logged-in game account.
 * Setup logs user 7 in under type 1 and shows the dialog. A test then prepares U8LoginContext's
 * next sign-in result and GameServer's /user/bind answer, and clicks a button. It checks the bind
 * request, the buttons' look, the saved account files, the isBindAccount flag and the current
 * login type.
 */
package com.u8.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.u8.sdk.GameExample;
import com.u8.sdk.GameServer;
import com.u8.sdk.R;
import com.u8.sdk.SharedPreferencesUtils;
import com.u8.sdk.U8SDK;
import com.u8.sdk.ui.U8LoginActivity;
import com.u8.sdk.ui.U8LoginContext;
import com.u8.sdk.ui.UserResult;
import com.u8.sdk.util.FileUtil;
import com.u8.sdk.verify.UToken;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BindDialogTest {

    private static final String BIND = "/user/bind";
    /**
     * The order matches the types passed in setup: 1, 5, 3, 4.
     */
    private static final int[] BUTTONS = {R.id.bindBtn_1, R.id.bindBtn_2, R.id.bindBtn_3, R.id.bindBtn_4};

    private GameExample.GameListener listener;
    private BindDialog dialog;

    @Before
    public void showDialog() throws Exception {
        GameServer.start();
        // Storage is reported as mounted before the game starts, ahead of the tests that read
        // account files through FileUtil.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        listener = GameExample.startGame();
        U8SDK.getInstance().onAuthResult(new UToken(7, "tok"));
        // The field is static, so each setup sets it afresh.
        U8LoginActivity.currentLoginType = 1;
        // Google, Naver, Facebook, Kakao; the game runs under the Google account
        dialog = new BindDialog(U8SDK.getInstance().getContext(), "Bind your account", Arrays.asList(1, 5, 3, 4), 0);
        dialog.show();
    }

    /** Each button's word and picture, and whether it is enabled. */
    private String buttons() {
        // Builds "word/picture" for each button, with "(off)" for a disabled one, e.g.
        // "Naver/naver "; trim drops the last space. It also asserts that every button is visible.
        StringBuilder sb = new StringBuilder();
        for (int id : BUTTONS) {
            View button = dialog.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            int picture = shadowOf(button.getBackground()).getCreatedFromResId();
            sb.append(((TextView) button).getText()).append('/').append(dialog.getContext().getResources().getResourceEntryName(picture)).append(button.isEnabled() ? " " : "(off) ");
        }
        return sb.toString().trim();
    }

    @Test
    public void showsAButtonForEachLoginTypeTheCurrentOneOff() {
        // The current type's button is expected to show its selected picture and to be disabled;
        // logout stays hidden until a bind.
        assertEquals("Google Game/gg_select(off) Naver/naver FaceBook/facebook KaKao/kakao", buttons());
        assertEquals(View.GONE, dialog.findViewById(R.id.logoutBtn).getVisibility());
    }

    @Test
    public void boundSignInSavesTheAccount() throws Exception {
        // The next sign-in is expected to return this type 5 user.
        U8LoginContext.signIn(new UserResult(5, "nv-1", "Kim", "at-1"));
        GameServer.answer(BIND, "{\"state\":1}");

        dialog.findViewById(R.id.bindBtn_2).performClick();

        GameServer.waitFor(() -> dialog.findViewById(R.id.logoutBtn).getVisibility() == View.VISIBLE);
        Map<String, String> bind = GameServer.requestsTo(BIND).get(0);
        // The bind pairs the original token and user id with the target type, open id and access
        // token.
        assertEquals("tok 7 5 nv-1 at-1", bind.get("originalUserToken") + " " + bind.get("originalUserID") + " "
                + bind.get("targetUserType") + " " + bind.get("targetOpenID") + " " + bind.get("targetAccessToken"));
        assertEquals("Google Game/google Naver/nv_select(off) FaceBook/facebook KaKao/kakao", buttons());
        assertTrue(FileUtil.read("account").contains("\"openID\":\"nv-1\""));
        // The account is also saved under its type's name, "5".
        assertEquals(FileUtil.read("account"), FileUtil.read("5"));
        assertEquals(true, SharedPreferencesUtils.getParam(dialog.getContext(), "isBindAccount", false));
        assertEquals(5, U8LoginActivity.currentLoginType);
    }

    @Test
    public void refusedBindsAndFailedSignInsChangeNoAccount() throws Exception {
        U8LoginContext.signIn(new UserResult(5, "nv-1", "Kim", "at-1"));
        GameServer.answer(BIND, "{\"state\":15}");
        dialog.findViewById(R.id.bindBtn_2).performClick();
        GameServer.waitFor(() -> "your Naver account is binded.".equals(ShadowToast.getTextOfLatestToast()));

        GameServer.answer(BIND, "{\"state\":2}");
        dialog.findViewById(R.id.bindBtn_2).performClick();
        GameServer.waitFor(() -> "binding failed ,please try again later!".equals(ShadowToast.getTextOfLatestToast()));

        // The latest toast already reads the failure text, so it is cleared; otherwise the next
        // wait would pass at once.
        ShadowToast.reset();
        dialog.findViewById(R.id.bindBtn_4).performClick(); // no Kakao account signs in
        GameServer.waitFor(() -> "binding failed ,please try again later!".equals(ShadowToast.getTextOfLatestToast()));

        // Only the two Naver clicks reached the server; the Kakao click, with no sign-in, sent
        // nothing.
        assertEquals(2, GameServer.requestsTo(BIND).size());
        // No account file was written, and reading it back gives an empty string.
        assertEquals("", FileUtil.read("account"));
        assertEquals(false, SharedPreferencesUtils.getParam(dialog.getContext(), "isBindAccount", false));
        assertEquals(1, U8LoginActivity.currentLoginType);
        assertEquals(View.GONE, dialog.findViewById(R.id.logoutBtn).getVisibility());
    }

    @Test
    public void logoutButtonSignsOutOfTheSdk() {
        dialog.findViewById(R.id.logoutBtn).performClick();

        // Logout is expected to clear the token and to hide its own button.
        assertTrue(listener.has("onLogout"));
        assertNull(U8SDK.getInstance().getUToken());
        assertFalse(dialog.findViewById(R.id.logoutBtn).isShown());
    }
}

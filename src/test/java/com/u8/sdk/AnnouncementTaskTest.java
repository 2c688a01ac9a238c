/*
 * Robolectric tests of how AnnouncementTask shows a list of notice pages. Before each test
 * GameExample.startGame runs. Each test calls show with a callback that records "closed" or
 * "failed", then drives the task's WebView client by hand, since Robolectric loads no real pages.
 */
package com.u8.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTaskTest {

    private static final String FIRST = GameServer.URL + "/notice/1";
    private static final String SECOND = GameServer.URL + "/notice/2";

    private final AnnouncementTask task = new AnnouncementTask();
    private final List<String> ended = new ArrayList<String>();
    /**
     * Records each ending in order, so a test can check for exactly one ending by comparing the
     * list's text.
     */
    private final AnnouncementTask.AnnouncementCallback callback = new AnnouncementTask.AnnouncementCallback() {
        @Override
        public void onClose() {
            ended.add("closed");
        }

        @Override
        public void onFailed() {
            ended.add("failed");
        }
    };

    @Before
    public void startGame() {
        GameExample.startGame();
    }

    /** The WebView of the task's dialog; Robolectric's renders nothing. */
    private WebView webView() {
        // Reads the private field named dialog of task.dialog by reflection; the WebView is that
        // AlertDialog's content view.
        AlertDialog dialog = ReflectionHelpers.getField(task.dialog, "dialog");
        return (WebView) shadowOf(dialog).getView();
    }

    /** Plays the page finishing, as the WebView would. */
    private AlertDialog finishPage(String url) {
        // Robolectric never finishes a load by itself, so onPageFinished is called directly.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), url);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void close(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work that the click posted to the main looper, so the next page's load happens
        // before the following assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsEachPageOnceLoadedThenCloses() {
        task.show(callback, Arrays.asList(FIRST, SECOND));
        assertEquals(FIRST, shadowOf(webView()).getLastLoadedUrl());
        // Loading alone must not show a dialog; the dialog appears only after onPageFinished.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AlertDialog first = finishPage(FIRST);
        assertTrue(first.isShowing());
        close(first);
        assertEquals(SECOND, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(ended.isEmpty());

        AlertDialog second = finishPage(SECOND);
        close(second);
        assertEquals("[closed]", ended.toString());
    }

    @Test
    public void breakLinksOpenOutsideOthersInPlace() {
        task.show(callback, Arrays.asList(FIRST));
        WebView page = webView();

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, GameServer.URL + "/break/shop");
        Intent outside = shadowOf(U8SDK.getInstance().getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // The break segment is removed from the address, leaving a double slash, and the rest
        // opens through an ACTION_VIEW intent.
        assertEquals(GameServer.URL + "//shop", outside.getDataString());

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, SECOND);
        assertEquals(SECOND, shadowOf(page).getLastLoadedUrl());
        // A link without the break segment loads in the same WebView and starts no Activity.
        assertNull(shadowOf(U8SDK.getInstance().getContext()).getNextStartedActivity());
    }

    @Test
    public void noPagesEndsInOnFailed() {
        task.show(callback, new ArrayList<String>());

        // An empty list reports failed at once, without waiting for any page.
        assertEquals("[failed]", ended.toString());
    }
}

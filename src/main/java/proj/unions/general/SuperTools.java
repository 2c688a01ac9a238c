package proj.unions.general;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The game's helpers for the resource update; the game calls init before it starts one.
 */
public class SuperTools {

    private static SuperTools instance;

    private Activity mActivity;
    private int mDots;

    private SuperTools() {
    }

    public static SuperTools getInstance() {
        if (instance == null) {
            instance = new SuperTools();
        }
        return instance;
    }

    /**
     * Every instance method except getSomeThing uses mActivity, so call this before any of them.
     */
    public void init(Activity activity) {
        mActivity = activity;
    }

    /** Where versions.txt is kept. */
    public String getDownloadResPath() {
        // Ends in "/", so callers append a bare file name.
        return mActivity.getFilesDir().getAbsolutePath() + "/download/";
    }

    /** Where the updated files go. */
    public String getAPKPath() {
        return mActivity.getFilesDir().getAbsolutePath() + "/apk/";
    }

    public void writeLocalFile(String name, String text) {
        try {
            // Overwrites the file. The name is relative to the files directory itself, not to
            // download/ or apk/.
            FileOutputStream out = new FileOutputStream(new File(mActivity.getFilesDir(), name));
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            L.d("writeLocalFile " + name + " failed: " + e.getMessage());
        }
    }

    public void deleteFile(String path) {
        deleteFile(new File(path));
    }

    public static void deleteFile(File file) {
        // The result of delete is dropped, so a file that is missing or a directory that is not
        // empty is left without notice.
        file.delete();
    }

    public void showErrorDialog(final String title, final String message) {
        // Posted to the UI thread, so this can be called from a download thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    /**
     * A run of dots that grows by one at each call up to three, started again when asked.
     */
    public synchronized String getSomeThing(boolean restart) {
        // restart gives "". After that the count runs 1, 2, 3, 1, ... because 3 % 3 + 1 is 1. It
        // is synchronized because callers may be on different threads.
        mDots = restart ? 0 : mDots % 3 + 1;
        return "...".substring(0, mDots);
    }
}

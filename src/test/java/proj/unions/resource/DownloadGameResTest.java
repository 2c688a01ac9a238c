/*
 * Runs DownloadGameRes against GameServer's CDN paths and checks the files it leaves. Setup writes
 * a local versions.txt of path,hash lines. Each test publishes a remote list and zipped files
 * under /cdn/zip_pkm/, then runs the update on its own thread and afterwards runs what that thread
 * posted to the main looper. Success shows as the callback "1 yes", and failure as the
 * Net_CallManager_ErrorResD alert.
 */
package proj.unions.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.u8.sdk.GameExample;
import com.u8.sdk.GameServer;
import com.u8.sdk.U8SDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import proj.unions.general.OnMyCallBack;
import proj.unions.general.SuperTools;
import proj.unions.general.Text;

@RunWith(RobolectricTestRunner.class)
public class DownloadGameResTest {

    private static final String CDN = "/cdn/zip_pkm/";

    private final List<String> received = new CopyOnWriteArrayList<String>();
    /**
     * Records each report as "code message", e.g. "1 yes".
     */
    private final OnMyCallBack callBack = new OnMyCallBack() {
        @Override
        public void onReceive(String message, int code, Object data) {
            received.add(code + " " + message);
        }
    };

    @Before
    public void startGame() throws Exception {
        GameServer.start();
        GameExample.startGame();
        SuperTools.getInstance().init(U8SDK.getInstance().getContext());
        // This is the local list the tests compare against: a.txt at hash aaa, b.txt at hash bbb.
        write(SuperTools.getInstance().getDownloadResPath() + "versions.txt", "/res/a.txt,aaa\n/res/b.txt,bbb\n");
    }

    private static void write(String path, String text) throws Exception {
        // Creates the parent folders that a fresh path lacks.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A one-entry zip, because each file is requested from the CDN as its path plus ".zip".
     */
    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.close();
        return bytes.toByteArray();
    }

    private void update(boolean needUpdate) throws Exception {
        // The tests expect requests at cdnUrl plus zip_pkm/; with needUpdate_res false the update
        // is expected not to fetch a list.
        JSONObject json = new JSONObject().put("newestVersion_res", 7).put("cdnUrl", GameServer.URL + "/cdn/")
                .put("soUrl", GameServer.URL + "/so/").put("needUpdate_res", needUpdate);
        Thread update = new Thread(new DownloadGameRes(U8SDK.getInstance().getContext(), callBack, json));
        update.start();
        // The join ends after 30 s without failing the test; idling afterwards runs the callbacks
        // and dialogs that the worker posted to the main looper.
        update.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsAndUnzipsOnlyTheChangedFiles() throws Exception {
        // Only b.txt's hash differs (bbb against ccc), so only res/b.txt.zip is expected to be
        // fetched and unzipped next to its path. The CRLF endings are kept when the list is saved.
        String versions = "/res/a.txt,aaa\r\n/res/b.txt,ccc\r\n/versions.txt,vvv\r\n";
        GameServer.answer(CDN + "versions.txt", versions);
        GameServer.answer(CDN + "res/b.txt.zip", zip("b.txt", "new b"));

        update(true);

        assertTrue(received.toString(), received.contains("1 yes"));
        String apk = SuperTools.getInstance().getAPKPath();
        assertEquals("new b", read(apk + "res/b.txt"));
        assertFalse(new File(apk + "res/a.txt").exists());
        assertFalse(new File(apk + "res/b.txt.zip").exists());
        assertTrue(GameServer.requestsTo(CDN + "res/a.txt.zip").isEmpty());
        assertEquals(versions, read(SuperTools.getInstance().getDownloadResPath() + "versions.txt"));
        // The newest version, 7, is saved as the client's version.
        assertEquals("7", read(U8SDK.getInstance().getContext().getFilesDir() + "/clientVersion_res"));
    }

    @Test
    public void aFreshInstallDownloadsEveryListedFile() throws Exception {
        // With no local list, every listed resource counts as changed.
        new File(SuperTools.getInstance().getDownloadResPath() + "versions.txt").delete();
        String versions = "/res/a.txt,aaa\n/versions.txt,vvv\n";
        GameServer.answer(CDN + "versions.txt", versions);
        GameServer.answer(CDN + "res/a.txt.zip", zip("a.txt", "new a"));

        update(true);

        assertTrue(received.toString(), received.contains("1 yes"));
        assertEquals("new a", read(SuperTools.getInstance().getAPKPath() + "res/a.txt"));
        assertEquals(versions, read(SuperTools.getInstance().getDownloadResPath() + "versions.txt"));
    }

    @Test
    public void aFileTheCdnLacksEndsInTheErrorDialog() throws Exception {
        GameServer.answer(CDN + "versions.txt", "/res/a.txt,aaa\n/res/c.txt,ccc\n");

        update(true);

        // A missing file is expected to be requested 11 times before the update gives up.
        assertEquals(11, GameServer.requestsTo(CDN + "res/c.txt.zip").size());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Text.getKey("Net_CallManager_ErrorResD"), shadowOf(error).getMessage());
        assertFalse(received.contains("1 yes"));
    }

    @Test
    public void noVersionListKeepsTheLocalOne() throws Exception {
        // With needUpdate_res false, the update is expected to report success without a remote
        // list.
        update(false);
        assertTrue(received.toString(), received.contains("1 yes"));
        // With no answer for versions.txt the CDN gives 404, so the update fails and the local
        // list stays as written.
        update(true);
        assertEquals(Text.getKey("Net_CallManager_ErrorResD"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(1, Collections.frequency(received, "1 yes"));
        assertEquals("/res/a.txt,aaa\n/res/b.txt,bbb\n", read(SuperTools.getInstance().getDownloadResPath() + "versions.txt"));
    }
}

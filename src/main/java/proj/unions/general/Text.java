/*
 * Fixed English texts for the resource update, looked up by key in a map filled once when the
 * class loads.
 */
package proj.unions.general;

import java.util.HashMap;
import java.util.Map;

/**
 * The texts the resource update shows, by key.
 */
public class Text {

    private static final Map<String, String> TEXTS = new HashMap<String, String>();

    static {
        TEXTS.put("Net_CheckRes", "Checking resources");
        TEXTS.put("Net_DownloadRes", "Downloading resources");
        TEXTS.put("Net_DownloadFinish", "Resources updated");
        TEXTS.put("Local_UnZipRes", "Unpacking resources");
        TEXTS.put("Net", "Network");
        TEXTS.put("Net_CallManager_ErrorResD", "Resources could not be downloaded. Please try again later or contact the game's support.");
        TEXTS.put("Local_CallManager_ErrorResU", "Resources could not be unpacked. Please try again later or contact the game's support.");
    }

    /**
     * Lookups are case-sensitive, and an unknown key such as "Net_Foo" returns null rather than
     * the key itself.
     */
    public static String getKey(String key) {
        return TEXTS.get(key);
    }
}

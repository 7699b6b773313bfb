/*
 * Gives the absolute path of the primary shared storage directory from Environment.
 */
package unnamed;

import android.os.Environment;

public class FileUtils {
    /**
     * The external storage root, under which exports go.
     */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}

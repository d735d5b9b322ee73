/*
 * Answers, from Environment's external storage state, whether the app can read from that storage
 * and whether it can write downloads to it. The state is read fresh on every call.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.os.Environment;

final class StorageUtil {

    private StorageUtil() {
    }

    /** True when external storage is mounted, read-only or writable. */
    static boolean isAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True when external storage is mounted writable, so downloads can be saved to it. */
    static boolean canAutoDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

/*
 * Compares only the primary external storage state with MEDIA_MOUNTED, so a read-only mount
 * returns false.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.os.Environment;

public final class StorageHelper {

    /**
     * @return True when the external storage holding the audio cache is mounted writable.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

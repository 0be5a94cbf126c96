/*
 * Deletes a file by path; returns false when File.delete fails, as for a missing file.
 */
package com.renvozo.mtxx.util;

import java.io.File;

public class BitmapUtils {

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}

/*
 * String helpers for naming downloaded files.
 */
package com.renvozo.net;

public class FileNameUtil {

    /**
     * The extension without its dot, or "" when the name has none.
     */
    public static String getExtension(String path) {
        // Only the part after the last '/' counts: "a.b/c" gives "" and "x/y.tar.gz" gives "gz".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The name under which a file is saved in folder: characters that a file name on external
     * storage can't hold are replaced.
     */
    public static String resolve(String folder, String name) {
        // Each control character and each of " * / : < > ? \ | becomes one underscore, so
        // "a:b?.txt" gives "a_b_.txt".
        return name.replaceAll("[\\x00-\\x1f\"*/:<>?\\\\|]", "_");
    }
}

/*
 * Moves and byte-for-byte copies of files; both report failure as IOException.
 */
package com.renvozo.library.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static void move(File src, File dest) throws IOException {
        // renameTo reports failure only by returning false, for example across file systems, so it
        // is turned into an exception naming both paths.
        if (!src.renameTo(dest)) {
            throw new IOException("无法移动 " + src + " 到 " + dest);
        }
    }

    public static void copy(String src, String dest) throws IOException {
        // Overwrites dest; both streams close even when a read or write throws.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}

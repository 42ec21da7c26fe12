/* Stand-in for the drone SDK's file helpers: copy an asset to a file unless a copy of the same size is there. */
package dji.v5.utils.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an asset to dest unless dest has its byte length, reading it all into memory; I/O errors
 * give false.
 */
public class FileUtils {
    public static boolean copyAssetsFileIfNeed(Context context, String assetPath, File dest) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            byte[] data = readAll(in);
            if (dest.isFile() && dest.length() == data.length) return true;
            File parent = dest.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
            try (OutputStream out = new FileOutputStream(dest)) {
                out.write(data);
            }
            return true;
        } catch (IOException e) {
            LogUtils.e("FileUtils", "copy asset " + assetPath + " failed", e);
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}

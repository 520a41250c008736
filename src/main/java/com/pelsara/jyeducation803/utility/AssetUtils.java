/*
 * Copies a bundled asset out to the file system through an 8 KiB buffer. Both streams are closed
 * even when reading or writing fails, and the IOException goes to the caller.
 */
package com.pelsara.jyeducation803.utility;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetUtils {

    /**
     * Copies an asset to destPath, replacing any file there and creating its folder.
     */
    public static void copyAssetToFile(Context context, String assetName, String destPath) throws IOException {
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked; if the folder cannot be made, FileOutputStream
            // throws instead.
            parent.mkdirs();
        }
        InputStream in = context.getAssets().open(assetName);
        try {
            // Opened after the asset, so a missing asset throws before an existing file at
            // destPath is truncated.
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}

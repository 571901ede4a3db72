package com.qualator.boostbus;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a text file whole, from the app's assets or from a directory.
 */
public final class AssetReader {

    public static String read(Context context, String assetName) throws IOException {
        try (InputStream in = context.getAssets().open(assetName)) {
            return readAll(in);
        }
    }

    public static String readFile(String dirPath, String fileName) throws IOException {
        try (InputStream in = new FileInputStream(new File(dirPath, fileName))) {
            return readAll(in);
        }
    }

    // Bytes are decoded with the platform default charset, the one the server map is written in.
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString();
    }
}

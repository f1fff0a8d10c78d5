/*
 * Reports whether external storage, where the audio cache folder lives, is mounted for reading and
 * writing; the private constructor keeps the class static-only.
 */
package com.rennelin.lagubestmalaysia90;

import android.os.Environment;

/**
 * External storage, which holds the audio cache folder.
 */
public final class StorageUtils {
    private StorageUtils() {}

    // Whether external storage is mounted for reading and writing.
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

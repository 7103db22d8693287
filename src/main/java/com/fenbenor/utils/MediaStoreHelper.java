/*
 * Stores, reads and measures files in the app's private internal files directory, and loads text
 * from the app's assets. Every path is built by joining the getFilesDir path, a "/" and the
 * caller's name, so a name may include subfolders but no folders are created. The save methods
 * never throw: null input or any I/O failure is logged and reported as false. loadBitmap and
 * calculateInSampleSize work as a pair: decode bounds first, compute a sample size, then decode
 * for real with it.
 */
package com.fenbenor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenbenor.utils.log.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MediaStoreHelper {

    /**
     * Root for every path built in this class.
     */
    public static String getStorePath(Context context) {
        return context.getFilesDir().getPath();
    }

    public static String getStorePath(Context context, String fileName) {
        return getStorePath(context) + "/" + fileName;
    }

    /**
     * File.exists is also true for a directory of that name.
     */
    public static boolean existFile(Context context, String fileName) {
        String fullPath = getStorePath(context) + "/" + fileName;

        File file = new File(fullPath);

        return file.exists();
    }

    /**
     * File.length gives 0 for a missing file, so 0 does not tell missing from empty.
     */
    public static long getFileSize(Context context, String cacheFileName) {
        String fullPath = getStorePath(context) + "/" + cacheFileName;

        File image = new File(fullPath);

        return image.length();
    }

    // photoTaken - array bytes of photo
    // photoFileName - save photo in local store by this path
    // context - application context. needs for android SDK
    public static boolean saveBitmap(Context context, byte[] photoTaken, String photoFileName) {
        // Null input returns false before anything touches the disk.
        if (photoTaken == null || photoFileName == null) {
            return false;
        }

        String storePath = MediaStoreHelper.getStorePath(context);

        File file = new File(storePath, photoFileName);

        // FileOutputStream truncates an existing file of the same name, and try-with-resources
        // closes it even when write fails.
        try (FileOutputStream outStream = new FileOutputStream(file.getPath())) {

            outStream.write(photoTaken);

        } catch (FileNotFoundException e) {
            Log.e("Exception in photoCallback", e);
            return false;
        } catch (IOException e) {
            Log.e("Exception in photoCallback", e);
            return false;
        }

        return true;
    }

    /**
     * BitmapFactory returns null when the file is missing or can't be decoded; with
     * options.inJustDecodeBounds set it only fills outWidth and outHeight for
     * calculateInSampleSize.
     */
    public static Bitmap loadBitmap(Context context, String imagePath, BitmapFactory.Options options) {
        String fullImagePath = MediaStoreHelper.getStorePath(context) + "/" + imagePath;

        return BitmapFactory.decodeFile(fullImagePath, options);
    }

    // Save data in file to local store (on phone)
    public static boolean saveMedia(Context context, byte[] data, String name) {
        if (data == null || name == null) {
            return false;
        }

        String namePath = MediaStoreHelper.getStorePath(context) + "/" + name;

        // Same overwrite and close rules as saveBitmap.
        try (FileOutputStream out = new FileOutputStream(namePath)) {
            out.write(data);
            Log.v(name + " has saved to locale: " + namePath);
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", e);
            return false;
        } catch (IOException e) {
            Log.e("IOException", e);
            return false;
        }

        return true;
    }

    /**
     * Copies the caller's stream into the named file in 1 KB chunks and closes both streams once
     * the output has opened, so the caller must not reuse input afterwards.
     */
    public static boolean saveMedia(Context context, InputStream input, String name) {
        if (input == null || name == null) {
            return false;
        }

        String namePath = MediaStoreHelper.getStorePath(context) + "/" + name;

        File file = new File(namePath);
        FileOutputStream output;
        try {
            output = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", e);
            return false;
        }

        BufferedInputStream bufInput = new BufferedInputStream(input, 1024);

        byte[] buf = new byte[1024];
        int len = -1;// содержит количество считанных байтов

        try {
            // read returns -1 at end of stream; writing only len bytes keeps stale bytes of a
            // short last chunk out of the file.
            while ((len = bufInput.read(buf)) != -1) {

                output.write(buf, 0, len);
            }
        } catch (IOException e) {
            Log.e("IOException", e);
            // Close failures here are ignored, since the copy has already failed and false is
            // returned.
            try {
                output.close();
                bufInput.close();
            } catch (IOException ignored) {
            }
            return false;
        }

        try {
            // Flush and close must succeed too; a failure here still returns false.
            output.flush();
            output.close();
            bufInput.close();
        } catch (IOException e) {
            Log.e("IOException", e);
            return false;
        }

        return true;
    }

    /**
     * Calculates the sample size needed so that the decoded image fits into
     * the required width and height
     * @param options decode options with outWidth and outHeight filled in
     * @param reqWidth required width
     * @param reqHeight required height
     * @return inSampleSize value
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int height = options.outHeight;
        int width = options.outWidth;

        float scaleWidth = ((float)reqWidth) / width;
        float scaleHeight = ((float)reqHeight) / height;

        float inMultiplier = Math.min(scaleWidth, scaleHeight);

        // Example: a 4000x3000 image for 1000x1000 gives scales 0.25 and 0.33, minimum 0.25, so
        // 1/0.25 = 4; an image smaller than requested gives a multiplier above 1 and a result of
        // 1.
        int inSampleSize = (int)Math.ceil(1f / inMultiplier);
        Log.v("inSampleSize = " + inSampleSize);

        return inSampleSize;
    }

    public static String loadFileToStringFromAsset(Context context, String fileName) {
        try (InputStream stream = context.getAssets().open(fileName)) {
            // The buffer is sized from stream.available() and the bytes are decoded as UTF-8; a
            // missing asset ends in the catch and returns null.
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}

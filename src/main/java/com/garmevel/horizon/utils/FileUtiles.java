package com.garmevel.horizon.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Media files, video thumbnails and image loading options.
 */
public final class FileUtiles {

    private FileUtiles() {
    }

    public static boolean isFileVideo(File file) {
        // Lower-cased so that VIDEO.MP4 matches too; isFile() rules out a folder with a video-like
        // name.
        String name = file.getName().toLowerCase();
        return file.isFile() && (name.endsWith(".mp4") || name.endsWith(".3gp"));
    }

    public static String getThumbsFolderPath(Context context) {
        return new File(context.getFilesDir(), "thumbs").getAbsolutePath();
    }

    /**
     * Writes the thumbnail into the thumbs folder and returns its file name, or null when it
     * cannot be written.
     */
    public static String CreateVideoThumbFile(byte[] data, Context context) {
        File folder = new File(getThumbsFolderPath(context));
        // mkdirs returns false when the folder already exists, and the result is ignored. A folder
        // that could not be made shows up as an IOException below, which gives null.
        folder.mkdirs();
        try {
            // createTempFile only picks a unique name that starts with thumb_ and ends with .png.
            // The file stays until it is deleted.
            File thumb = File.createTempFile("thumb_", ".png", folder);
            FileOutputStream out = new FileOutputStream(thumb);
            out.write(data);
            out.close();
            // Only the name is returned, not the path, so the stored value stays valid while the
            // thumbs folder stays under getFilesDir().
            return thumb.getName();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The image loader's URI of a thumbnail stored by CreateVideoThumbFile.
     */
    public static String getThumbPath(String thumbName, Context context) {
        return "file://" + new File(getThumbsFolderPath(context), thumbName).getAbsolutePath();
    }

    public static void deleteFolder(String path) {
        File folder = new File(path);
        // listFiles returns null when the path is not a folder or cannot be read; then only the
        // final delete runs.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Depth first, because a folder can only be deleted once it is empty.
                    deleteFolder(file.getAbsolutePath());
                } else {
                    file.delete();
                }
            }
        }
        // Returns nothing, so a folder that keeps undeletable entries stays in place without any
        // sign.
        folder.delete();
    }

    /**
     * The media store's content URI of the file, or the app's FileProvider URI when the media store
     * does not hold it.
     */
    public static Uri getMediaItemContentUri(Context context, File file) {
        // Looks up the video row whose DATA column equals the absolute path. Only videos are
        // searched, so an image file always gets the FileProvider URI.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // The first match wins, and its _ID is appended to the external video URI, for
                // example giving that URI followed by /42.
                return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The authority is the package name plus .fileprovider and must match a provider declared
        // for the app. A file outside the paths that provider shares throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * @param considerExif rotate images as their EXIF data says
     * @param preRender crop each image to a centred square before it is cached
     */
    public static DisplayImageOptions getDisplayImaegOptions(boolean considerExif, boolean preRender) {
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which halves the memory of
        // cached images.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(considerExif)
                .bitmapConfig(Bitmap.Config.RGB_565);
        if (preRender) {
            // The pre-processor runs before the bitmap is cached in memory, so the cache holds the
            // square version.
            builder.preProcessor(new BitmapProcessor() {
                @Override
                public Bitmap process(Bitmap bitmap) {
                    return UIUtils.createCropCenteredBtmp(bitmap);
                }
            });
        }
        return builder.build();
    }
}

/*
 * Works out the directory where the app saves files and turns document URIs into file paths.
 * setStorage fills three static fields, read afterwards by getStoragePath and isStorageAvailable,
 * and isStorageAvailable throws when setStorage has not run. resolveStoragePath maps a location to
 * a DCIM/Horizon folder on primary storage, the second entry of the app's external files or media
 * dirs, or the custom path. isWritable tests a resolved directory with a probe file, and
 * getPathFromUri handles external-storage, downloads and media document URIs, querying the content
 * resolver through getDataColumn and getDisplayName.
 */
package app.billing;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

public class StorageUtils {
   public static StorageLocation storageLocation;
   /**
    * setStorage leaves at most one of customPath and sdDirType non-null, matching storageLocation.
    */
   public static String customPath;
   public static StorageDirType sdDirType;

   // Checks that a file can be created and written in the resolved directory
   public static boolean isWritable(Context context, StorageLocation location, String path, StorageDirType dirType) {
      String resolved = resolveStoragePath(context, location, path, dirType);
      if (resolved == null) {
         return false;
      } else {
         try {
            File dir = new File(resolved);
            // An existing directory is used as is; a missing one is created with its parents, and
            // if that fails false returns before any file is touched.
            if (!dir.isDirectory() && !dir.mkdirs()) {
               return false;
            }

            // Any exception while creating, writing or closing the probe file returns false; the
            // result of delete is not checked.
            File testFile = new File(resolved, "HorizonFakeFile.jpg");
            testFile.createNewFile();
            try (Writer writer = new FileWriter(testFile)) {
               writer.append("FakeContent");
               writer.flush();
            }
            testFile.delete();
         } catch (Exception e) {
            return false;
         }

         return true;
      }
   }

   public static String getPathFromUri(Context context, Uri uri) {
      if (DocumentsContract.isDocumentUri(context, uri)) {
         if (isExternalStorageDocument(uri)) {
            String[] parts = DocumentsContract.getDocumentId(uri).split(":");
            if (!"primary".equalsIgnoreCase(parts[0])) {
               // The volume id names the root, under the first segment of the primary app-specific
               // files dir: "ABCD-1234:DCIM" becomes "/storage/ABCD-1234/DCIM".
               String lastFilesDir = context.getExternalFilesDirs(null)[0].toString();
               // A files dir such as /storage/emulated/0/Android/data/... splits into "",
               // "storage", ..., so dirParts[1] is its first real segment.
               String[] dirParts = lastFilesDir.split("/");
               if (parts.length > 1) {
                  return File.separator + dirParts[1] + File.separator + parts[0] + File.separator + parts[1];
               } else {
                  return File.separator + dirParts[1] + File.separator + parts[0];
               }
            } else {
               // "primary:DCIM" gives the storage root plus "/DCIM"; "primary:" splits to just
               // "primary", since split drops trailing empty strings, giving the root itself.
               return parts.length > 1 ? Environment.getExternalStorageDirectory() + File.separator + parts[1] : Environment.getExternalStorageDirectory().toString();
            }
         } else if (isDownloadsDocument(uri)) {
            // The display name is queried on the document URI itself and assumed to sit directly
            // in the Download folder of primary storage.
            String displayName = getDisplayName(context, uri);
            if (displayName != null) {
               return Environment.getExternalStorageDirectory().toString() + "/Download/" + displayName;
            } else {
               String documentId = DocumentsContract.getDocumentId(uri);
               // A "raw:" id carries a file path, returned only when that file exists; otherwise
               // the path fails the numeric parse below and null results.
               if (documentId.startsWith("raw:")) {
                  documentId = documentId.replaceFirst("raw:", "");
                  if (new File(documentId).exists()) {
                     return documentId;
                  }
               }

               long id = 0L;

               try {
                  id = Long.parseLong(documentId);
               } catch (NumberFormatException e) {
                  // not a numeric id, the public downloads uri is used as is
               }

               Uri contentUri;
               // A non-numeric id leaves id at 0, which names no download, so no path is found.
               if (id == 0L) {
                  return null;
               } else {
                  contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id);
               }

               return getDataColumn(context, contentUri, null, null);
            }
         } else if (isMediaDocument(uri)) {
            // An id like "image:57" picks the images collection and selects _id 57; other types
            // fall back to the external files collection. An id without ":" has no parts[1] and
            // throws.
            String[] parts = DocumentsContract.getDocumentId(uri).split(":");
            String type = parts[0];
            Uri contentUri = null;
            if ("image".equals(type)) {
               contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
               contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
               contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
               contentUri = MediaStore.Files.getContentUri("external");
            }

            String[] selectionArgs = new String[]{parts[1]};
            return getDataColumn(context, contentUri, "_id=?", selectionArgs);
         }
      }

      // Non-document URIs and document URIs from other authorities end here.
      return null;
   }

   /**
    * Returns _data from the first row, or null when there is no cursor or no row; finally closes
    * the cursor on every path, exceptions included.
    */
   public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
      String[] projection = {"_data"};
      Cursor cursor = null;
      try {
         cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
         if (cursor != null && cursor.moveToFirst()) {
            return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return null;
   }

   /**
    * Same first-row query as getDataColumn, for the display name column.
    */
   public static String getDisplayName(Context context, Uri uri) {
      String[] projection = {"_display_name"};
      Cursor cursor = null;
      try {
         cursor = context.getContentResolver().query(uri, projection, null, null, null);
         if (cursor != null && cursor.moveToFirst()) {
            return cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return null;
   }

   /**
    * Builds the path only; the folder is created by isWritable when it probes.
    */
   public static String getInternalDir() {
      return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Horizon";
   }

   @TargetApi(21)
   public static String getExternalSdPath(Context context, StorageDirType dirType) {
      // Unlike isSdCardMounted, a null directory type is rejected here rather than defaulted.
      if (dirType == null) {
         throw new RuntimeException("SD directory can't be null.");
      } else {
         File[] dirs;
         if (dirType == StorageDirType.MEDIA) {
            dirs = context.getExternalMediaDirs();
         } else {
            dirs = context.getExternalFilesDirs(null);
         }

         // Entry 0 is primary storage and entry 1 the first secondary volume, which may be null
         // when unavailable; one entry or a null second one gives null.
         if (dirs != null && dirs.length > 1) {
            File sdDir = dirs[1];
            if (sdDir != null) {
               return sdDir.getAbsolutePath();
            }
         }

         return null;
      }
   }

   public static StorageDirType getSdDirType() {
      return sdDirType;
   }

   public static StorageLocation getStorageLocation() {
      return storageLocation;
   }

   public static String getStoragePath(Context context) {
      return resolveStoragePath(context, storageLocation, customPath, sdDirType);
   }

   public static String resolveStoragePath(Context context, StorageLocation location, String path, StorageDirType dirType) {
      // A null location throws NullPointerException from equals; EXTERNAL_SD may give null, which
      // isWritable turns into false.
      if (location.equals(StorageLocation.INTERNAL)) {
         return getInternalDir();
      } else if (location.equals(StorageLocation.EXTERNAL_SD)) {
         return getExternalSdPath(context, dirType);
      } else if (location.equals(StorageLocation.CUSTOM)) {
         return path;
      } else {
         return null;
      }
   }

   public static boolean isDownloadsDocument(Uri uri) {
      return "com.android.providers.downloads.documents".equals(uri.getAuthority());
   }

   public static boolean isExternalStorageDocument(Uri uri) {
      return "com.android.externalstorage.documents".equals(uri.getAuthority());
   }

   public static boolean isMediaDocument(Uri uri) {
      return "com.android.providers.media.documents".equals(uri.getAuthority());
   }

   public static boolean isSdCardMounted(Context context, StorageDirType dirType) {
      if (dirType == null) {
         dirType = StorageDirType.FILES;
      }

      // Primary storage is checked first, so an unmounted primary gives false whatever the
      // secondary volume's state.
      if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
         return false;
      } else {
         File[] dirs;
         switch(dirType) {
         case FILES:
            dirs = context.getExternalFilesDirs(null);
            break;
         case MEDIA:
            dirs = context.getExternalMediaDirs();
            break;
         default:
            dirs = context.getExternalFilesDirs(null);
         }

         // Counts as mounted only with a non-null second entry, the same test getExternalSdPath
         // uses.
         return dirs != null && dirs.length > 1 && dirs[1] != null;
      }
   }

   @TargetApi(21)
   public static boolean isStorageAvailable(Context context) {
      if (storageLocation == null) {
         throw new RuntimeException("Storage location is not set");
      } else if (storageLocation.equals(StorageLocation.INTERNAL)) {
         // Internal storage counts as available without checking its state.
         return true;
      } else if (storageLocation.equals(StorageLocation.EXTERNAL_SD)) {
         return isSdCardMounted(context, getSdDirType());
      } else if (storageLocation.equals(StorageLocation.CUSTOM)) {
         if (customPath == null) {
            throw new RuntimeException("Storage location path is not set.");
         } else {
            // Checks the mount state of the volume holding the custom path.
            return Environment.getExternalStorageState(new File(customPath)).equals(Environment.MEDIA_MOUNTED);
         }
      } else {
         return false;
      }
   }

   public static void setStorage(StorageLocation location, String path, StorageDirType dirType) {
      storageLocation = location;
      // Both optional fields are cleared first so no value from an earlier location survives; path
      // is kept only for CUSTOM and dirType only for EXTERNAL_SD.
      customPath = null;
      sdDirType = null;
      if (storageLocation.equals(StorageLocation.CUSTOM)) {
         customPath = path;
      } else if (storageLocation.equals(StorageLocation.EXTERNAL_SD)) {
         sdDirType = dirType;
      }

   }

   public static enum StorageDirType {
      FILES,
      MEDIA;

      public static StorageDirType[] allValues() {
         return new StorageDirType[]{FILES, MEDIA};
      }
   }

   public static enum StorageLocation {
      INTERNAL,
      EXTERNAL_SD,
      CUSTOM;

      public static StorageLocation[] allValues() {
         // AppPrefs saves ordinals, so this declaration order is also the saved format.
         return new StorageLocation[]{INTERNAL, EXTERNAL_SD, CUSTOM};
      }
   }
}

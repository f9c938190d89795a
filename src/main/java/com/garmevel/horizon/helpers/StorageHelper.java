/*
 * Keeps the chosen storage location and its path in static fields shared by every caller, and
 * turns that choice into a directory path. The default is the Horizon folder under DCIM. That
 * default is used when the location is internal, when Utils.isKitKat() is false, or when the
 * selected volume is no longer mounted; in the unmounted case the selection is also reset to
 * internal. It also turns storage-access-framework document Uris into absolute file paths by
 * checking the provider authority, and reads the data column for download and media documents.
 * strgLocation must be set, through setStorageLocation or through isSelectedPathMounted loading it
 * from SettingsHelper, before getStorageLocPath runs, since that method dereferences it first.
 */
package com.garmevel.horizon.helpers;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.garmevel.horizon.utils.Utils;

import java.io.File;

public class StorageHelper
{
    /**
     * Where captures are written; EXTERNAL_SD_PRV is tested through the app's second external
     * files dir, CUSTOM through a user path.
     */
    public enum StorageLocation
    {
        INTERNAL,
        EXTERNAL_SD_PRV,
        CUSTOM;
    }

    /**
     * Current selection in memory; isSelectedPathMounted loads it from SettingsHelper when it is
     * still null.
     */
    private static StorageLocation strgLocation;
    /**
     * Earlier selection kept so FallBackToLastStrgSelection can persist it again.
     */
    private static StorageLocation lastStrgLocation;
    /**
     * Directory returned by getStorageLocPath for a non-internal location whose volume is mounted.
     */
    private static String strgLocationPath;

    public static void setStorageLocation( StorageLocation _strgLocation )
    {
        strgLocation = _strgLocation;
    }

    public static StorageLocation getStorageLocation()
    {
        return strgLocation;
    }

    public static void setStorageLocPath( String _strgLocPath )
    {
        strgLocationPath = _strgLocPath;
    }

    /**
     * Returns the configured path only for a non-internal location on KitKat or later whose volume
     * is mounted; every other case returns the DCIM default.
     */
    public static String getStorageLocPath( Context ctx )
    {
        String defDirPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM )
                .getAbsolutePath() + File.separator + "Horizon";

        if ( strgLocation.equals( StorageLocation.INTERNAL ) || !Utils.isKitKat() )
        {
            defDirPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM )
                    .getAbsolutePath() + File.separator + "Horizon";
        }
        else
        {
            // check if external drive is still mounted
            if ( isSelectedPathMounted( ctx ) )
            {
                defDirPath = strgLocationPath;
            }
            else
            {
                // Persists INTERNAL, so the next call takes the default branch; this call already
                // returns the DCIM default because defDirPath was never overwritten.
                fallbackToInternalStorage( ctx );
            }
        }

        return defDirPath;
    }

    // Resolves a document Uri to an absolute file path, or null if it can't be resolved.
    public static String getAbsPathForUri( Context context, Uri uri )
    {
        String uriPath = null;
        // Non-document Uris, unknown authorities and devices where Utils.isLollipop() is false all
        // leave uriPath null.
        if ( Utils.isLollipop() && DocumentsContract.isDocumentUri( context, uri ) )
        {
            if ( isExternalStorageDocument( uri ) )
            {
                String docId = DocumentsContract.getDocumentId( uri );
                // Document ids have the form "volume:relative/path"; a volume root has no part
                // after the colon, so split has one element.
                String[] split = docId.split( ":" );
                String type = split[ 0 ];

                // For example "primary:DCIM/Horizon" becomes the primary external storage
                // directory plus "/DCIM/Horizon".
                if ( "primary".equalsIgnoreCase( type ) )
                {
                    uriPath = Environment.getExternalStorageDirectory().toString();
                    if ( split.length > 1 )
                    {
                        uriPath += File.separator + split[ 1 ];
                    }
                }
                else
                {
                    // The removable volume is the one the document's volume id names, under the
                    // first segment of the primary app-specific external dir, e.g.
                    // "ABCD-1234:DCIM" gives "/storage/ABCD-1234/DCIM".
                    String extPath = context.getExternalFilesDirs( null )[ 0 ].toString();
                    // The path begins with "/", so extArr[0] is empty and extArr[1] is its first
                    // real segment.
                    String extArr[] = extPath.split( "/" );
                    if ( split.length > 1 )
                    {
                        uriPath = File.separator + extArr[ 1 ] + File.separator + type + File.separator + split[ 1 ];
                    }
                    else
                    {
                        uriPath = File.separator + extArr[ 1 ] + File.separator + type;
                    }
                }
            }
            else if ( isDownloadsDocument( uri ) )
            {
                String id = DocumentsContract.getDocumentId( uri );
                // The download id is parsed as a long; a non-numeric id throws
                // NumberFormatException out of this method.
                final Uri contentUri = ContentUris.withAppendedId( Uri.parse( "content://downloads/public_downloads" ), Long.valueOf( id ) );
                uriPath = getDataColumn( context, contentUri, null, null );
            }
            else if ( isMediaDocument( uri ) )
            {
                String docId = DocumentsContract.getDocumentId( uri );
                String[] split = docId.split( ":" );
                String type = split[ 0 ];
                Uri contentUri = null;

                if ( "image".equals( type ) )
                {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ( "video".equals( type ) )
                {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ( "audio".equals( type ) )
                {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // Matches the row by _ID taken from the part after the colon, e.g. "image:42"
                // queries "_id=?" with "42".
                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = new String[]{
                        split[ 1 ]
                };

                uriPath = getDataColumn( context, contentUri, selection, selectionArgs );
            }
        }

        return uriPath;
    }

    /**
     * Queries only the DATA column and returns the first row's value, or null when the resolver
     * gives no cursor or the cursor has no rows; the finally block closes the cursor on every
     * path, including exceptions.
     */
    public static String getDataColumn( Context context, Uri uri, String selection,
                                        String[] selectionArgs )
    {
        Cursor cursor = null;
        final String column = MediaStore.Files.FileColumns.DATA;
        final String[] projection = {column};

        try
        {
            cursor = context.getContentResolver().query( uri, projection, selection, selectionArgs,
                    null );
            if ( null == cursor )
            {
                return null;
            }
            if ( !cursor.moveToFirst() )
            {
                return null;
            }
            final int column_index = cursor.getColumnIndexOrThrow( column );
            return cursor.getString( column_index );
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close();
            }
        }
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    public static boolean isExternalStorageDocument( Uri uri )
    {
        return "com.android.externalstorage.documents".equals( uri.getAuthority() );
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    public static boolean isDownloadsDocument( Uri uri )
    {
        return "com.android.providers.downloads.documents".equals( uri.getAuthority() );
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public static boolean isMediaDocument( Uri uri )
    {
        return "com.android.providers.media.documents".equals( uri.getAuthority() );
    }

    // Check if the current selected directory is accessible to write data on.
    public static boolean isSelectedPathMounted( Context ctx )
    {
        // Lazy load, so this check works even if setStorageLocation was never called in this
        // process.
        if ( strgLocation == null )
        {
            strgLocation = SettingsHelper.getStorageLocation( ctx );
        }

        if ( strgLocation.equals( StorageLocation.INTERNAL ) )
        {
            return true;
        }

        else if ( strgLocation.equals( StorageLocation.CUSTOM ) )
        {
            // Checks the path held by SettingsHelper, not strgLocationPath; the volume counts as
            // mounted only when its state equals MEDIA_MOUNTED.
            return Environment.getExternalStorageState( new File( SettingsHelper.getStorageLocPath( ctx ) ) ).equals( Environment.MEDIA_MOUNTED );
        }

        else if ( strgLocation.equals( StorageLocation.EXTERNAL_SD_PRV ) )
        {
            return isSdCardAvailable( ctx );
        }

        return false;
    }

    /**
     * An SD card counts as present when getExternalFilesDirs has a non-null entry at index 1;
     * index 0 is the primary volume.
     */
    public static boolean isSdCardAvailable( Context ctx )
    {
        return ctx.getExternalFilesDirs( null ) != null && ctx.getExternalFilesDirs( null ).length > 1 && ctx.getExternalFilesDirs( null )[ 1 ] != null;
    }

    /**
     * Prefers the external media dirs when both Utils checks pass, otherwise the external files
     * dirs; in both arrays index 0 is the primary volume.
     */
    public static File[] getExtPrvDirs( Context ctx )
    {
        if ( Utils.isLollipop() && Utils.isExternalMediaStorageAccessible() )
        {
            return ctx.getExternalMediaDirs();
        }

        return ctx.getExternalFilesDirs( null );
    }

    /**
     * Writes the remembered selection back to settings once, then clears it, so a second call does
     * nothing; strgLocation in memory is not changed.
     */
    public static void FallBackToLastStrgSelection( Context ctx )
    {
        if ( lastStrgLocation != null )
        {
            SettingsHelper.saveStorageLocation( ctx, lastStrgLocation );
        }
        lastStrgLocation = null;
    }

    public static void setLastStrgLocation(StorageLocation _strgLocation)
    {
        lastStrgLocation = _strgLocation;
    }

    /**
     * Updates both the in-memory field and the saved setting, so the next isSelectedPathMounted
     * returns true.
     */
    public static void fallbackToInternalStorage( Context context )
    {
        StorageHelper.setStorageLocation( StorageLocation.INTERNAL );
        SettingsHelper.saveStorageLocation( context, StorageLocation.INTERNAL );
    }
}

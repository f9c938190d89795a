/*
 * Opens the greenDAO database in initDataBase and keeps the session and the context in static
 * fields. The other methods are thin wrappers over the MediaItem DAO for insert, delete, lookup
 * and cleanup, and they rely on that session. Storing a video takes a mini thumbnail frame, writes
 * it as a PNG file through FileUtiles, and records its aspect ratio and duration. Any failure in
 * those steps skips the insert and returns 0. initDataBase must run before anything else, since
 * the other methods use daoSession and mContext.
 */
package com.garmevel.horizon.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.garmevel.horizon.helpers.SettingsHelper;
import com.garmevel.horizon.utils.FileUtiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class SqliteUtils
{
    /**
     * Used only to write thumbnail files; set by initDataBase.
     */
    private static Context mContext;

    public static String databaseFileName = "Horizon-db.sqlite";

    /**
     * Column names that match the MediaItem field names.
     */
    public static String MEDIA_STORAGE_TABLE = "MediaItem";
    public static String MEDIA_STORAGE_PATH = "MediaStoragePath";
    public static String MEDIA_DURATION = "MediaDuration";
    public static String MEDIA_THUMBNAIL = "MediaThumb";
    public static final String MEDIA_IS_VIDEO = "MediaIsVideo";
    public static final String MEDIA_ASPECT_RATIO = "MediaAspectRatio";
    public static String MEDIA_CAPTURED_TIMESTAMP = "MediaTimestamp";

    private static DaoSession daoSession = null;

    public static void initDataBase( Context ctx )
    {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper( ctx, databaseFileName, null );
        SQLiteDatabase db = helper.getWritableDatabase();

        DaoMaster daoMaster = new DaoMaster( db );
        daoSession = daoMaster.newSession();

        mContext = ctx;

        // Saves the schema version of the opened database into settings.
        SettingsHelper.saveCurrentDatabaseVersion( mContext, db.getVersion() );
    }

    public static DaoSession getDaoSession()
    {
        return daoSession;
    }

    // insert new record to the database
    public static long storeVideoToDatabase( String videoPath, boolean videoIsVideo )
    {
        // Stays 0 on every failure path; a successful insert replaces it with the new row id.
        long mediaId = 0;
        Bitmap videoFrame = null;
        byte[] vidThumb = null;
        String thumbPath = null;
        File videoFile = new File( videoPath );

        MediaItem mediaItem = new MediaItem();
        mediaItem.setId( null );
        mediaItem.setMediaTimestamp( videoFile.lastModified() );
        if ( videoIsVideo )
        {
            videoFrame = ThumbnailUtils.createVideoThumbnail( videoPath, MediaStore.Video.Thumbnails.MINI_KIND );
            if ( videoFrame == null )
                return mediaId;

            // Casting to double avoids integer division, e.g. 320 / 240.0 = 1.333.
            mediaItem.setMediaAspectRatio( ( videoFrame.getWidth() / ( double ) videoFrame.getHeight() ) );

            vidThumb = getVideoThumbToByteArray( videoFrame );
            if ( vidThumb == null )
                return mediaId;

            // Null means writing the thumbnail file failed, so no row is stored.
            thumbPath = FileUtiles.CreateVideoThumbFile( vidThumb, mContext );
            if ( thumbPath == null )
                return mediaId;

            mediaItem.setMediaThumb( thumbPath );

            mediaItem.setMediaDuration( getVideoDuration( videoPath ) );
        }

        mediaItem.setMediaIsVideo( videoIsVideo );
        mediaItem.setMediaStoragePath( videoPath );
        mediaId = getDaoSession().getMediaItemDao().insert( mediaItem );

        return mediaId;
    }

    // get video length in milliseconds
    public static Long getVideoDuration( String filePath )
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource( filePath );

            String time = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION );

            // Duration comes as a string of milliseconds; null when it is missing or unreadable.
            return Long.parseLong( time );
        }
        catch ( NumberFormatException e )
        {
            return null;
        }
        finally
        {
            try
            {
                // Runs in finally so the native retriever is freed on both the success and the
                // null return.
                retriever.release();
            }
            catch ( IOException e )
            {
            }
        }
    }

    // save vid frame to byte[]
    public static byte[] getVideoThumbToByteArray( Bitmap bitmap )
    {
        byte[] tmpData = null;
        if ( bitmap != null )
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, stream );
            tmpData = stream.toByteArray();
        }

        return tmpData;
    }

    public static void deleteMediaItem( Long mediaItemId )
    {
        // Deletes by id in SQL directly; cached entities in the session's identity scope are not
        // detached.
        getDaoSession().getMediaItemDao().queryBuilder().where( MediaItemDao.Properties.Id.eq( mediaItemId ) ).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    // check if media exists in the storage
    public static List<MediaItem> filterAvailableVideos( List<MediaItem> mediaItems )
    {
        // remove unavailable videos and delete them from db
        for ( int i = mediaItems.size() - 1; i >= 0; i-- )
        {
            // Walking backwards lets remove(i) run without shifting entries not yet visited; the
            // given list is changed in place and returned, so it must support remove.
            File file = new File( mediaItems.get( i ).getMediaStoragePath() );
            if ( !file.exists() )
            {
                SqliteUtils.deleteMediaItem( mediaItems.get( i ).getId() );
                mediaItems.remove( i );
            }
        }

        return mediaItems;
    }

    public static void dropMediaItems()
    {
        getDaoSession().getMediaItemDao().deleteAll();
    }

    public static boolean isDatabaseEmpty()
    {
        // Loads every row just to count them.
        return getDaoSession().getMediaItemDao().loadAll().size() == 0;
    }

    public static boolean videoExistsInDatabase( String strgLocation )
    {
        // Exact string match on the stored path; all matches are loaded to be counted.
        return getDaoSession().getMediaItemDao().queryBuilder().where( MediaItemDao.Properties.MediaStoragePath.eq( strgLocation ) ).list().size() > 0;
    }
}

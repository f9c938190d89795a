/*
 * Maps MediaItem objects to rows of the media table for greenDAO. createTable and dropTable manage
 * the schema for DaoMaster, bindValues writes an entity into an insert or update statement, and
 * the readEntity methods rebuild entities from a cursor. The column order in createTable, the
 * ordinals in Properties, the bind indexes and the cursor offsets all have to agree, so changing
 * one column means changing all four. Every column except the key may be NULL and comes back as a
 * null field.
 */
package com.garmevel.horizon.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO of the media table; its columns are named by the SqliteUtils column constants.
 */
public class MediaItemDao extends AbstractDao<MediaItem, Long>
{
    /**
     * Wrapped in single quotes in the SQL below, so the name is used exactly as SqliteUtils
     * defines it.
     */
    public static final String TABLENAME = SqliteUtils.MEDIA_STORAGE_TABLE;

    /**
     * Properties of entity MediaItem, in column order; columns are named by SqliteUtils.
     */
    public static class Properties
    {
        /**
         * Ordinal 0 is the primary key, stored in column _id. The ordinals follow the order in
         * which createTable declares the columns.
         */
        public final static Property Id = new Property( 0, Long.class, "id", true, "_id" );
        public final static Property MediaStoragePath = new Property( 1, String.class, "MediaStoragePath", false, SqliteUtils.MEDIA_STORAGE_PATH );
        public final static Property MediaDuration = new Property( 2, Long.class, "MediaDuration", false, SqliteUtils.MEDIA_DURATION );
        public final static Property MediaThumb = new Property( 3, String.class, "MediaThumb", false, SqliteUtils.MEDIA_THUMBNAIL );
        public final static Property MediaIsVideo = new Property( 4, Boolean.class, "MediaIsVideo", false, SqliteUtils.MEDIA_IS_VIDEO );
        public final static Property MediaAspectRatio = new Property( 5, Double.class, "MediaAspectRatio", false, SqliteUtils.MEDIA_ASPECT_RATIO );
        public final static Property MediaTimestamp = new Property( 6, Long.class, "MediaTimestamp", false, SqliteUtils.MEDIA_CAPTURED_TIMESTAMP );
    }

    public MediaItemDao( DaoConfig config, DaoSession daoSession )
    {
        super( config, daoSession );
    }

    public static void createTable( SQLiteDatabase db, boolean ifNotExists )
    {
        // With AUTOINCREMENT, SQLite never reuses the id of a deleted row. A null id on insert
        // lets SQLite assign one, which updateKeyAfterInsert copies back into the entity.
        db.execSQL( "CREATE TABLE " + ( ifNotExists ? "IF NOT EXISTS " : "" ) + "'" + TABLENAME + "' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'" + SqliteUtils.MEDIA_STORAGE_PATH + "' TEXT," +
                "'" + SqliteUtils.MEDIA_DURATION + "' INTEGER," +
                "'" + SqliteUtils.MEDIA_THUMBNAIL + "' TEXT," +
                "'" + SqliteUtils.MEDIA_IS_VIDEO + "' INTEGER," +
                "'" + SqliteUtils.MEDIA_ASPECT_RATIO + "' REAL," +
                "'" + SqliteUtils.MEDIA_CAPTURED_TIMESTAMP + "' INTEGER);" );
    }

    public static void dropTable( SQLiteDatabase db, boolean ifExists )
    {
        db.execSQL( "DROP TABLE " + ( ifExists ? "IF EXISTS " : "" ) + "'" + TABLENAME + "'" );
    }

    @Override
    protected void bindValues( SQLiteStatement stmt, MediaItem entity )
    {
        // Statements are reused across entities, so old bindings are cleared first. A null field
        // then stays unbound, and SQLite treats an unbound parameter as NULL.
        stmt.clearBindings();
        // Bind indexes start at 1, so index n binds the property with ordinal n-1.
        bindLong( stmt, 1, entity.getId() );
        if ( entity.getMediaStoragePath() != null )
            stmt.bindString( 2, entity.getMediaStoragePath() );
        bindLong( stmt, 3, entity.getMediaDuration() );
        if ( entity.getMediaThumb() != null )
            stmt.bindString( 4, entity.getMediaThumb() );
        if ( entity.getMediaIsVideo() != null )
            stmt.bindLong( 5, entity.getMediaIsVideo() ? 1L : 0L );
        if ( entity.getMediaAspectRatio() != null )
            stmt.bindDouble( 6, entity.getMediaAspectRatio() );
        bindLong( stmt, 7, entity.getMediaTimestamp() );
    }

    /**
     * Skips null so the parameter stays NULL. stmt.bindLong takes a primitive long, and unboxing a
     * null Long would throw NullPointerException.
     */
    private static void bindLong( SQLiteStatement stmt, int index, Long value )
    {
        if ( value != null )
            stmt.bindLong( index, value );
    }

    @Override
    protected Long readKey( Cursor cursor, int offset )
    {
        // offset is where this entity's columns start in the cursor, so the cursor may carry other
        // columns before them.
        return cursor.isNull( offset ) ? null : cursor.getLong( offset );
    }

    @Override
    protected MediaItem readEntity( Cursor cursor, int offset )
    {
        MediaItem entity = new MediaItem();
        readEntity( cursor, entity, offset );
        return entity;
    }

    @Override
    protected void readEntity( Cursor cursor, MediaItem entity, int offset )
    {
        entity.setId( cursor.isNull( offset ) ? null : cursor.getLong( offset ) );
        entity.setMediaStoragePath( cursor.isNull( offset + 1 ) ? null : cursor.getString( offset + 1 ) );
        entity.setMediaDuration( cursor.isNull( offset + 2 ) ? null : cursor.getLong( offset + 2 ) );
        entity.setMediaThumb( cursor.isNull( offset + 3 ) ? null : cursor.getString( offset + 3 ) );
        // Any nonzero value reads as true; only 0 reads as false.
        entity.setMediaIsVideo( cursor.isNull( offset + 4 ) ? null : cursor.getShort( offset + 4 ) != 0 );
        entity.setMediaAspectRatio( cursor.isNull( offset + 5 ) ? null : cursor.getDouble( offset + 5 ) );
        entity.setMediaTimestamp( cursor.isNull( offset + 6 ) ? null : cursor.getLong( offset + 6 ) );
    }

    @Override
    protected Long updateKeyAfterInsert( MediaItem entity, long rowId )
    {
        // Writes the new row id into the entity, so a later update or delete of the same object
        // targets that row.
        entity.setId( rowId );
        return rowId;
    }

    @Override
    protected Long getKey( MediaItem entity )
    {
        // A null entity yields a null key rather than throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable()
    {
        return true;
    }
}

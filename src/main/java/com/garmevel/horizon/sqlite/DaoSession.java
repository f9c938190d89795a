package com.garmevel.horizon.sqlite;

import a.a.a.b.d;
import a.a.a.c.a_2;
import a.a.a.c_2;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

/**
 * Session holding the single MediaItemDao, registered under MediaItem.class.
 */
public class DaoSession extends c_2
{
    private final a_2 mediaItemDaoConfig;

    private final MediaItemDao mediaItemDao;

    public DaoSession( SQLiteDatabase db, d identityScopeType, Map<Class<? extends a.a.a.a_2<?, ?>>, a_2> daoConfigMap )
    {
        super( db );

        // The config is taken from the passed map each time a session is built.
        mediaItemDaoConfig = daoConfigMap.get( MediaItemDao.class ).a();
        mediaItemDaoConfig.a( identityScopeType );

        mediaItemDao = new MediaItemDao( mediaItemDaoConfig, this );

        registerDao( MediaItem.class, mediaItemDao );
    }

    /**
     * Touches only the media item config.
     */
    public void clear()
    {
        mediaItemDaoConfig.b().a();
    }

    public MediaItemDao getMediaItemDao()
    {
        return mediaItemDao;
    }

}

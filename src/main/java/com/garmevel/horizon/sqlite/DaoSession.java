/*
 * Builds the greenDAO session for the single MediaItem table. It clones the shared DAO config so
 * the identity scope belongs only to this session, creates the DAO on it, and registers the DAO
 * for MediaItem entities.
 */
package com.garmevel.horizon.sqlite;

import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.AbstractDaoSession;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

public class DaoSession extends AbstractDaoSession
{
    private final DaoConfig mediaItemDaoConfig;

    private final MediaItemDao mediaItemDao;

    public DaoSession( SQLiteDatabase db, IdentityScopeType identityScopeType, Map<Class<? extends de.greenrobot.dao.AbstractDao<?, ?>>, DaoConfig> daoConfigMap )
    {
        super( db );

        // Cloning keeps this session's entity cache apart from other sessions built from the same
        // config map.
        mediaItemDaoConfig = daoConfigMap.get( MediaItemDao.class ).clone();
        mediaItemDaoConfig.initIdentityScope( identityScopeType );

        mediaItemDao = new MediaItemDao( mediaItemDaoConfig, this );

        registerDao( MediaItem.class, mediaItemDao );
    }

    /**
     * Empties the cached entity instances only; the rows in the database stay.
     */
    public void clear()
    {
        mediaItemDaoConfig.getIdentityScope().clear();
    }

    public MediaItemDao getMediaItemDao()
    {
        return mediaItemDao;
    }

}

/*
 * Gives access to the two entity DAOs, Imagesource and Rssitem, over one SQLiteDatabase. The
 * constructor copies each DAO's config from the supplied map, gives each copy an identity scope of
 * the requested type, builds the DAOs on those configs and registers them by entity class. clear()
 * empties both identity scopes, which drops cached entity instances without changing the database.
 */
package com.cyvemex.pugglepupslwp;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Session to access DAOs.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig imagesourceDaoConfig;
    private final DaoConfig rssitemDaoConfig;

    private final ImagesourceDao imagesourceDao;
    private final RssitemDao rssitemDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so this session's identity scope is its own. The map must hold
        // entries for both DAO classes; a missing entry makes get return null, and clone then
        // throws a NullPointerException.
        imagesourceDaoConfig = daoConfigMap.get(ImagesourceDao.class).clone();
        imagesourceDaoConfig.initIdentityScope(type);

        rssitemDaoConfig = daoConfigMap.get(RssitemDao.class).clone();
        rssitemDaoConfig.initIdentityScope(type);

        imagesourceDao = new ImagesourceDao(imagesourceDaoConfig, this);
        rssitemDao = new RssitemDao(rssitemDaoConfig, this);

        registerDao(Imagesource.class, imagesourceDao);
        registerDao(Rssitem.class, rssitemDao);
    }
    
    /**
     * Only the in-memory identity caches are emptied; rows already in the database stay.
     */
    public void clear() {
        imagesourceDaoConfig.getIdentityScope().clear();
        rssitemDaoConfig.getIdentityScope().clear();
    }

    public ImagesourceDao getImagesourceDao() {
        return imagesourceDao;
    }

    public RssitemDao getRssitemDao() {
        return rssitemDao;
    }

}

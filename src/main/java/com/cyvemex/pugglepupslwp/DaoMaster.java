/*
 * Sets up the greenDAO schema for the Imagesource and Rssitem tables. It creates or drops both
 * tables and registers both DAO classes with the base master, so newSession can build sessions
 * over one database. It also holds bindAll, which both DAOs use to write rows, and DevOpenHelper,
 * which builds the tables on first open.
 */
package com.cyvemex.pugglepupslwp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        ImagesourceDao.createTable(db, ifNotExists);
        RssitemDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        ImagesourceDao.dropTable(db, ifExists);
        RssitemDao.dropTable(db, ifExists);
    }

    /** Binds the entity's values in column order; a null value leaves its column NULL. */
    static void bindAll(SQLiteStatement stmt, Object... values) {
        // Clearing first matters because statements are reused. A null value skips its bind, so
        // without the clear the previous entity's value would stay in that slot instead of NULL.
        stmt.clearBindings();
        for (int i = 0; i < values.length; i++) {
            // Positions are 1-based and follow argument order, so callers must pass values in the
            // table's column order. Any value other than a String or null has to be a Number.
            if (values[i] instanceof String) {
                stmt.bindString(i + 1, (String) values[i]);
            } else if (values[i] != null) {
                stmt.bindLong(i + 1, ((Number) values[i]).longValue());
            }
        }
    }

    /** WARNING: Drops all tables on upgrade! Use only during development. */
    public static class DevOpenHelper extends SQLiteOpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops both tables, losing every stored row, and then rebuilds
            // them empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ImagesourceDao.class);
        registerDaoClass(RssitemDao.class);
    }

    public DaoSession newSession() {
        // Uses a session-wide identity scope: loading the same key twice in one session gives the
        // same entity object until the session is cleared.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}

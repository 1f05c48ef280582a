/*
 * Maps Imagesource objects to rows of the IMAGESOURCE table for greenDAO. createTable and
 * dropTable run the DDL, bindValues writes an entity through DaoMaster.bindAll, and readKey and
 * readEntity rebuild keys and entities from a cursor. Four things follow the same eight-column
 * order: the property ordinals, the column order in the DDL, the argument order passed to bindAll
 * and the cursor offsets read back. A new column has to take the same position in all four.
 */
package com.cyvemex.pugglepupslwp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table IMAGESOURCE.
 */
public class ImagesourceDao extends AbstractDao<Imagesource, Long> {

    public static final String TABLENAME = "IMAGESOURCE";

    /**
     * Properties of entity Imagesource.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Id is the only primary-key property and maps to _id. The first constructor argument is
         * the column position.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Cached = new Property(3, Integer.class, "cached", false, "CACHED");
        public final static Property Resized = new Property(4, Integer.class, "resized", false, "RESIZED");
        public final static Property Ignore = new Property(5, Integer.class, "ignore", false, "IGNORE");
        public final static Property CachedLocation = new Property(6, String.class, "cachedLocation", false, "CACHED_LOCATION");
        public final static Property DateAdded = new Property(7, Integer.class, "dateAdded", false, "DATE_ADDED");
    }

    public ImagesourceDao(DaoConfig config) {
        super(config);
    }

    public ImagesourceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // '_id' INTEGER PRIMARY KEY makes the id the SQLite rowid, so a row inserted with a null
        // id gets a number assigned by the database.
        db.execSQL("CREATE TABLE " + constraint + "'IMAGESOURCE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'URL' TEXT," + // 1: url
                "'TITLE' TEXT," + // 2: title
                "'CACHED' INTEGER," + // 3: cached
                "'RESIZED' INTEGER," + // 4: resized
                "'IGNORE' INTEGER," + // 5: ignore
                "'CACHED_LOCATION' TEXT," + // 6: cachedLocation
                "'DATE_ADDED' INTEGER);"); // 7: dateAdded
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'IMAGESOURCE'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Imagesource entity) {
        // A null id is left unbound here, which lets SQLite pick the key on insert.
        DaoMaster.bindAll(stmt, entity.getId(), entity.getUrl(), entity.getTitle(), entity.getCached(),
                entity.getResized(), entity.getIgnore(), entity.getCachedLocation(), entity.getDateAdded());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the same reader works on
        // cursors whose entity columns don't begin at 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Imagesource readEntity(Cursor cursor, int offset) {
        Imagesource entity = new Imagesource();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Imagesource entity, int offset) {
        // Each column is checked for NULL first because getLong and getInt read NULL as 0. With
        // the check, a NULL column stays null in the boxed field.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCached(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setResized(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setIgnore(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setCachedLocation(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDateAdded(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(Imagesource entity, long rowId) {
        // Copies the rowid the database assigned back onto the entity, so after insert its id is
        // set and later updates or deletes can find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Imagesource entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}

/*
 * Maps Rssitem objects to rows of the RSSITEM table for greenDAO, the same way as ImagesourceDao.
 * The DDL in createTable, the bindAll argument order in bindValues, the property ordinals and the
 * cursor offsets in readEntity all follow one seven-column order and must change together.
 * Inserted entities get their database-assigned id written back through updateKeyAfterInsert.
 */
package com.cyvemex.pugglepupslwp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table RSSITEM.
 */
public class RssitemDao extends AbstractDao<Rssitem, Long> {

    public static final String TABLENAME = "RSSITEM";

    /**
     * Properties of entity Rssitem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 6 are the column positions used by bindValues and readEntity. Id maps to
         * _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Content = new Property(3, String.class, "content", false, "CONTENT");
        public final static Property Description = new Property(4, String.class, "description", false, "DESCRIPTION");
        public final static Property PubDate = new Property(5, String.class, "pubDate", false, "PUB_DATE");
        public final static Property DateAdded = new Property(6, Integer.class, "dateAdded", false, "DATE_ADDED");
    }

    public RssitemDao(DaoConfig config) {
        super(config);
    }

    public RssitemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // PUB_DATE is TEXT, so dates are stored in whatever string form the entity carries and
        // SQLite sorts them as text. DATE_ADDED is an INTEGER.
        db.execSQL("CREATE TABLE " + constraint + "'RSSITEM' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'URL' TEXT," + // 1: url
                "'TITLE' TEXT," + // 2: title
                "'CONTENT' TEXT," + // 3: content
                "'DESCRIPTION' TEXT," + // 4: description
                "'PUB_DATE' TEXT," + // 5: pubDate
                "'DATE_ADDED' INTEGER);"); // 6: dateAdded
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RSSITEM'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Rssitem entity) {
        // Seven values in column order. A null id leaves _id unbound, so SQLite assigns the rowid.
        DaoMaster.bindAll(stmt, entity.getId(), entity.getUrl(), entity.getTitle(), entity.getContent(),
                entity.getDescription(), entity.getPubDate(), entity.getDateAdded());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Rssitem readEntity(Cursor cursor, int offset) {
        Rssitem entity = new Rssitem();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Rssitem entity, int offset) {
        // Reads each column relative to offset and checks for NULL first, so an absent value stays
        // null. Without the check, getInt would give 0 for a NULL DATE_ADDED.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDescription(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPubDate(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDateAdded(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(Rssitem entity, long rowId) {
        // Writes the new rowid back onto the entity, so the same object can be updated or deleted
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Rssitem entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}

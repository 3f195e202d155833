/*
 * Keeps remembered items and their locations in one SQLite table, made unique by
 * MemoryParser.normalizeItem's key rather than by the typed name. save inserts or overwrites by
 * that key, while update changes one row by id and refuses to take another row's key; both look up
 * and write inside one transaction under the instance lock. find reads every row through all,
 * keeps those with a positive scoreMatch, and orders them by score, then recency, then id.
 */
package com.zenretec.mymemory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** SQLite persistence with a canonical item key backed by a UNIQUE index. */
public final class MemoryStore extends SQLiteOpenHelper {
    /**
     * Snapshot of one row; updatedAt holds System.currentTimeMillis from the last write.
     */
    public static final class Entry {
        public final long id;
        public final String item;
        public final String location;
        public final long updatedAt;

        public Entry(long id, String item, String location, long updatedAt) {
            this.id = id;
            this.item = item;
            this.location = location;
            this.updatedAt = updatedAt;
        }
    }

    private static final String TABLE = "memories";
    /**
     * read depends on this order, fetching columns by position 0-3.
     */
    private static final String[] COLUMNS = {"_id", "item", "location", "updated_at"};

    public MemoryStore(Context context) {
        // Using the application context keeps the helper from holding the caller's context; the
        // schema is version 1.
        super(context.getApplicationContext(), "my_memory.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on normalized_item lets the database itself reject a second row with the same
        // key, backing the findId checks.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "item TEXT NOT NULL, "
                + "normalized_item TEXT NOT NULL UNIQUE, "
                + "location TEXT NOT NULL, "
                + "updated_at INTEGER NOT NULL"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only if the version passed to the constructor is raised, and then throws for any
        // version change.
        throw new IllegalStateException("Unsupported memory database upgrade");
    }

    public List<Entry> all() {
        List<Entry> entries = new ArrayList<>();
        // Newest first; _id orders rows written within the same millisecond.
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS,
                null, null, null, null, "updated_at DESC, _id DESC")) {
            while (cursor.moveToNext()) {
                entries.add(read(cursor));
            }
        }
        return entries;
    }

    public Entry get(long id) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS,
                "_id = ?", new String[]{Long.toString(id)}, null, null, null, "1")) {
            // Null when no row has this id.
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    /**
     * Upsert by key: saving "cell phone" after "phone" overwrites that row's item text and
     * location and keeps its id.
     */
    public synchronized Entry save(String item, String location) {
        item = requireText(item, "Item", 160);
        location = requireText(location, "Location", 2000);
        String normalized = MemoryParser.normalizeItem(item);
        // Trimmed text can still normalize to empty, e.g. "!!!", since punctuation becomes spaces.
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Enter an item name");
        }

        SQLiteDatabase db = getWritableDatabase();
        // The key lookup and the write share a transaction; synchronized also serializes callers
        // on this instance.
        db.beginTransaction();
        try {
            long id = findId(db, normalized);
            long now = System.currentTimeMillis();
            ContentValues values = values(item, location, normalized, now);
            if (id == -1L) {
                id = db.insertOrThrow(TABLE, null, values);
            } else {
                db.update(TABLE, values, "_id = ?", new String[]{Long.toString(id)});
            }
            // Without this mark, endTransaction rolls back every write in the block.
            db.setTransactionSuccessful();
            return new Entry(id, item, location, now);
        } finally {
            db.endTransaction();
        }
    }

    public synchronized Entry update(long id, String item, String location) {
        item = requireText(item, "Item", 160);
        location = requireText(location, "Location", 2000);
        String normalized = MemoryParser.normalizeItem(item);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Enter an item name");
        }

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long duplicateId = findId(db, normalized);
            // A match with the same id is allowed, e.g. renaming "key" to "keys", which share the
            // key "keys".
            if (duplicateId != -1L && duplicateId != id) {
                throw new IllegalArgumentException(
                        "Another memory already uses that item name");
            }
            long now = System.currentTimeMillis();
            int rows = db.update(TABLE, values(item, location, normalized, now),
                    "_id = ?", new String[]{Long.toString(id)});
            // Zero rows means the id is gone; throwing before setTransactionSuccessful rolls the
            // transaction back.
            if (rows != 1) {
                throw new IllegalArgumentException("This memory no longer exists");
            }
            db.setTransactionSuccessful();
            return new Entry(id, item, location, now);
        } finally {
            db.endTransaction();
        }
    }

    public synchronized boolean delete(long id) {
        // True only when exactly one row was removed.
        return getWritableDatabase().delete(TABLE, "_id = ?",
                new String[]{Long.toString(id)}) == 1;
    }

    /**
     * A null or empty query normalizes to "" and scores 0, giving an empty list; scores are
     * recomputed on each comparison.
     */
    public List<Entry> find(final String query) {
        List<Entry> matches = new ArrayList<>();
        for (Entry entry : all()) {
            if (MemoryParser.scoreMatch(query, entry.item) > 0) {
                matches.add(entry);
            }
        }
        Collections.sort(matches, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                int score = Integer.compare(
                        MemoryParser.scoreMatch(query, b.item),
                        MemoryParser.scoreMatch(query, a.item));
                if (score != 0) return score;
                int recent = Long.compare(b.updatedAt, a.updatedAt);
                return recent != 0 ? recent : Long.compare(b.id, a.id);
            }
        });
        return matches;
    }

    private static ContentValues values(String item, String location, String normalized,
                                        long now) {
        ContentValues values = new ContentValues();
        values.put("item", item);
        values.put("normalized_item", normalized);
        values.put("location", location);
        values.put("updated_at", now);
        return values;
    }

    /**
     * Returns -1 when absent; the UNIQUE constraint allows at most one matching row.
     */
    private static long findId(SQLiteDatabase db, String normalized) {
        try (Cursor cursor = db.query(TABLE, new String[]{"_id"},
                "normalized_item = ?", new String[]{normalized},
                null, null, null, "1")) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1L;
        }
    }

    private static Entry read(Cursor cursor) {
        return new Entry(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                cursor.getLong(3));
    }

    /**
     * Null counts as empty; the length limit applies after trimming, and the trimmed value is what
     * gets stored.
     */
    private static String requireText(String value, String label, int max) {
        value = value == null ? "" : value.trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException(label + " is required");
        }
        if (value.length() > max) {
            throw new IllegalArgumentException(label + " is too long");
        }
        return value;
    }
}

/*
 * Stores event records in the SQLite database statistics2.db at version 1 and creates the table
 * through StatisticsDao2 on first open. Reads go through the private select, which orders rows by
 * tstamp from smallest to largest and turns each row into a bean with dao.fromCursor. Writes apply
 * a whole batch of beans in one transaction. select, saveAll and deleteAll are synchronized on the
 * helper instance, so one helper runs its own reads and writes one at a time.
 */
package com.common.common.statistic2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The database of logged events, oldest first in every query.
 */
public class StatisticsDbHelper extends SQLiteOpenHelper {

    private final StatisticsDao2 dao = new StatisticsDao2();

    public StatisticsDbHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        // onUpgrade does nothing, so raising this version without adding upgrade steps leaves the
        // existing table as it is.
        super(context, "statistics2.db", factory, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, dao);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void createTable(SQLiteDatabase db, StatisticsDao2 table) {
        db.execSQL(table.getCreateSql());
    }

    /**
     * A null limit adds no LIMIT clause, so every matching row is returned.
     */
    private synchronized List<StatisticsBean2> select(String where, String[] args, Integer limit) {
        List<StatisticsBean2> list = new ArrayList<>();
        // try-with-resources closes the cursor even when fromCursor throws partway through the
        // rows.
        try (Cursor cursor = getReadableDatabase().query(StatisticsDao2.TABLE, null, where, args, null, null,
                "tstamp", limit == null ? null : String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                list.add(dao.fromCursor(cursor));
            }
        }
        return list;
    }

    /**
     * Events of the status, at most limit of them.
     */
    public List<StatisticsBean2> query(int status, int limit) {
        return select("status = ?", new String[]{String.valueOf(status)}, limit);
    }

    /**
     * Events of the status that were put in a batch whose upload failed: those with an upid.
     */
    public List<StatisticsBean2> queryFailed(int status) {
        // An empty upid counts the same as a missing one, so only rows with real text in upid are
        // returned.
        return select("status = ? AND upid IS NOT NULL AND upid != ''", new String[]{String.valueOf(status)}, null);
    }

    /**
     * Events of the status logged by an app version other than the given one.
     */
    public List<StatisticsBean2> queryOtherVersion(int status, int limit, String version) {
        // In SQL, ver != ? is not true for a NULL ver, so rows with no version are left out as
        // well as rows of the given version.
        return select("status = ? AND ver != ?", new String[]{String.valueOf(status), version}, limit);
    }

    public synchronized void saveAll(Collection<StatisticsBean2> beans) {
        SQLiteDatabase db = getWritableDatabase();
        // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // the whole batch, so none of the beans are saved.
        db.beginTransaction();
        try {
            for (StatisticsBean2 bean : beans) {
                // With CONFLICT_REPLACE, saving a bean whose uuid is already stored replaces that
                // row, which is how a changed status or upid gets written back.
                db.insertWithOnConflict(StatisticsDao2.TABLE, null, dao.toValues(bean), SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void deleteAll(List<StatisticsBean2> beans) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (StatisticsBean2 bean : beans) {
                // Deleting is by uuid only; a bean whose uuid is not stored deletes nothing and
                // raises no error.
                db.delete(StatisticsDao2.TABLE, "uuid = ?", new String[]{bean.getUuid()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}

/*
 * Keeps the list in one SQLite table keyed by the input text. addStatObject inserts a row, and get
 * reads back one row at a time in newest-first order. save, saveComment and remove find their row
 * by the object's input string. open must run before any other call, because every method uses the
 * database handle it sets. close releases that handle through the helper.
 */
package com.ixrarex.statcalc.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixrarex.statcalc.StatObject;

/**
 * SQLite store of the inputs kept in memory: one row per distinct normalised input
 * (StatObject.getInputString) with its lock flag and comment. Rows are listed newest first.
 */
public class StatsStore {

	private static final String TABLE = "stats";
	private static final String INPUT = "input";
	private static final String LOCKED = "locked";
	private static final String COMMENT = "comment";

	private final SQLiteOpenHelper helper;
	/**
	 * Null until open runs. Every other method dereferences it, so calling them first throws
	 * NullPointerException.
	 */
	private SQLiteDatabase db;

	public StatsStore(Context context) {
		// Version 1 with an onUpgrade that does nothing, so only onCreate ever builds the schema,
		// on a fresh file.
		helper = new SQLiteOpenHelper(context, "stats.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// UNIQUE on input makes a second insert of the same input do nothing under
				// CONFLICT_IGNORE. AUTOINCREMENT keeps ids rising and never reuses one, and the
				// newest-first order depends on that.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ INPUT + " TEXT NOT NULL UNIQUE, " + LOCKED + " INTEGER NOT NULL DEFAULT 0, "
						+ COMMENT + " TEXT NOT NULL DEFAULT '')");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/**
	 * Keeps the input once: an input already stored keeps its row, lock and comment.
	 */
	public void addStatObject(StatObject statObject) {
		ContentValues values = new ContentValues();
		values.put(INPUT, statObject.getInputString());
		values.put(LOCKED, statObject.isLocked() ? 1 : 0);
		values.put(COMMENT, statObject.getComment());
		// An existing row is left as it is, so adding an input again does not move it to the
		// front. It keeps the position of its first insert.
		db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public int size() {
		return (int) DatabaseUtils.queryNumEntries(db, TABLE);
	}

	/**
	 * The row at position, counted from the newest, rebuilt from its input; null past the end.
	 */
	public StatObject get(int position) {
		// The limit "position,1" is SQLite's offset,count form. Position 0 gives the newest row
		// and position 2 the third newest. A position at or past size() gives an empty cursor,
		// which try-with-resources closes.
		try (Cursor cursor = db.query(TABLE, new String[]{INPUT, LOCKED, COMMENT}, null, null, null, null,
				"_id DESC", position + ",1")) {
			if (!cursor.moveToFirst()) {
				return null;
			}
			// The constructor receives only the input, so the lock flag and comment are set
			// afterwards from the stored columns.
			StatObject statObject = new StatObject(cursor.getString(0));
			statObject.setLocked(cursor.getInt(1) != 0);
			statObject.setComment(cursor.getString(2));
			return statObject;
		}
	}

	/**
	 * Changes only the locked column. If the object's input has no row, nothing is updated and no
	 * error is raised.
	 */
	public void save(StatObject statObject) {
		ContentValues values = new ContentValues();
		values.put(LOCKED, statObject.isLocked() ? 1 : 0);
		update(statObject, values);
	}

	public void saveComment(StatObject statObject) {
		ContentValues values = new ContentValues();
		values.put(COMMENT, statObject.getComment());
		update(statObject, values);
	}

	public void remove(StatObject statObject) {
		// Deletes the row with the same input. An input that is not stored deletes nothing.
		db.delete(TABLE, INPUT + " = ?", new String[]{statObject.getInputString()});
	}

	public void clear() {
		// A null where clause deletes every row. AUTOINCREMENT ids still carry on upward
		// afterwards.
		db.delete(TABLE, null, null);
	}

	private void update(StatObject statObject, ContentValues values) {
		db.update(TABLE, values, INPUT + " = ?", new String[]{statObject.getInputString()});
	}
}

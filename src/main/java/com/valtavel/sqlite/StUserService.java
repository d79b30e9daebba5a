/*
 * Keeps the last user's record in the user table of the per-user database, through its own
 * DBOpenHelper. add inserts a row, update overwrites every row, find returns the first row, and
 * count and delete report on or clear the table. After close, the instance can no longer be used.
 */
package com.valtavel.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 保存上次用户信息到sqlite
 */
public class StUserService {
	private DBOpenHelper dbOpenHelper = null;

	public StUserService(Context context) {
		if (dbOpenHelper == null)
			dbOpenHelper = new DBOpenHelper(context);

	}

	public void add(StUser user) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("insert into user(user_id,username,tokey,team_id,added_date) values (?,?,?,?,?)",
						new Object[] { 
							user.getUserId(), 
							user.getUsername(),
							user.getTokey(),
							user.getTeamId(), 
							user.getAddedDate() 
						});
	}

	public void update(StUser user) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// The statement has no WHERE clause, so it rewrites every row in user. On an empty table
		// it changes nothing, so a row must first be created with add.
		db.execSQL("update user set user_id=?,username=?,tokey=?,team_id=?,added_date=?",
						new Object[] { 
							user.getUserId(), 
							user.getUsername(), 
						    user.getTokey(),
							user.getTeamId(), 
							user.getAddedDate()
						});
	}

	public void delete() {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.delete("user", null, null);
	}

	public StUser find() {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from user", null);
		StUser user = null;
		try {
			// Only the first row is read, and an empty table leaves user null.
			if (cursor.moveToFirst()) {
				user = new StUser();
				user.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
				user.setUsername(cursor.getString(cursor.getColumnIndex("username")));
				user.setTokey(cursor.getString(cursor.getColumnIndex("tokey")));
				user.setTeamId(cursor.getInt(cursor.getColumnIndex("team_id")));
				user.setAddedDate(cursor.getInt(cursor.getColumnIndex("added_date")));
			}
		} finally {
			cursor.close();
		}
		return user;
	}

	public long count() {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from user", null);
		Long count = null;
		try {
			cursor.moveToFirst();
			count = cursor.getLong(0);
		} finally {
			cursor.close();
		}
		return count == null ? 0 : count;
	}
	
	/**
	 * After close the helper field is null, so any further call on this instance throws
	 * NullPointerException. Errors from closing are printed and swallowed.
	 */
	public void close(){
		if(dbOpenHelper != null) {
			try {
				SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			dbOpenHelper = null;
		}
	}
}

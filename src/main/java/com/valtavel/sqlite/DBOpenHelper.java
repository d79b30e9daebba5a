/*
 * Creates and versions the per-user SQLite database that holds the user and friend tables.
 * FriendDao and StUserService each build one of these helpers and reach both tables through it.
 */
package com.valtavel.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valtavel.app.MyApplication;

public class DBOpenHelper extends SQLiteOpenHelper {
	private static final int DATABASEVERSION = 1;// 数据库版本
	public static final String TABLE_USER = "user";
	public static final String TABLE_FRIEND = "friend";

	public DBOpenHelper(Context context) {
		super(context, getUserDatabaseName(), null, DATABASEVERSION);
	}
	
	/**
	 * The file name comes from the current user name, so each account gets its own database file.
	 * For example, the user name abc gives abc_zxb.db, and a null name gives null_zxb.db.
	 */
	private static String getUserDatabaseName() {
		return MyApplication.getInstance().getUserName() + "_zxb.db";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String localUser = "CREATE TABLE " + TABLE_USER + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "user_id INTEGER, "
				+ "username VARCHAR, "
				+ "tokey VARCHAR, "
				+ "team_id INTEGER, "
				+ "added_date INTEGER)";
		
		String Friends = "CREATE TABLE " + TABLE_FRIEND + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "user_id INTEGER,"
				+ "username VARCHAR, "
				+ "truename VARCHAR, "
				+ "icon VARCHAR, "
				+ "tokey VARCHAR," 
				+ "sex VARCHAR,"
				+ "member_type VARCHAR,"
				+ "member_num VARCHAR,"
				+ "team_id VARCHAR,"
				+ "person_level VARCHAR,"
				+ "is_mysite VARCHAR,"
				+ "bbs_intro VARCHAR,"
				+ "province VARCHAR,"
				+ "mobile VARCHAR,"
				+ "city VARCHAR," 
				+ "added_date VARCHAR)";
		
		db.execSQL(localUser);
		db.execSQL(Friends);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade drops both tables and recreates them, so every stored row is lost whatever
		// the old and new version numbers are.
		String sql1 = "DROP TABLE IF EXISTS " + TABLE_USER;
		String sql2 = "DROP TABLE IF EXISTS " + TABLE_FRIEND;
		db.execSQL(sql1);
		db.execSQL(sql2);
		onCreate(db);
	}
}

/*
 * Writes friend records into the friend table and reads one back by user name. Each call opens the
 * helper's database and closes the helper before returning. Writes are upserts keyed on user_id:
 * each Friend is first applied as an update and is inserted only when no row matched. Each public
 * method holds this object's lock, so calls on one instance run one at a time, but separate
 * instances are not ordered against each other.
 */
package com.valtavel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class FriendDao {
	private DBOpenHelper dbOpenHelper = null;

	public FriendDao(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
	}
	
	/**
	 * 插入好友信息
	 */
	public void InsertFriendListIntoDb(List<Friend> FriendList) {
		// Items are written one by one with no surrounding transaction, so a failure part way
		// through leaves the earlier items stored.
		synchronized (this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			for(int i=0; i<FriendList.size(); i++) {
				Friend Friend = FriendList.get(i);
				// Only these fourteen columns are written. tokey and team_id are never set, so an
				// inserted row leaves them null and an updated row keeps their old values.
				ContentValues cvUpdate = new ContentValues();
				cvUpdate.put("user_id", Friend.getUserId());
				cvUpdate.put("username", Friend.getUserName());
				cvUpdate.put("truename", Friend.getTrueName());
				cvUpdate.put("icon", Friend.getIcon());
				cvUpdate.put("is_mysite", Friend.getIsMySite());
				cvUpdate.put("province", Friend.getProvince());
				cvUpdate.put("city", Friend.getCity());
				cvUpdate.put("bbs_intro", Friend.getBbsIntro());
				cvUpdate.put("member_num", Friend.getMemberNum());
				cvUpdate.put("added_date", Friend.getAddedDate());
				cvUpdate.put("sex", Friend.getSex());
				cvUpdate.put("member_type", Friend.getMemberType());
				cvUpdate.put("person_level", Friend.getPersonLevel());
				cvUpdate.put("mobile", Friend.getMobile());
				//更新失败，插入
				if (db.update(DBOpenHelper.TABLE_FRIEND, cvUpdate, "user_id = ?",new String[] { Friend.getUserId()
								+ "" }) == 0) {
					 // update returns the number of rows it changed, so zero means no row had this
					 // user_id yet and the same values go in as a new row. If several rows share
					 // the id, all of them are updated instead.
					 db.insert(DBOpenHelper.TABLE_FRIEND, null,cvUpdate);
				}
			}
			
			// The helper is closed after the loop, and the next call reopens the database through
			// getWritableDatabase.
			this.close();
		}
	}
	
	/**
	 * 插入好友信息
	 */
	public void InsertFriendIntoDb(Friend Friend) {
		synchronized (this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			
			ContentValues cvUpdate = new ContentValues();
			cvUpdate.put("user_id", Friend.getUserId());
			cvUpdate.put("username", Friend.getUserName());
			cvUpdate.put("truename", Friend.getTrueName());
			cvUpdate.put("icon", Friend.getIcon());
			cvUpdate.put("is_mysite", Friend.getIsMySite());
			cvUpdate.put("province", Friend.getProvince());
			cvUpdate.put("city", Friend.getCity());
			cvUpdate.put("bbs_intro", Friend.getBbsIntro());
			cvUpdate.put("member_num", Friend.getMemberNum());
			cvUpdate.put("added_date", Friend.getAddedDate());
			cvUpdate.put("sex", Friend.getSex());
			cvUpdate.put("member_type", Friend.getMemberType());
			cvUpdate.put("person_level", Friend.getPersonLevel());
			cvUpdate.put("mobile", Friend.getMobile());
			//更新失败，插入
			if (db.update(DBOpenHelper.TABLE_FRIEND, cvUpdate, "user_id = ?",new String[] { Friend.getUserId() + "" }) == 0) {
				db.insert(DBOpenHelper.TABLE_FRIEND, null, cvUpdate);
			}
			
			this.close();
		}
	}

	
	/**
	 * 根据用户名查找好友信息
	 * @param userName
	 * @return 找不到时返回null
	 */
	public Friend FindFriendByUsername(String userName) {
		Friend Friend = null;
		
		synchronized (this) {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			// Only the first matching row is read. Other rows with the same user name are ignored,
			// and no match leaves the result null.
			Cursor cursor = db.rawQuery("select * from friend where username=?", new String[] { userName });
			
			try {
				if (cursor != null && cursor.moveToFirst()) {
					Friend = new Friend();
					Friend.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
					Friend.setUserName(cursor.getString(cursor.getColumnIndex("username")));
					Friend.setTrueName(cursor.getString(cursor.getColumnIndex("truename")));
					Friend.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
					Friend.setIsMySite(cursor.getString(cursor.getColumnIndex("is_mysite")));
					Friend.setProvince(cursor.getString(cursor.getColumnIndex("province")));
					Friend.setCity(cursor.getString(cursor.getColumnIndex("city")));
					Friend.setBbsIntro(cursor.getString(cursor.getColumnIndex("bbs_intro")));
					Friend.setMemberNum(cursor.getString(cursor.getColumnIndex("member_num")));
					Friend.setAddedDate(cursor.getString(cursor.getColumnIndex("added_date")));
					Friend.setsex(cursor.getString(cursor.getColumnIndex("sex")));
					Friend.setMemberType(cursor.getString(cursor.getColumnIndex("member_type")));
					Friend.setPersonLevel(cursor.getString(cursor.getColumnIndex("person_level")));
					Friend.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
				}
			} finally {
				// The cursor is closed before the helper, and both happen even when reading a
				// column throws.
				if (cursor != null && !cursor.isClosed())
					cursor.close();
				this.close();
			}
			
		}
		
		return Friend;
	}
	
	/**
	 * Exceptions from closing are printed and swallowed, and the helper is kept, so later calls
	 * can reopen the database.
	 */
	public void close() {
		if(dbOpenHelper != null) {
			try {
				dbOpenHelper.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}

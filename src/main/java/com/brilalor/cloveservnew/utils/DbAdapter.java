/*
 * Stores members and chat messages in a local SQLite database and converts rows to and from
 * MemberData and ChatData. open() must run before any other method. It opens the database through
 * DatabaseHelper, then creates each table that sqlite_master does not list, because the helper's
 * onCreate does nothing. A version change drops both tables in onUpgrade, and that same open()
 * call recreates them empty. WHERE clauses are built by concatenating numeric arguments, and chat
 * pruning removes messages by age and type.
 */
package com.brilalor.cloveservnew.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brilalor.cloveservnew.listdata.ChatData;
import com.brilalor.cloveservnew.listdata.MemberData;

import java.util.ArrayList;

public class DbAdapter {
	/**
	 * Each table's _id is its autoincrement primary key and fills the uid field of the records;
	 * idx is a separate value matched by member lookups and updates.
	 */
	public static final String KEY_MEMBER_UID = "_id";
	public static final String KEY_MEMBER_IDX = "idx";
	public static final String KEY_MEMBER_PHONE = "phone";
	public static final String KEY_MEMBER_NAME = "name";
	public static final String KEY_MEMBER_NICKNAME = "nickname";
	public static final String KEY_MEMBER_TYPE = "type";

	public static final String KEY_NOREAD_CHAT_UID = "_id";
	public static final String KEY_NOREAD_CHAT_USERIDX = "useridx";
	public static final String KEY_NOREAD_CHAT_CNT = "cnt";

	public static final String KEY_CHAT_UID = "_id";
	public static final String KEY_CHAT_MYIDX = "myidx";
	public static final String KEY_CHAT_IDX = "idx";
	public static final String KEY_CHAT_TYPE = "type";
	public static final String KEY_CHAT_FROMIDX = "fromidx";
	public static final String KEY_CHAT_TOIDX = "toidx";
	public static final String KEY_CHAT_ISREAD = "isread";
	public static final String KEY_CHAT_TITLE = "title";
	public static final String KEY_CHAT_CONTENT = "content";
	public static final String KEY_CHAT_REGDATE = "regdate";
	public static final String KEY_CHAT_LAT = "lat";
	public static final String KEY_CHAT_LON = "lon";
	public static final String KEY_CHAT_URL = "url";
	public static final String KEY_CHAT_LOCACCU = "locaccu";
	
	private static final String TAG = "DbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private static final String DATABASE_CLOVE = "CLOVE_INFO";
	private static final String DATABASE_MEMBERINFO_TABLE = "MEMBER_INFO";
	private static final String DATABASE_CHATINFO_TABLE = "CHAT_INFO";

	/**
	 * Raising this number makes the next open() drop and recreate both tables, losing their rows.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_MASTER_TABLE = "sqlite_master";

	private static final String DATABASE_MEMBERINFO_TABLE_CREATE = "create table " + DATABASE_MEMBERINFO_TABLE + " ("
			+ KEY_MEMBER_UID + " integer primary key autoincrement, "
			+ KEY_MEMBER_IDX  + " integer, "
			+ KEY_MEMBER_PHONE+ " text not null, "
			+ KEY_MEMBER_NAME	+ " text not null,"
			+ KEY_MEMBER_NICKNAME	+ " text not null,"
			+ KEY_MEMBER_TYPE + " integer ); ";

	/**
	 * lat and lon are text columns: insertChatData writes the floats with String.valueOf and
	 * getChatList parses them back with Float.parseFloat.
	 */
	private static final String DATABASE_CHATINFO_TABLE_CREATE = "create table " + DATABASE_CHATINFO_TABLE + " ("
			+ KEY_CHAT_UID + " integer primary key autoincrement, "
			+ KEY_CHAT_MYIDX  + " integer, "
			+ KEY_CHAT_IDX  + " integer, "
			+ KEY_CHAT_TYPE + " integer, "
			+ KEY_CHAT_FROMIDX + " integer, "
			+ KEY_CHAT_TOIDX + " integer, "
			+ KEY_CHAT_ISREAD + " integer, "
			+ KEY_CHAT_TITLE + " text , "
			+ KEY_CHAT_CONTENT + " text not null,"
			+ KEY_CHAT_LAT + " text,"
			+ KEY_CHAT_LON + " text,"
			+ KEY_CHAT_URL + " text,"
			+ KEY_CHAT_LOCACCU + " text,"
			+ KEY_CHAT_REGDATE + " integer ); ";
	 

	private final Context mCtx;

	/**
	 * onCreate is empty and onUpgrade calls it after dropping both tables, so the tables exist
	 * again only after open() checks sqlite_master.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			
			super(context, DATABASE_CLOVE, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			
			db.execSQL("DROP TABLE IF EXISTS MEMBER_INFO");
			db.execSQL("DROP TABLE IF EXISTS CHAT_INFO");
			onCreate(db);
		}
	}

	public DbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * getWritableDatabase may run onUpgrade first; the two sqlite_master lookups then create only
	 * the tables that are missing, so opening an existing database keeps its rows.
	 */
	public DbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		Cursor mCursor = mDb.query(
				true, DATABASE_MASTER_TABLE, new String[] {"name"},
				"name='" + DATABASE_MEMBERINFO_TABLE + "'",
				null,
				null,
				null,
				null,
				null);
		// A count of zero means no schema entry has that name.
		if(mCursor.getCount() == 0){
			mDb.execSQL(DATABASE_MEMBERINFO_TABLE_CREATE);
		}
		mCursor.close();
		
		mCursor = mDb.query(
				true, DATABASE_MASTER_TABLE, new String[] {"name"},
				"name='" + DATABASE_CHATINFO_TABLE + "'",
				null,
				null,
				null,
				null,
				null);
		if(mCursor.getCount() == 0){
			mDb.execSQL(DATABASE_CHATINFO_TABLE_CREATE);
		}
		mCursor.close();
		
		return this;
	}

	/**
	 * Closing the helper also closes mDb; call open() again before further queries.
	 */
	public void close() {
		mDbHelper.close();
	}
	
	/**
	 * Returns every member row ordered by _id, which is insertion order; an empty table yields an
	 * empty list.
	 */
	public ArrayList<MemberData> getMemberList(){
		ArrayList<MemberData> mListData = new ArrayList<MemberData> (); 
		MemberData item = null; 
		Cursor cursor =
				mDb.query(DATABASE_MEMBERINFO_TABLE,
						new String[] { KEY_MEMBER_UID, KEY_MEMBER_IDX, KEY_MEMBER_PHONE, KEY_MEMBER_NAME, KEY_MEMBER_NICKNAME, KEY_MEMBER_TYPE },
						"",
						null,
						null,
						null,
						KEY_MEMBER_UID + " asc");
		if(cursor != null)
		{
			cursor.moveToFirst();
			// On an empty cursor moveToFirst fails, but the count is 0, so the loop body never
			// runs.
			for(int i = 0;i< cursor.getCount();i++)
			{
				item = new MemberData(); 
				item.uid = cursor.getLong(cursor.getColumnIndex(KEY_MEMBER_UID));
				item.idx = cursor.getLong(cursor.getColumnIndex(KEY_MEMBER_IDX));
				item.phone = cursor.getString(cursor.getColumnIndex(KEY_MEMBER_PHONE));
				item.name = cursor.getString(cursor.getColumnIndex(KEY_MEMBER_NAME));
				item.nickname = cursor.getString(cursor.getColumnIndex(KEY_MEMBER_NICKNAME));
				item.type= cursor.getInt(cursor.getColumnIndex(KEY_MEMBER_TYPE));
				// etc has no column and is always 0 in loaded records.
				item.etc = 0;
				cursor.moveToNext();
				mListData.add(item);
			}
			cursor.close();
			return mListData; 
		}
		else
			return mListData;
	}
	
	/**
	 * Looks up by idx, not _id. If several rows share the idx, the one with the lowest _id is
	 * returned; if none match, the result is null.
	 */
	public MemberData getMemberInfo(long idx){
		MemberData item = null; 
		Cursor cursor =
				mDb.query(DATABASE_MEMBERINFO_TABLE,
						new String[] { KEY_MEMBER_UID, KEY_MEMBER_IDX, KEY_MEMBER_PHONE, KEY_MEMBER_NAME, KEY_MEMBER_NICKNAME, KEY_MEMBER_TYPE },
						KEY_MEMBER_IDX + "=" + idx,
						null,
						null,
						null,
						KEY_MEMBER_UID + " asc");
		if(cursor != null && cursor.moveToFirst())
		{
			item = new MemberData(); 
			item.uid = cursor.getLong(cursor.getColumnIndex(KEY_MEMBER_UID));
			item.idx = cursor.getLong(cursor.getColumnIndex(KEY_MEMBER_IDX));
			item.phone = cursor.getString(cursor.getColumnIndex(KEY_MEMBER_PHONE));
			item.name = cursor.getString(cursor.getColumnIndex(KEY_MEMBER_NAME));
			item.nickname = cursor.getString(cursor.getColumnIndex(KEY_MEMBER_NICKNAME));
			item.type = cursor.getInt(cursor.getColumnIndex(KEY_MEMBER_TYPE));
			item.etc = 0;
			cursor.close();
			return item; 
		}
		else
		{
			if(cursor != null) cursor.close();
			return null;
		}
	}
	
	/**
	 * Counts members whose type equals the argument. Only _id is fetched because just the row
	 * count is used, and the result is 0 when nothing matches.
	 */
	public int getMemberCnt(int type){
		int cnt = 0;
		Cursor cursor =
				mDb.query(DATABASE_MEMBERINFO_TABLE,
						new String[] { KEY_MEMBER_UID},
						KEY_MEMBER_TYPE + "=" + type,
						null,
						null,
						null,
						KEY_MEMBER_UID + " asc");
		if(cursor != null)
		{
			cnt = cursor.getCount();
			cursor.close();
		}
		return cnt;
	}
	
	/**
	 * uid is not written because SQLite assigns _id. Returns the new row id, or -1 when insert
	 * fails, as it does for a null phone, name or nickname under the not-null columns.
	 */
	public long insertMemberData(MemberData item) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_MEMBER_IDX, item.idx);
		initialValues.put(KEY_MEMBER_PHONE, item.phone);
		initialValues.put(KEY_MEMBER_NAME, item.name);
		initialValues.put(KEY_MEMBER_NICKNAME, item.nickname);
		initialValues.put(KEY_MEMBER_TYPE, item.type);
		long rowID = mDb.insert(DATABASE_MEMBERINFO_TABLE, null, initialValues);
		return rowID;
	}

	/**
	 * True only when at least one row was deleted, so an empty table gives false.
	 */
	public boolean deleteAllMemberData()
			throws SQLException {
		return mDb.delete(DATABASE_MEMBERINFO_TABLE, null, null) > 0;
	}
	
	/**
	 * Deletes by _id, the uid of a record, not by idx.
	 */
	public boolean deleteMemberData(long rowId)
			throws SQLException {
		return mDb.delete(DATABASE_MEMBERINFO_TABLE, KEY_MEMBER_UID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Matches on idx and rewrites name, nickname, phone and type of every row with that idx; idx
	 * and _id stay unchanged. Returns false when no row has that idx.
	 */
	public boolean updateMemberData(MemberData item) throws SQLException {
		ContentValues args = new ContentValues();
		args.put(KEY_MEMBER_NAME, item.name);
		args.put(KEY_MEMBER_NICKNAME, item.nickname);
		args.put(KEY_MEMBER_PHONE, item.phone);
		args.put(KEY_MEMBER_TYPE, item.type);
		return mDb.update(DATABASE_MEMBERINFO_TABLE, args, KEY_MEMBER_IDX + "=" + item.idx , null) > 0;
	}
	
	/**
	 * A null url is stored as an empty string, and lat and lon are stored as text. content is not
	 * null in the schema, so a null content makes insert return -1.
	 */
	public long insertChatData(ChatData item) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CHAT_IDX, item.idx);
		initialValues.put(KEY_CHAT_MYIDX, item.myidx);
		initialValues.put(KEY_CHAT_TYPE, item.type);
		initialValues.put(KEY_CHAT_FROMIDX		, item.fromidx);
		initialValues.put(KEY_CHAT_TOIDX		, item.toidx);
		initialValues.put(KEY_CHAT_TITLE, item.title);
		initialValues.put(KEY_CHAT_CONTENT, item.content);
		initialValues.put(KEY_CHAT_REGDATE, item.regdate);
		initialValues.put(KEY_CHAT_LAT, String.valueOf(item.lat));
		initialValues.put(KEY_CHAT_LON, String.valueOf(item.lon));
		initialValues.put(KEY_CHAT_URL, item.url == null ? "" : item.url);
		initialValues.put(KEY_CHAT_LOCACCU, item.locaccu);
		initialValues.put(KEY_CHAT_ISREAD, item.isread);
		long rowID = mDb.insert(DATABASE_CHATINFO_TABLE, null, initialValues);
		return rowID;
	}

	public boolean deleteAllChatData()
			throws SQLException {
		return mDb.delete(DATABASE_CHATINFO_TABLE, null, null) > 0;
	}
	
	/**
	 * The query only tests whether any message with fromidx above 0 exists; if none does, nothing
	 * is deleted, not even old rows. The cutoffs are in milliseconds, so they line up with regdate
	 * only when it holds epoch milliseconds.
	 */
	public void delChatHistoryBefore3days(){
		long compare_time;
		Cursor cursor =
				mDb.query(DATABASE_CHATINFO_TABLE,
						new String[] { KEY_CHAT_UID, KEY_CHAT_IDX, KEY_CHAT_TYPE, KEY_CHAT_FROMIDX, KEY_CHAT_TOIDX,
							KEY_CHAT_TITLE, KEY_CHAT_CONTENT, KEY_CHAT_REGDATE, KEY_CHAT_LAT, KEY_CHAT_LON, KEY_CHAT_URL, KEY_CHAT_LOCACCU},
						KEY_CHAT_FROMIDX + " > 0" ,
						null,
						null,
						null,
						KEY_CHAT_REGDATE + " desc");
		
		if(cursor != null && cursor.getCount() > 0 ){
			cursor.moveToFirst();
			compare_time = System.currentTimeMillis();
			
			cursor.close();
			// Both products fit in int: seven days is 604800000 ms and three days is 259200000 ms.
			// With now at 1000000000000, cutoff7 is 999395200000 and cutoff3 is 999740800000.
			long compare_time7 = compare_time - 7 * 24 * 3600000;
			long compare_time3 = compare_time - 3 * 24 * 3600000;
			// Every row older than seven days goes, whatever its type.
			mDb.delete(DATABASE_CHATINFO_TABLE, KEY_CHAT_REGDATE + "<" + compare_time7, null);
			// A row between three and seven days old survives only if its fromidx is nonzero and
			// it is either type 1 with toidx equal to fromidx or of a type other than 1, 2 and 3.
			mDb.delete(DATABASE_CHATINFO_TABLE, KEY_CHAT_REGDATE + "<" + compare_time3 + " AND " + KEY_CHAT_TOIDX + "!=" + KEY_CHAT_FROMIDX + " AND " + KEY_CHAT_TYPE + " = 1 ", null);
			mDb.delete(DATABASE_CHATINFO_TABLE, KEY_CHAT_REGDATE + "<" + compare_time3 + " AND " + KEY_CHAT_TYPE + " = 2 ", null);
			mDb.delete(DATABASE_CHATINFO_TABLE, KEY_CHAT_REGDATE + "<" + compare_time3 + " AND " + KEY_CHAT_TYPE + " = 3", null);
			mDb.delete(DATABASE_CHATINFO_TABLE, KEY_CHAT_REGDATE + "<" + compare_time3 + " AND " + KEY_CHAT_FROMIDX + " = 0", null);

		}
		else
		{
			if(cursor != null) cursor.close();
		}
		
	}
	
	/**
	 * With memidx above 0, the list holds myidx's rows sent by memidx plus rows with fromidx 0
	 * addressed to 0 or to memidx; otherwise it holds all of myidx's rows. Example: with myidx 5
	 * and memidx 9 it keeps from 0 to 9 and from 9 to 5 but drops from 0 to 7. Rows come back in
	 * ascending regdate.
	 */
	public ArrayList<ChatData> getChatList(long myidx, long memidx){
		String where = "";
		if(memidx > 0){
			where = KEY_CHAT_MYIDX + "=" + myidx + " AND ((" + KEY_CHAT_FROMIDX + "=0 AND (" + KEY_CHAT_TOIDX + "=0 OR " + KEY_CHAT_TOIDX + "=" + memidx +
			")) OR (" + KEY_CHAT_FROMIDX + "=" + memidx + "))";
		}
		else{
			where = KEY_CHAT_MYIDX + "=" + myidx;
		}
				
		ArrayList<ChatData> mListData = new ArrayList<ChatData> (); 
		ChatData item = null; 
		Cursor cursor =
				mDb.query(DATABASE_CHATINFO_TABLE,
						new String[] { KEY_CHAT_UID, KEY_CHAT_IDX, KEY_CHAT_TYPE, KEY_CHAT_FROMIDX, KEY_CHAT_TOIDX,
						KEY_CHAT_TITLE, KEY_CHAT_CONTENT, KEY_CHAT_REGDATE, KEY_CHAT_LAT, KEY_CHAT_LON, KEY_CHAT_URL, KEY_CHAT_LOCACCU, KEY_CHAT_MYIDX, KEY_CHAT_ISREAD},
						where,
						null,
						null,
						null,
						KEY_CHAT_REGDATE + " asc");
		if(cursor != null)
		{
			cursor.moveToFirst();
			for(int i = 0;i< cursor.getCount();i++)
			{
				
				// A row that fails to convert, such as a lat or lon text that does not parse as a
				// float, is skipped rather than ending the list.
				try{
					item = new ChatData();
					item.uid = cursor.getLong(cursor.getColumnIndex(KEY_CHAT_UID));
					item.idx = cursor.getLong(cursor.getColumnIndex(KEY_CHAT_IDX));

					item.type = cursor.getInt(cursor.getColumnIndex(KEY_CHAT_TYPE));
					item.fromidx = cursor.getLong(cursor.getColumnIndex(KEY_CHAT_FROMIDX));
					item.toidx = cursor.getLong(cursor.getColumnIndex(KEY_CHAT_TOIDX));
					item.title = cursor.getString(cursor.getColumnIndex(KEY_CHAT_TITLE));
					item.content = cursor.getString(cursor.getColumnIndex(KEY_CHAT_CONTENT));
					item.regdate = cursor.getLong(cursor.getColumnIndex(KEY_CHAT_REGDATE));
					item.lat = Float.parseFloat(cursor.getString(cursor.getColumnIndex(KEY_CHAT_LAT)));
					item.lon = Float.parseFloat(cursor.getString(cursor.getColumnIndex(KEY_CHAT_LON)));
					item.url = cursor.getString(cursor.getColumnIndex(KEY_CHAT_URL));
					item.locaccu = cursor.getString(cursor.getColumnIndex(KEY_CHAT_LOCACCU));
					item.myidx = cursor.getLong(cursor.getColumnIndex(KEY_CHAT_MYIDX));
					item.isread = cursor.getInt(cursor.getColumnIndex(KEY_CHAT_ISREAD));
					mListData.add(item);
					
				}catch(Exception ex){
					
				}
				// Advancing outside the try keeps the loop moving past a skipped row, so each of
				// the counted rows is visited once.
				cursor.moveToNext();
				
			}
			cursor.close();
			return mListData; 
		}
		else
			return mListData;
	}
}

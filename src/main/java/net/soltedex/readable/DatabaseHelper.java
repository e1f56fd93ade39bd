/*
 * Opens one SQLite file at schema version 1 with empty onCreate and onUpgrade, so the file starts
 * with no tables and every table is made on demand by the create methods. Each create method takes
 * its table name from the caller, which lets one schema be created under several names, and
 * returns early on an empty name. The methods are synchronized on the helper, so concurrent
 * creation calls run one at a time, and CREATE ... IF NOT EXISTS makes repeated calls harmless.
 */
package net.soltedex.readable;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
	private Context mContext;
	private String  mDatabasePath = null;
	/**
	 * databasePath is passed as the helper's database name, with no cursor factory and schema
	 * version 1.
	 */
	public DatabaseHelper(Context context, String databasePath) {
		super(context, 
				databasePath, 
				null, 1);
		mContext = context;
		mDatabasePath = databasePath;
	}
	public String getDatabasePath()
	{
		return mDatabasePath;
	}
	/**
	 * Creating the file adds no tables, so callers must run the matching create method before
	 * reading or writing a table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	/**
	 * The version is fixed at 1, so this helper never requests an upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	/**
	 * Nothing is created when tableName or userId is empty.
	 */
	public synchronized void createSubscriptionTableIfNotExist(String tableName, String userId)
	{
		if (TextUtils.isEmpty(tableName)) {
			return;
		}
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		// Opening for writing creates the database file on first use.
		SQLiteDatabase db = this.getWritableDatabase();
        String sql = "";
        // tableName is concatenated into the SQL unquoted, so it must be a valid SQLite
        // identifier.
        sql += "create table IF NOT EXISTS " + tableName + " (";
        sql += " _id integer primary key autoincrement";
        sql += ",type integer";
        // The unique constraint on id makes a second row with the same id fail unless the insert
        // handles the conflict.
        sql += ",id text unique";
        sql += ",url text";
        sql += ",title text";
        sql += ",categories text";
        sql += ",html_url text";
        sql += ",sort_id text";
        sql += ",first_item_msec text";
        sql += ",user_id text";
        sql += ",timestamp text";
        sql += ")";
        db.execSQL(sql);
        //インデックス追加
        sql = "CREATE INDEX IF NOT EXISTS " + tableName + "_idx ON " + tableName + "(id)";
        // The index name is the table name plus _idx, such as subs_idx for subs, so each table
        // gets its own index.
        db.execSQL(sql);
	}
	public synchronized void createSubscriptionRelationTableIfNotExist(String tableName)
	{
		if (TextUtils.isEmpty(tableName)) {
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
        String sql = "";
        sql += "create table IF NOT EXISTS " + tableName + " (";
        sql += " _id integer primary key autoincrement";
        sql += ",group_subscription_id text";
        sql += ",child_subscription_id text";
        // hash is unique, which allows one row per hash, and this table gets no extra index.
        sql += ",hash text unique";
        sql += ",timestamp text";
        sql += ")";
        db.execSQL(sql);
	}
	public synchronized void createSubscriptionUnreadCountTableIfNotExist(String tableName)
	{
		if (TextUtils.isEmpty(tableName)) {
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
        String sql = "";
        sql += "create table IF NOT EXISTS " + tableName + " (";
        sql += " _id integer primary key autoincrement";
        // One row per subscription_id holds its unread count, stored as text.
        sql += ",subscription_id text unique";
        sql += ",unread_count text";
        sql += ")";
        db.execSQL(sql);
		//インデックス追加
	    sql = "CREATE INDEX IF NOT EXISTS " + tableName + "_idx ON " + tableName + "(subscription_id)";
	    db.execSQL(sql);
	}	
	public synchronized void createArticleTableIfNotExist(String tableName)
	{
		if (TextUtils.isEmpty(tableName)) {
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
        String sql = "";
        sql += "CREATE TABLE IF NOT EXISTS " + tableName + " (";
        sql += " _id integer primary key autoincrement";
        // Article ids are unique; the timestamps and all other fields are stored as text.
        sql += ",id text unique";
        sql += ",crawl_time_msec text";
        sql += ",timestamp_usec text";
        sql += ",title text";
        sql += ",published text";
        sql += ",updated text";
        sql += ",summary_direction text";
        sql += ",summary_content text";
        sql += ",stripped_summary_content text";
        sql += ",href text";
        sql += ",author text";
        sql += ",content_image_href text";
        sql += ",enclosure_image_type text";
        sql += ",enclosure_image_href text";
        sql += ",enclosure_audio_type text";
        sql += ",enclosure_audio_href text";
        sql += ",enclosure_video_type text";
        sql += ",enclosure_video_href text";
        sql += ",original_subscription_id text";
        sql += ",original_subscription_title text";
        sql += ",original_subscription_url text";
        sql += ",subscription_id text";
        sql += ",user_id text";
        sql += ")";
        db.execSQL(sql);
        //インデックス追加
        sql = "CREATE INDEX IF NOT EXISTS " + tableName + "_idx ON " + tableName + "(id)";
        db.execSQL(sql);
	}
	public synchronized void createArticleStateTableIfNotExist(String tableName)
	{
		if (TextUtils.isEmpty(tableName)) {
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
        String sql = "";
        sql += "create table IF NOT EXISTS " + tableName + " (";
        sql += " _id integer primary key autoincrement";
        // One state row per article_id.
        sql += ",article_id text unique";
        sql += ",timestamp_usec text";
        // The read and starred flags are integers, and each is paired with a _synchronized flag
        // column.
        sql += ",is_read integer";
        sql += ",is_read_synchronized integer";
        sql += ",is_starred integer";
        sql += ",is_starred_synchronized integer";
        sql += ")";
        db.execSQL(sql);
        //インデックス追加
        sql = "CREATE INDEX IF NOT EXISTS " + tableName + "_idx ON " + tableName + "(article_id)";
        db.execSQL(sql);
	}
	public synchronized void createSearchFeedTableIfNotExist(String tableName)
	{
		if (TextUtils.isEmpty(tableName)) {
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
        String sql = "";
        // This table has no unique column and no index, so the same url can appear in several
        // rows.
        sql += "create table IF NOT EXISTS " + tableName + " (";
        sql += " _id integer primary key autoincrement";
        sql += ",url text";
        sql += ",description text";
        sql += ",html_url text";
        sql += ",title text";
        sql += ",is_updating integer";
        sql += ")";
        db.execSQL(sql);
	}
}

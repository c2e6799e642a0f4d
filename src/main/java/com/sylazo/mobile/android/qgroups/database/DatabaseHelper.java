/*
 * Caches groups and their per-group data in a local SQLite database managed through
 * SQLiteOpenHelper. Bulk setters delete a group's old rows and insert the given array. Getters
 * rebuild model objects row by row and fill nested data by calling other getters: settings, admins
 * and fields inside getGroups, and note and event authors looked up among stored members. A
 * fetched table keeps per-group 0/1 flags that the bulk setters raise, setUnfetched lowers and
 * areFetched reads. Every method that opens the database does so inside a synchronized block on
 * one shared, reentrant lock, so locked methods can call each other.
 */
package com.sylazo.mobile.android.qgroups.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sylazo.mobile.android.qgroups.models.Badge;
import com.sylazo.mobile.android.qgroups.models.Event;
import com.sylazo.mobile.android.qgroups.models.Group;
import com.sylazo.mobile.android.qgroups.models.GroupField;
import com.sylazo.mobile.android.qgroups.models.GroupSettings;
import com.sylazo.mobile.android.qgroups.models.MiniGroup;
import com.sylazo.mobile.android.qgroups.models.Note;
import com.sylazo.mobile.android.qgroups.models.User;

/**
 * This class represent the local database.
 * this class we show/update/list records from database
 * In this class there ia a field <code>lock</code>that does it possible use that without conflicts
 */
public class DatabaseHelper extends SQLiteOpenHelper 
{

	/**
	 * Log tag used by every Log call in this class, so all database messages can be filtered
	 * together.
	 */
	public static final String TAG = "DatabaseHelper";
	
	/**
	 * Schema version handed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade on
	 * databases created at a lower version, and onUpgrade drops every table and rebuilds it empty.
	 */
	private static final int DATABASE_VERSION = 4;
	
	/**
	 * Monitor that every database method synchronizes on, so reads and multi-step
	 * delete-then-insert writes from different threads do not interleave. Java monitors are
	 * reentrant, so a method already holding it can call further locked methods without blocking
	 * itself. Examples are setGroups calling setGroupSettings, getGroups calling
	 * getAdminUsersForGroup, and addMinigroup calling setMinigroupUsers.
	 */
	private Object lock = new Object(); //<- this is very important


	/**
	 * Constructor of class
	 * @param context context of application
	 * @param dbName name of the database to work with
	 */
    public DatabaseHelper(Context context, String dbName)
    {
        // The null CursorFactory selects the default cursors. The database file is opened or
        // created lazily on the first getReadableDatabase or getWritableDatabase call, and that
        // first call is when onCreate or onUpgrade runs.
        super(context, dbName, null, DATABASE_VERSION);
        
        Log.i(TAG, "constructor dbName: " + dbName);
    }
	

    /**
     * Runs once, when the database file does not exist yet, and creates all twelve tables from the
     * CREATE strings at the bottom of the class. It runs inside whichever locked method first
     * opens the database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    
    	Log.i(TAG, "onCreateDatabase");
    	
    	// No table declares a foreign key, so the creation order carries no dependency. CREATE
    	// TABLE is used without IF NOT EXISTS, so each statement fails if its table is already
    	// present.
    	db.execSQL(CREATE_TABLE_GROUPS);
    	db.execSQL(CREATE_TABLE_BADGES);
        db.execSQL(CREATE_TABLE_GROUP_SETTINGS);
        db.execSQL(CREATE_TABLE_GROUP_FIELDS_GROUP);
        db.execSQL(CREATE_TABLE_GROUP_FIELDS_USER);
        db.execSQL(CREATE_TABLE_USERS);
        db.execSQL(CREATE_TABLE_ADMIN_USERS);
        db.execSQL(CREATE_TABLE_FETCHED);
        db.execSQL(CREATE_TABLE_EVENTS);
        db.execSQL(CREATE_TABLE_NOTES);
        db.execSQL(CREATE_TABLE_MINIGROUPS);
        db.execSQL(CREATE_TABLE_MINIGROUP_USERS);
        
    }
    

    /**
     * Ignores oldVersion and newVersion: any version change drops all twelve tables and calls
     * onCreate. Every cached row is lost, and because the fetched table is also emptied,
     * areFetched returns false for every group until the setters store data again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On upgrade drop older tables and recreate tables
        db.execSQL("DROP TABLE IF EXISTS " + TableGroups.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TableBadges.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TableGroupSettings.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TableGroupFieldsGroup.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TableGroupFieldsUser.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TableUsers.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TableAdminUsers.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TableFetched.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TableEvents.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TableNotes.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TableMinigroups.TABLE_NAME);
        // This list must cover every table created in onCreate. A table created there but not
        // dropped here would survive the upgrade, and its CREATE TABLE inside onCreate would then
        // fail because the table already exists.
        db.execSQL("DROP TABLE IF EXISTS " + TableMinigroupUsers.TABLE_NAME);
        
        

        // Create tables again
        onCreate(db);
    }
    
    // ------------------------ "groups" table methods ----------------//

    /**
     * delete all previous records from database and write there that first param
     * @param groups groups to write in database
     */
    public void setGroups(Group[] groups){
    	
    	if(groups != null)
    		Log.d(TAG, "setGroups: " + groups.length );
    	else
    		Log.d(TAG, "setGroups: NULL" );
    		
    	// A null array returns before the delete, so the stored groups are kept. An empty array
    	// clears the table.
    	if(groups == null){
        	return;
    	}

    	// Holds the lock for the whole replacement, so no other locked reader sees a half-written
    	// groups table. The nested setters below take the same lock again reentrantly.
    	synchronized (lock) {
    		    	
    		SQLiteDatabase db = this.getWritableDatabase();
    		
    		// Clears every row of the Groups table only. Settings, admins and fields are deleted
    		// per group id by the helpers below, and only for groups present in the new array.
    		// Rows of groups that no longer appear therefore stay in those child tables.
    		db.delete(TableGroups.TABLE_NAME, null, null);
    		
    		// Add groups
    		for (Group g : groups) {
    			ContentValues values = new ContentValues();
    			
    			// Writes the child tables before the group row. Each helper first deletes the rows
    			// for g's id, so calling setGroups again with the same group replaces its
    			// settings, admins and fields rather than duplicating them.
    			setGroupSettings(g);
    			setAdminUsersForGroup(g);
    			setGroupFieldsForGroup(g);
    			
    			values.put(TableGroups.ID, g.getId());
    			// Booleans are stored as 1 or 0. getGroups turns the column back into a boolean by
    			// comparing with 1, so only 1 reads as public.
    			values.put(TableGroups.IS_PUBLIC, g.getIsPublic() ? 1 : 0);
    			values.put(TableGroups.NAME, g.getName());
    			values.put(TableGroups.ABOUT, g.getAbout());
    			values.put(TableGroups.PHOTO_URL, g.getPhoto());
    			
    			// Inserting Row
    			long id = db.insert(TableGroups.TABLE_NAME, null, values);		
    			
    			// insert returns the new row id, or -1 when SQLite rejects the row. That happens,
    			// for example, when two groups in the array share an id, because _id is the
    			// table's primary key.
    			Log.d(TAG, "setGroups inserted: " + id );
    		}
    	}
    }
    
    /**
     * add group settings
     * @param g group
     */
    public void setGroupSettings(Group g){
    	// Replaces the settings row of one group. The delete runs even when g has no settings, so
    	// a group with null settings ends with none stored, and getGroupSettingsForGroup then
    	// returns null for it.
    	synchronized (lock) {
    		SQLiteDatabase dbw = getWritableDatabase();
    		
    		dbw.delete(TableGroupSettings.TABLE_NAME, TableGroupSettings.GROUP_ID + "=" + g.getId(), null);
    		
    		if(g.getSettings() != null){
    			ContentValues values = new ContentValues();
    			
    			values.put(TableGroupSettings.NICKNAME, g.getSettings().getNickname());
    			values.put(TableGroupSettings.GROUP_ID, g.getId());
    			// Each flag is stored as 1 for true and 0 for false. getGroupSettingsForGroup maps
    			// only 1 back to true.
    			values.put(TableGroupSettings.SYNCALL, g.getSettings().isSyncAllEvents()?1:0);
    			values.put(TableGroupSettings.BADGES, g.getSettings().isBadges()?1:0);
    			values.put(TableGroupSettings.SYNCINVITED, g.getSettings().isSyncInvitedEvents()?1:0);
    			
    			// Inserting Row
    			long id = dbw.insert(TableGroupSettings.TABLE_NAME, null, values);
    			Log.d(TAG, "setGroupSettings inserted: " + id);
    			
    		}
    	}
    }
    
    /**
     * rewrite group settings for selected group
     * @param groupId groupId
     * @param settings settings
     */
    public void setGroupSettings(int groupId, GroupSettings settings){
    	// Same delete-then-insert replacement as setGroupSettings(Group), for callers that hold
    	// only the group id. A null settings argument just removes the stored row.
    	synchronized (lock) {
    		SQLiteDatabase dbw = getWritableDatabase();
    		
    		dbw.delete(TableGroupSettings.TABLE_NAME, TableGroupSettings.GROUP_ID + "=" + groupId, null);
    		
    		if(settings != null){
    			ContentValues values = new ContentValues();
    			
    			values.put(TableGroupSettings.NICKNAME, settings.getNickname());
    			values.put(TableGroupSettings.GROUP_ID, groupId);
    			values.put(TableGroupSettings.SYNCALL, settings.isSyncAllEvents()?1:0);
    			values.put(TableGroupSettings.BADGES, settings.isBadges()?1:0);
    			values.put(TableGroupSettings.SYNCINVITED, settings.isSyncInvitedEvents()?1:0);
    			
    			// Inserting Row
    			long id = dbw.insert(TableGroupSettings.TABLE_NAME, null, values);
    			Log.d(TAG, "setGroupSettings inserted: " + id);
    			
    		}
    		
    	}
    	
    }
    
    /**
     * return all settings for group
     * @param g group
     * @return settings of the group or null if there are none
     */
    public GroupSettings getGroupSettingsForGroup(Group g){
    	// Reads the settings of g's group. Only the first matching row is used: the do-while body
    	// closes the cursor and returns on its first pass, so moveToNext is never reached. Returns
    	// null when the group has no settings row.
    	synchronized (lock) {
    		SQLiteDatabase dbr = getReadableDatabase();
    		
    		String selectQuery = "SELECT * FROM " + TableGroupSettings.TABLE_NAME + " WHERE " + TableGroupSettings.GROUP_ID + "=" + g.getId();
    		Cursor c = dbr.rawQuery(selectQuery, null);
    		
    		if(c != null){
    			// An empty result closes the cursor and falls through to the final return of null.
    			if(c.getCount() <= 0)
    				c.close();
    			else{
    				c.moveToFirst();

    				do {
    					GroupSettings s = new GroupSettings();
    					
    					s.setBadges(c.getInt(c.getColumnIndex(TableGroupSettings.BADGES)) == 1);
    					s.setSyncAllEvents(c.getInt(c.getColumnIndex(TableGroupSettings.SYNCALL)) == 1);
    					s.setSyncInvitedEvents(c.getInt(c.getColumnIndex(TableGroupSettings.SYNCINVITED)) == 1);
    					s.setNickname(c.getString(c.getColumnIndex(TableGroupSettings.NICKNAME)));
    					c.close();
    					return s;
    				} 
    				while (c.moveToNext());
    			}
    		}
    		
    		return null;
    	}
    }
    
    /**
     * set all admins for group
     * @param g group
     */
    public void setAdminUsersForGroup(Group g){
    	// Replaces the stored admins of g. It deletes every admin row for the group, then inserts
    	// one row per admin and, for each admin, rewrites that admin's group fields through
    	// setGroupFieldsForUser under the same group id.
    	synchronized (lock) {
    		SQLiteDatabase db = getWritableDatabase();
    		db.delete(TableAdminUsers.TABLE_NAME, TableAdminUsers.GROUP_ID + "=" + g.getId(), null);

    		
    		// Null and empty admin arrays both leave the group with no admin rows after the delete
    		// above, and no user fields are rewritten.
    		if(g.getAdminUsers() != null && g.getAdminUsers().length != 0){

    			for (User u : g.getAdminUsers()) {
    				ContentValues values = new ContentValues();
    				values.put(TableAdminUsers.ADDRESS, u.getAddress());
    				values.put(TableAdminUsers.EMAIL, u.getEmail());
    				values.put(TableAdminUsers.EVENT_STATUS, u.getEventStatus());
    				values.put(TableAdminUsers.FIRST_NAME, u.getFirstName());
    				values.put(TableAdminUsers.GROUP_ID, g.getId());
    				// isAdmin and isApproved are put as Boolean values, which SQLite stores as 1
    				// or 0. getAdminUsersForGroup turns them back into booleans by comparing with
    				// 1.
    				values.put(TableAdminUsers.IS_ADMIN, u.isAdmin());
    				values.put(TableAdminUsers.IS_APPROVED, u.isApproved());
    				values.put(TableAdminUsers.LAST_NAME, u.getLastName());
    				values.put(TableAdminUsers.NICKNAME, u.getNickname());
    				values.put(TableAdminUsers.PHONE, u.getPhone());
    				values.put(TableAdminUsers.PHOTO_URL, u.getPhoto());
    				values.put(TableAdminUsers.USER_ID, u.getId());

    				// Called before the admin row is inserted. The fields are keyed by group id
    				// and user id, so the same person's fields under another group are left
    				// untouched.
    				setGroupFieldsForUser(u, g.getId());
    				
    				db.insert(TableAdminUsers.TABLE_NAME, null, values);
    			}
    		}
    	}
    }
    
    /**
     * get admins for group
     * @param g group
     * @return admins of the group or null if there are none
     */
    public User[] getAdminUsersForGroup(Group g){
    	// Rebuilds g's admins from the admin_users table into an array sized from the cursor
    	// count, one slot per row. Returns null rather than an empty array when the group has no
    	// admins.
    	synchronized (lock) {
    		SQLiteDatabase db = getReadableDatabase();
    		
    		String selectQuery = "SELECT * FROM " + TableAdminUsers.TABLE_NAME + " WHERE " + TableAdminUsers.GROUP_ID + "=" + g.getId();
    		Cursor c = db.rawQuery(selectQuery, null);
    		User[] admins = null;
    		
    		if(c != null){
    			if(c.getCount() <= 0)
    				c.close();
    			else{
    				c.moveToFirst();
    				// Sized before iterating, so index ends equal to the row count. With 3 admin
    				// rows, slots 0, 1 and 2 are filled.
    				admins = new User[c.getCount()];
    				
    				int index = 0;
    				
    				do {
    					User u = new User();
    					u.setId(c.getInt(c.getColumnIndex(TableAdminUsers.USER_ID)));
    					u.setAddress(c.getString(c.getColumnIndex(TableAdminUsers.ADDRESS)));
    					u.setAdmin(c.getInt(c.getColumnIndex(TableAdminUsers.IS_ADMIN)) == 1);
    					u.setEmail(c.getString(c.getColumnIndex(TableAdminUsers.EMAIL)));
    					u.setEventStatus(c.getInt(c.getColumnIndex(TableAdminUsers.EVENT_STATUS)));
    					u.setFirsName(c.getString(c.getColumnIndex(TableAdminUsers.FIRST_NAME)));
    					u.setIsApproved(c.getInt(c.getColumnIndex(TableAdminUsers.IS_APPROVED))==1);
    					u.setLastName(c.getString(c.getColumnIndex(TableAdminUsers.LAST_NAME)));
    					u.setNickname(c.getString(c.getColumnIndex(TableAdminUsers.NICKNAME)));
    					u.setPhone(c.getString(c.getColumnIndex(TableAdminUsers.PHONE)));
    					u.setPhoto(c.getString(c.getColumnIndex(TableAdminUsers.PHOTO_URL)));
    					// Nested locked query for this admin's fields within the same group. An
    					// admin without stored fields gets null fields.
    					u.setGroupFields(getGroupFieldsForUser(u, g.getId()));
    					admins[index] = u;
    					index++;
    				} 
    				while (c.moveToNext());
    				c.close();
    			}
    		}
    		
    		return admins;
    	}
    }
    
    /**
     * set all group fields for group
     * @param g group
     */
    public void setGroupFieldsForGroup(Group g){
    	
    	Log.i(TAG, "setGroupFieldsForGroup for: " + g.getName());
    	
    	// Replaces the field definitions of g. All of the group's rows are deleted first; when g
    	// has no fields the method returns right after the delete, leaving the group with none.
    	synchronized (lock) {
    		SQLiteDatabase db = getWritableDatabase();
    		
    		db.delete(TableGroupFieldsGroup.TABLE_NAME, TableGroupFieldsGroup.GROUP_ID + "=" + g.getId(), null);

    		
    		if(g.getGroupFields() == null || g.getGroupFields().length == 0)
    			return;
    		
    		for (GroupField f : g.getGroupFields()) {
    			ContentValues values = new ContentValues();
    			
    			values.put(TableGroupFieldsGroup.GROUP_ID, g.getId());
    			// _id is the sole primary key of group_fields_group, so a field id can be stored
    			// only once across the whole table. Inserting a field whose id is already stored
    			// under another group makes insert return -1, which the log line below shows.
    			values.put(TableGroupFieldsGroup.ID, f.getId());
    			values.put(TableGroupFieldsGroup.IS_REQUIRED, f.getIsRequired() ? 1 : 0);
    			values.put(TableGroupFieldsGroup.LABEL, f.getLabel());
    			values.put(TableGroupFieldsGroup.NAME, f.getName());
    			values.put(TableGroupFieldsGroup.ORDER, f.getOrderId());
    			values.put(TableGroupFieldsGroup.TYPE, f.getType());
    			values.put(TableGroupFieldsGroup.VALUE, f.getValue());
    			
    			// Inserting Row
    			long id = db.insert(TableGroupFieldsGroup.TABLE_NAME, null, values);
    			
    			Log.i(TAG, "setGroupFieldsForGroup for: " + g.getId() + " inserted: " + id);
    		}
    	}
    }
    
    /**
     * set all group fields for user
     * @param user user whose fields are written
     * @param groupId group's id
     */
    public void setGroupFieldsForUser(User user, int groupId){
    	// Replaces one user's fields within one group. The delete matches both group id and user
    	// id, so other users and other groups keep their rows.
    	synchronized (lock) {
    		SQLiteDatabase db = getWritableDatabase();

    		db.delete(TableGroupFieldsUser.TABLE_NAME, TableGroupFieldsUser.GROUP_ID + "=" + groupId + " AND " + TableGroupFieldsUser.USER_ID + "=" + user.getId(), null);
    		
    		if(user.getGroupFields() == null || user.getGroupFields().length == 0)
    			return;
    		
    		for (GroupField f : user.getGroupFields()) {
    			ContentValues values = new ContentValues();

    			values.put(TableGroupFieldsUser.GROUP_ID, groupId);
    			// _id holds the field id. The primary key is field id, group id and user id
    			// together, so every user of the group keeps a row for the same field.
    			values.put(TableGroupFieldsUser.ID, f.getId());
    			values.put(TableGroupFieldsUser.IS_REQUIRED, f.getIsRequired() ? 1 : 0);
    			values.put(TableGroupFieldsUser.LABEL, f.getLabel());
    			values.put(TableGroupFieldsUser.NAME, f.getName());
    			values.put(TableGroupFieldsUser.ORDER, f.getOrderId());
    			values.put(TableGroupFieldsUser.TYPE, f.getType());
    			values.put(TableGroupFieldsUser.VALUE, f.getValue());
    			values.put(TableGroupFieldsUser.USER_ID, user.getId());
    			
    			// Inserting Row
    			long id = db.insert(TableGroupFieldsUser.TABLE_NAME, null, values);
    			
    			Log.i(TAG, "setGroupFieldsForUser id: " + user.getId() + 
    					"group:" + groupId + " inserted: " + id);
    		}
    	}
    }
    
    /**
     * get all group fields for group
     * @param g group
     * @return fields of the group or null if there are none
     */
    public GroupField[] getGroupFieldsForGroup(Group g){
    	// Rebuilds g's field definitions. The query has no ORDER BY, so rows arrive in the order
    	// SQLite returns them; s_order is only copied into orderId, not used for sorting. Returns
    	// null when none are stored.
    	synchronized (lock) {
    		SQLiteDatabase db = getReadableDatabase();
    		
    		String selectQuery = "SELECT * FROM " + TableGroupFieldsGroup.TABLE_NAME + " WHERE " + TableGroupFieldsGroup.GROUP_ID + "=" + g.getId();
    		Cursor c = db.rawQuery(selectQuery, null);
    		GroupField[] fields = null;
    		
    		if(c != null){
    			if(c.getCount() <= 0)
    				c.close();
    			else{
    				c.moveToFirst();

    				fields = new GroupField[c.getCount()];
    				int index = 0;
    				
    				do {
    					GroupField f = new GroupField();
    					
    					f.setId(c.getInt(c.getColumnIndex(TableGroupFieldsGroup.ID)));
    					f.setName(c.getString(c.getColumnIndex(TableGroupFieldsGroup.NAME)));
    					f.setType(c.getString(c.getColumnIndex(TableGroupFieldsGroup.TYPE)));
    					f.setLabel(c.getString(c.getColumnIndex(TableGroupFieldsGroup.LABEL)));
    					// Only a stored 1 counts as required; 0 or any other value reads as false.
    					f.setIsRequired(c.getInt(c.getColumnIndex(TableGroupFieldsGroup.IS_REQUIRED)) == 1);
    					f.setOrderId(c.getInt(c.getColumnIndex(TableGroupFieldsGroup.ORDER)));
    					f.setValue(c.getString(c.getColumnIndex(TableGroupFieldsGroup.VALUE)));
    					
    					fields[index] = f;
    					index++;
    					
    				} 
    				while (c.moveToNext());
    				c.close();
    			}
    		}
    		return fields;
    	}
    }

    /**
     * get all group fields for user
     * @param u user
     * @param groupId group's id
     * @return fields of the user or null if there are none
     */
    public GroupField[] getGroupFieldsForUser(User u, int groupId){
    	// Same reconstruction as getGroupFieldsForGroup, filtered to one user within one group.
    	// getAdminUsersForGroup and getUsersForGroup call it for each user they rebuild. Returns
    	// null when the user has no stored fields.
    	synchronized (lock) {
    		SQLiteDatabase db = getReadableDatabase();
    		
    		String selectQuery = "SELECT * FROM " + TableGroupFieldsUser.TABLE_NAME + " WHERE " + TableGroupFieldsUser.GROUP_ID
    				+ "=" + groupId
    				+ " AND " + TableGroupFieldsUser.USER_ID + "=" + u.getId();
    		Cursor c = db.rawQuery(selectQuery, null);
    		GroupField[] fields = null;
    		
    		if(c != null){
    			if(c.getCount() <= 0)
    				c.close();
    			else{
    				c.moveToFirst();
    				
    				fields = new GroupField[c.getCount()];
    				int index = 0;

    				do {
    					GroupField f = new GroupField();

    					f.setId(c.getInt(c.getColumnIndex(TableGroupFieldsUser.ID)));
    					f.setName(c.getString(c.getColumnIndex(TableGroupFieldsUser.NAME)));
    					f.setType(c.getString(c.getColumnIndex(TableGroupFieldsUser.TYPE)));
    					f.setLabel(c.getString(c.getColumnIndex(TableGroupFieldsUser.LABEL)));
    					f.setIsRequired(c.getInt(c.getColumnIndex(TableGroupFieldsUser.IS_REQUIRED)) == 1);
    					f.setOrderId(c.getInt(c.getColumnIndex(TableGroupFieldsUser.ORDER)));
    					f.setValue(c.getString(c.getColumnIndex(TableGroupFieldsUser.VALUE)));
    					
    					fields[index] = f;
    					index++;

    				} 
    				while (c.moveToNext());
    				c.close();
    			}
    		}
    		return fields;
    	}
    }

    // ------------------------ "Badges" table methods ----------------//

    /**
     * delete all previous records and write there badges
     * ( it is allowed put null as argument)
     * @param badges badges to write in database
     */
    public void setBadges(Badge[] badges){
    	// A null array returns without touching the table, so the old badges stay in place. An
    	// empty array clears the table.
    	if(badges == null){
    		return;
    	}
    	
    	// Replaces the whole Badges table in one locked step. The _id column is AUTOINCREMENT, so
    	// each inserted row gets a fresh id and the group id is only an ordinary column.
    	synchronized (lock) {
    		SQLiteDatabase db = this.getWritableDatabase();

    		db.delete(TableBadges.TABLE_NAME, null, null);

    		// Add badges
    		for (Badge b : badges) {
    			ContentValues values = new ContentValues();

    			values.put(TableBadges.NOT_APPROVED, b.getNotApprovedMembers());
    			values.put(TableBadges.UPDATED_EVENTS, b.getUpdatedEvents());
    			values.put(TableBadges.UPDATED_NOTES, b.getUpdatedNotes());
    			// GROUP_ID has no unique constraint, so one group can hold several badge rows.
    			// decreaseBadges reads the first of them but writes the decremented value to every
    			// row of that group.
    			values.put(TableBadges.GROUP_ID, b.getGroupID());

    			// Inserting Row
    			db.insert(TableBadges.TABLE_NAME, null, values);
    		}
    	}
    }
    
    /**
     * return all groups in local database
     * @return groups or null if there are none
     */
    public Group[] getGroups(){
    	// Rebuilds every stored group. For each row it fills settings, admins and fields from
    	// their own tables with nested locked queries, so one call runs three further queries per
    	// group. Returns null when the table is empty.
    	synchronized (lock) {
    		SQLiteDatabase db = getReadableDatabase();

    		String selectQuery = "SELECT  * FROM " + TableGroups.TABLE_NAME;
    		Cursor c = db.rawQuery(selectQuery, null);
    		Group[] groups = null;
    		
    		if(c != null){
    			if(c.getCount() <= 0)
    				c.close();
    			else{
    				// Sized from getCount before iterating, so arrayIndex ends equal to the number
    				// of group rows.
    				groups = new Group[c.getCount()];
    				
    				c.moveToFirst();

    				int arrayIndex = 0;

    				do {
    					Group group = new Group();
    					group.setName(c.getString(c.getColumnIndex(TableGroups.NAME)));
    					group.setAbout(c.getString(c.getColumnIndex(TableGroups.ABOUT)));
    					group.setId(c.getInt(c.getColumnIndex(TableGroups.ID)));
    					group.setPhoto(c.getString(c.getColumnIndex(TableGroups.PHOTO_URL)));
    					group.setIsPublic(c.getInt(c.getColumnIndex(TableGroups.IS_PUBLIC)) == 1);
    					// The id was set a few lines above, before these calls, because each child
    					// getter selects by group.getId(). Reordering them would make every child
    					// query look for the model's default id instead.
    					group.setSettings(getGroupSettingsForGroup(group));
    					group.setAdminUsers(getAdminUsersForGroup(group));
    					group.setGroupFields(getGroupFieldsForGroup(group));
    					groups[arrayIndex] = group;
    					arrayIndex++;
    				} 
    				while (c.moveToNext());
    				c.close();
    			}
    		}
    		return groups;
    	}
    }
    
    /**
     * return all badges in local database
     * @return badges or null if there are none
     */
    public Badge[] getBadges(){
    	// Reads all badge rows into Badge objects in the order SQLite returns them. Returns null
    	// when the table is empty.
    	synchronized (lock) {
    		SQLiteDatabase db = getReadableDatabase();

    		String selectQuery = "SELECT  * FROM " + TableBadges.TABLE_NAME;
    		Cursor c = db.rawQuery(selectQuery, null);
    		Badge[] badges = null;

    		if(c != null){
    			if(c.getCount() <= 0)
    				c.close();
    			else{
    				badges = new Badge[c.getCount()];
    				
    				c.moveToFirst();

    				int arrayIndex = 0;
    				do {
    					Badge badge = new Badge();
    					badge.setGroupID(c.getInt(c.getColumnIndex(TableBadges.GROUP_ID)));
    					badge.setNotApprovedMembers(c.getInt(c.getColumnIndex(TableBadges.NOT_APPROVED)));
    					badge.setUpdatedEvents(c.getInt(c.getColumnIndex(TableBadges.UPDATED_EVENTS)));
    					badge.setUpdatedNotes((c.getInt(c.getColumnIndex(TableBadges.UPDATED_NOTES))));
    					badges[arrayIndex] = badge;
    					arrayIndex++;
    				} 
    				while (c.moveToNext());
    				c.close();
    			}
    		}
    		return badges;
    	}
    }
    
    // ------------------------ "users" table methods ----------------//

    /**
     * write members in database for group with id = <code>groupId</code>
     * ( it is allowed put null as first argument)
     * @param users members to write
     * @param groupId group's id
     */
    public void setMembers(User[] users, int groupId){
    	
    	// Marks the group's members as fetched, then replaces its member rows. When the group has
    	// no fetched row yet, one is inserted with only USERS_FETCHED set to 1; its other flag
    	// columns get no value.
    	synchronized (lock){
    		SQLiteDatabase db = getReadableDatabase();

    		String selectQuery = "SELECT * FROM " + TableFetched.TABLE_NAME + " WHERE " + TableFetched.ID + "=" + groupId;
    		Cursor c = db.rawQuery(selectQuery, null);

    		// Switches to the writable handle for the flag write and the replacement below. The
    		// cursor from the read above is used only for its count and is closed after the flag
    		// write.
    		db = getWritableDatabase();


    		// No row yet: insert one keyed by the group id. Otherwise update just USERS_FETCHED,
    		// so the events, notes and minigroups flags keep their values.
    		if(c == null || c.getCount() <= 0){
    			ContentValues values = new ContentValues();
    			values.put(TableFetched.ID, groupId);
    			values.put(TableFetched.USERS_FETCHED, 1);
    			db.insert(TableFetched.TABLE_NAME, null, values);
    		}
    		else{
    			ContentValues values = new ContentValues();
    			values.put(TableFetched.USERS_FETCHED, 1);
    			db.update(TableFetched.TABLE_NAME, values, TableFetched.ID + "=" + groupId, null);

    		}
    		c.close();
    		// Old members are deleted before the null check. Passing null or an empty array
    		// therefore stores an empty member list while still marking members as fetched.
    		db.delete(TableUsers.TABLE_NAME, TableUsers.GROUP_ID + "=" + groupId, null);
    		
    		if(users == null || users.length == 0)
    			return;

    		for (User u : users) {
    			ContentValues values = new ContentValues();
    			values.put(TableUsers.ADDRESS, u.getAddress());
    			values.put(TableUsers.EMAIL, u.getEmail());
    			values.put(TableUsers.EVENT_STATUS, u.getEventStatus());
    			values.put(TableUsers.FIRST_NAME, u.getFirstName());
    			values.put(TableUsers.GROUP_ID, groupId);
    			// setMembers writes no group fields. getUsersForGroup later reads each member's
    			// fields from group_fields_user, where only the rows written by
    			// setGroupFieldsForUser exist.
    			values.put(TableUsers.IS_ADMIN, u.isAdmin());
    			values.put(TableUsers.IS_APPROVED, u.isApproved());
    			values.put(TableUsers.LAST_NAME, u.getLastName());
    			values.put(TableUsers.NICKNAME, u.getNickname());
    			values.put(TableUsers.PHONE, u.getPhone());
    			values.put(TableUsers.PHOTO_URL, u.getPhoto());
    			values.put(TableUsers.USER_ID, u.getId());

    			db.insert(TableUsers.TABLE_NAME, null, values);
    		}
    	}
    }

    // ------------------------ "events" table methods ----------------//
    
    /**
     * write data in database for group with id = <code>groupId</code>
     * ( it is allowed put null as first argument)
     * @param events events to write
     * @param groupId group's id
     */
    public void setEvents(Event[] events, int groupId){
    	
    	// Same flag-then-replace sequence as setMembers, using LATEST_EVENTS_FETCHED. A null or
    	// empty array leaves the group with no stored events but flagged as fetched.
    	synchronized (lock){
    		SQLiteDatabase dbr = getReadableDatabase();

    		String selectQuery = "SELECT * FROM " + TableFetched.TABLE_NAME + " WHERE " + TableFetched.ID + "=" + groupId;
    		Cursor c = dbr.rawQuery(selectQuery, null);

    		SQLiteDatabase dbw = getWritableDatabase();

    		if(c == null || c.getCount() <= 0){
    			ContentValues values = new ContentValues();
    			values.put(TableFetched.ID, groupId);
    			values.put(TableFetched.LATEST_EVENTS_FETCHED, 1);
    			dbw.insert(TableFetched.TABLE_NAME, null, values);
    		}
    		else{
    			ContentValues values = new ContentValues();
    			values.put(TableFetched.LATEST_EVENTS_FETCHED, 1);
    			dbw.update(TableFetched.TABLE_NAME, values, TableFetched.ID + "=" + groupId, null);

    		}
    		c.close();

    		dbw.delete(TableEvents.TABLE_NAME, TableEvents.GROUP_ID + "=" + groupId, null);

    		if(events == null || events.length == 0)
    			return;
    		
    		for (Event e : events) {

    			ContentValues values = new ContentValues();
    			
    			// The author is optional here. Without one, AUTHOR_ID is not put and the column
    			// stays NULL for this row.
    			if(e.getAuthor() != null){
    				Log.i(TAG, "setEvent author: " + e.getAuthor().getId());
    				values.put(TableEvents.AUTHOR_ID, e.getAuthor().getId());
    			}
    			else
    				Log.i(TAG, "setEvent author: NULL");
    			
    			// Times are stored as whole seconds: getTime() gives milliseconds, and integer
    			// division drops the remainder, so 90500 ms is stored as 90. createdAt, date,
    			// endDate, recurringEnd and updatedAt are dereferenced without a null check, so
    			// each event must carry all five.
    			values.put(TableEvents.CREATED_AT, e.getCreatedAt().getTime() / 1000);
    			// DATE and END_DATE are declared TEXT in CREATE_TABLE_EVENTS, so SQLite's type
    			// affinity keeps these second counts as text. getEventsForGroup reads them with
    			// getLong, which SQLite converts back to a number.
    			values.put(TableEvents.DATE, e.getDate().getTime() / 1000);
    			values.put(TableEvents.END_DATE, e.getEndDate().getTime() / 1000);
    			values.put(TableEvents.GROUP_ID, groupId);
    			// _id is the events table's sole primary key, and the delete above removed only
    			// this group's events. An event id still stored under another group makes this
    			// insert fail.
    			values.put(TableEvents.ID, e.getId());
    			values.put(TableEvents.NAME, e.getName());
    			values.put(TableEvents.ALLDAY, e.getAllDay());
    			values.put(TableEvents.USER_STATUS, e.getUserStatus());
    			values.put(TableEvents.RECURRING, e.getRecurring());
    			values.put(TableEvents.RECURRING_END, e.getRecurringEnd().getTime() / 1000);
    			values.put(TableEvents.STATUS, e.getStatus());
    			values.put(TableEvents.TOTAL_MEMBERS, e.getTotalMembers());
    			values.put(TableEvents.UPDATED_AT, e.getUpdatedAt().getTime() / 1000);
    			values.put(TableEvents.DESCRIPTION, e.getDescription());
    			values.put(TableEvents.PHOTO, e.getPhoto());
    			values.put(TableEvents.VIDEO, e.getVideo());
    			values.put(TableEvents.VIDEO_THUMBNAIL, e.getVideoThumbnail());

    			dbw.insert(TableEvents.TABLE_NAME, null, values);
    		}

    	}
    }
    
    // ------------------------ "notes" table methods ----------------//
    
    /**
     * write notes in database for group with id = <code>groupId</code>
     * ( it is allowed put null as first argument)
     * @param notes notes to write
     * @param groupId group's id
     */
    public void setNotes(Note[] notes, int groupId){
    	
		// Same flag-then-replace sequence as setEvents, using LATEST_NOTES_FETCHED. A null or
		// empty array leaves the group with no stored notes but marks them fetched.
		synchronized (lock) {
			SQLiteDatabase dbr = getReadableDatabase();

			String selectQuery = "SELECT * FROM " + TableFetched.TABLE_NAME + " WHERE " + TableFetched.ID + "=" + groupId;
			Cursor c = dbr.rawQuery(selectQuery, null);

			SQLiteDatabase dbw = getWritableDatabase();

			if(c == null || c.getCount() <= 0){
				ContentValues values = new ContentValues();
				values.put(TableFetched.ID, groupId);
				values.put(TableFetched.LATEST_NOTES_FETCHED, 1);
				dbw.insert(TableFetched.TABLE_NAME, null, values);
			}
			else{
				ContentValues values = new ContentValues();
				values.put(TableFetched.LATEST_NOTES_FETCHED, 1);
				dbw.update(TableFetched.TABLE_NAME, values, TableFetched.ID + "=" + groupId, null);

			}
			c.close();

			dbw.delete(TableNotes.TABLE_NAME, TableNotes.GROUP_ID + "=" + groupId, null);

			if(notes == null || notes.length == 0)
				return;

			for (Note n : notes) {
				
				ContentValues values = new ContentValues();

				// Unlike setEvents, there is no null check on the author. Every note must have an
				// author and non-null createdAt and updatedAt, which are also stored as whole
				// seconds.
				values.put(TableNotes.AUTHOR_ID, n.getAuthor().getId());
				values.put(TableNotes.CREATED_AT, n.getCreatedAt().getTime() / 1000);
				values.put(TableNotes.GROUP_ID, groupId);
				values.put(TableNotes.ID, n.getId());
				values.put(TableNotes.NAME, n.getName());
				values.put(TableNotes.UPDATED_AT, n.getUpdatedAt().getTime() / 1000);
				values.put(TableNotes.DESCRIPTION, n.getDescription());
				values.put(TableNotes.PHOTO, n.getPhoto());
				values.put(TableNotes.STATUS, n.getStatus());
				values.put(TableNotes.VIDEO, n.getVideo());
				values.put(TableNotes.VIDEO_THUMBNAIL, n.getVideoThumbnail());

				dbw.insert(TableNotes.TABLE_NAME, null, values);
			}

		}

	}
    
    /**
     * return users from local data base, that refer to group with <code>groupId</code>
     * and they have id <code>userId</code>
     * @param groupId group's id
     * @param userId user's id
     * @return the user or null if not found
     */
    private User getUserForGroup(int groupId, int userId){
    	
    	// Looks up one member row by group id and user id and builds a User from the first match,
    	// without group fields. Returns null when no member row matches, for example when
    	// setMembers was never called for the group. Notes and events use it to resolve their
    	// authors.
    	synchronized (lock) {
    		SQLiteDatabase db = getReadableDatabase();

    		String selectQuery = "SELECT * FROM " + TableUsers.TABLE_NAME + " WHERE " + TableUsers.GROUP_ID + "=" + groupId + " AND " + TableUsers.USER_ID + "=" + userId ;
    		Cursor c = db.rawQuery(selectQuery, null);
    		User user = null;
    		
    		if(c != null && c.getCount() != 0){
    			c.moveToFirst();

    			user = new User();
    			user.setId(c.getInt(c.getColumnIndex(TableUsers.USER_ID)));
    			user.setAddress(c.getString(c.getColumnIndex(TableUsers.ADDRESS)));
    			user.setAdmin(c.getInt(c.getColumnIndex(TableUsers.IS_ADMIN)) == 1);
    			user.setEmail(c.getString(c.getColumnIndex(TableUsers.EMAIL)));
    			user.setEventStatus(c.getInt(c.getColumnIndex(TableUsers.EVENT_STATUS)));
    			user.setFirsName(c.getString(c.getColumnIndex(TableUsers.FIRST_NAME)));
    			user.setIsApproved(c.getInt(c.getColumnIndex(TableUsers.IS_APPROVED)) == 1);
    			user.setLastName(c.getString(c.getColumnIndex(TableUsers.LAST_NAME)));
    			user.setNickname(c.getString(c.getColumnIndex(TableUsers.NICKNAME)));
    			user.setPhone(c.getString(c.getColumnIndex(TableUsers.PHONE)));
    			user.setPhoto(c.getString(c.getColumnIndex(TableUsers.PHOTO_URL)));

    		}
    		if(c != null)
    			c.close();
    		return user;
    	}
    }
    
    /**
     * set unfetched users for group with id = <code>groupId</code>
     * @param groupId groups id
     */
    public void setUnfetchedUsers(int groupId){
    	// Clears the members flag, so areMembersFetched returns false until setMembers runs again
    	// for this group.
    	setUnfetched(TableFetched.USERS_FETCHED, groupId);
    }
    
    /**
     * set unfetched events for group with id = <code>groupId</code>
     * @param groupId groups id
     */
    public void setUnfetchedEvents(int groupId){
    	// Clears the events flag, so areEventsFetched returns false until setEvents runs again for
    	// this group.
    	setUnfetched(TableFetched.LATEST_EVENTS_FETCHED, groupId);
    }
    
    /**
     * set unfetched notes for group with id = <code>groupId</code>
     * @param groupId groups id
     */
    public void setUnfetchedNotes(int groupId){
    	// Clears the notes flag, so areNotesFetched returns false until setNotes runs again for
    	// this group.
    	setUnfetched(TableFetched.LATEST_NOTES_FETCHED, groupId);
    }
    
    /**
     * set unfetched minigroups for group with id = <code>groupId</code>
     * @param groupId groups id
     */
    public void setUnfetchedMinigroups(int groupId){
    	// Clears the minigroups flag. setMinigroups or addMinigroup set it back to 1.
    	setUnfetched(TableFetched.MINIGROUPS_FETCHED, groupId);
    }
    /**
     * set column with name <code>colName</code> to 0 for group with id = <code>groupId</code>;
     * if the group has no record yet, a record with all columns set to 0 is inserted
     * @param colName name of the column
     * @param groupId group's id
     */
    private void setUnfetched(String colName, int groupId){
    	// Lowers one flag to 0 for a group. If the group already has a fetched row, only colName
    	// changes and the other flags keep their values. Otherwise a new row is inserted with all
    	// four flags at 0, so every flag of that group reads as not fetched.
    	synchronized (lock) {

    		SQLiteDatabase dbr = getReadableDatabase();
    		
    		String selectQuery = "SELECT * FROM " + TableFetched.TABLE_NAME + " WHERE " + TableFetched.ID + "=" + groupId;
    		Cursor c = dbr.rawQuery(selectQuery, null);

    		SQLiteDatabase dbw = getWritableDatabase();
    		
    		if(c != null && c.getCount() > 0){
    			if(c != null)
    				c.close();
    			
    			ContentValues values = new ContentValues();
    			values.put(colName, 0);
    			dbw.update(TableFetched.TABLE_NAME, values, TableFetched.ID + "=" + groupId, null);
    		}
    		else{
    			if(c != null)
    				c.close();

    			ContentValues values = new ContentValues();
    			values.put(TableFetched.ID, groupId);
    			values.put(TableFetched.LATEST_EVENTS_FETCHED, 0);
    			values.put(TableFetched.LATEST_NOTES_FETCHED, 0);
    			values.put(TableFetched.MINIGROUPS_FETCHED, 0);
    			values.put(TableFetched.USERS_FETCHED, 0);
    			dbw.insert(TableFetched.TABLE_NAME, null, values);

    		}
    	}
    }
    
    /**
     * Return true if users for group with id = <code>groupId</code>
     * are in database
     * otherwise - false
     * @param groupId group's id
     */
    public boolean areMembersFetched(int groupId){
    	// Reads USERS_FETCHED, which setMembers sets to 1 and setUnfetchedUsers sets to 0.
    	return areFetched(groupId, TableFetched.USERS_FETCHED);
    }
    
    /**
     * Return true if events for group with id = <code>groupId</code>
     * are in database
     * otherwise - false
     * @param groupId group's id
     */
    public boolean areEventsFetched(int groupId){
    	// Reads LATEST_EVENTS_FETCHED, which setEvents sets to 1 and setUnfetchedEvents sets to 0.
    	return areFetched(groupId, TableFetched.LATEST_EVENTS_FETCHED);
    }
    
    /**
     * Return true if notes for group with id = <code>groupId</code>
     * are in database
     * otherwise - false
     * @param groupId group's id
     */
    public boolean areNotesFetched(int groupId){
    	// Reads LATEST_NOTES_FETCHED, which setNotes sets to 1 and setUnfetchedNotes sets to 0.
    	return areFetched(groupId, TableFetched.LATEST_NOTES_FETCHED);
    }
    
    /**
     * return true if provided by <code>colName</code> data exists in database for group with id <code>groupId</code>
     * @param groupId group id
     * @param colName name of the column
     */
    public boolean areFetched(int groupId, String colName){
    	// Returns true only when the group has a fetched row and colName in it holds exactly 1. A
    	// missing row or any other stored value gives false. colName must name a column of the
    	// fetched table, since it is looked up with getColumnIndex.
    	synchronized (lock) {
    		SQLiteDatabase db = getReadableDatabase();
    		String selectQuery = "SELECT * FROM " + TableFetched.TABLE_NAME + " WHERE " + TableFetched.ID + "=" + groupId;
    		Cursor c = db.rawQuery(selectQuery, null);

    		if(c != null){
    			if(c.getCount() <= 0){
    				c.close();
    			}
    			else{
    				c.moveToFirst();
    				
    				boolean fetched = c.getInt(c.getColumnIndex(colName)) == 1;

    				c.close();
    				return fetched;
    			}
    		}
    	}
    	// Reached when the cursor is null or has no row for the group.
    	return false;
    }
    
    /**
     * this method return users that exist in database for group with id = <code>groupId</code>
     * @param groupId group's id
     * @return users or null if there are none
     */
    public User[] getUsersForGroup(int groupId){
    	
    	// Rebuilds the stored members of one group and attaches each member's fields for that
    	// group. Returns null when no member rows exist, which is also the result after setMembers
    	// stored an empty list.
    	synchronized (lock) {
    		
    		SQLiteDatabase db = getReadableDatabase();
        	String selectQuery = "SELECT * FROM " + TableUsers.TABLE_NAME + " WHERE " + TableUsers.GROUP_ID + "=" + groupId;
        	Cursor c = db.rawQuery(selectQuery, null);
        	
        	User[] users = null;
        	if(c != null){
        		if(c.getCount() <= 0)
        			c.close();
        		else{
        			c.moveToFirst();
        			
        			int i = 0;
        			users = new User[c.getCount()];
        			
        			do {
            			User user = new User();
            			user.setId(c.getInt(c.getColumnIndex(TableUsers.USER_ID)));
            			user.setAddress(c.getString(c.getColumnIndex(TableUsers.ADDRESS)));
            			user.setAdmin(c.getInt(c.getColumnIndex(TableUsers.IS_ADMIN)) == 1);
            			user.setEmail(c.getString(c.getColumnIndex(TableUsers.EMAIL)));
            			user.setEventStatus(c.getInt(c.getColumnIndex(TableUsers.EVENT_STATUS)));
            			user.setFirsName(c.getString(c.getColumnIndex(TableUsers.FIRST_NAME)));
            			user.setIsApproved(c.getInt(c.getColumnIndex(TableUsers.IS_APPROVED)) == 1);
            			user.setLastName(c.getString(c.getColumnIndex(TableUsers.LAST_NAME)));
            			user.setNickname(c.getString(c.getColumnIndex(TableUsers.NICKNAME)));
            			user.setPhone(c.getString(c.getColumnIndex(TableUsers.PHONE)));
            			user.setPhoto(c.getString(c.getColumnIndex(TableUsers.PHOTO_URL)));
            			user.setGroupFields(getGroupFieldsForUser(user, groupId));

            			users[i] = user;
            			i++;
            		} 
            		while (c.moveToNext());
        			c.close();
        		}
        	}
        	return users;
    	}
    }
    
    /**
     * this method return notes that exist in database for group with id = <code>groupId</code>
     * @param groupId group's id
     * @return notes or null if there are none
     */
    public Note[] getNotesForGroup(int groupId){
    	
    	// Rebuilds the group's notes. CREATED_AT and UPDATED_AT come back as the second counts
    	// that setNotes, addNote or updateNote stored.
    	synchronized (lock) {
    		SQLiteDatabase db = getReadableDatabase();
        	String selectQuery = "SELECT * FROM " + TableNotes.TABLE_NAME + " WHERE " + TableNotes.GROUP_ID + "=" + groupId;
        	Cursor c = db.rawQuery(selectQuery, null);
        	Note[] notes = null;
        	
        	if(c != null){
        		if(c.getCount() <= 0)
        			c.close();
        		else{
        			c.moveToFirst();
        			int index = 0;
        			notes = new Note[c.getCount()];
        			do {
            			Note note = new Note();
            			note.setCreatedAt(c.getLong(c.getColumnIndex(TableNotes.CREATED_AT)));
            			note.setDescription(c.getString(c.getColumnIndex(TableNotes.DESCRIPTION)));
            			note.setId(c.getInt(c.getColumnIndex(TableNotes.ID)));
            			note.setName(c.getString(c.getColumnIndex(TableNotes.NAME)));
            			note.setPhoto(c.getString(c.getColumnIndex(TableNotes.PHOTO)));
            			note.setStatus(c.getInt(c.getColumnIndex(TableNotes.STATUS)));
            			note.setUpdatedAt(c.getLong(c.getColumnIndex(TableNotes.UPDATED_AT)));
            			note.setVideo(c.getString(c.getColumnIndex(TableNotes.VIDEO)));
            			note.setVideoThumbnail(c.getString(c.getColumnIndex(TableNotes.VIDEO_THUMBNAIL)));
            			// AUTHOR_ID is matched against user_id among this group's member rows. The
            			// author is therefore null unless setMembers stored that user for the
            			// group.
            			note.setAuthor(getUserForGroup(groupId, c.getInt(c.getColumnIndex(TableNotes.AUTHOR_ID))));

            			notes[index] = note;
            			
            			index++;
            		} 
            		while (c.moveToNext());
        			c.close();
        		}
        	}
        	return notes;
    	}
    }
    
    /**
     * this method return events that exist in database for group with id = <code>groupId</code>
     * @param groupId group's id
     * @return events or null if there are none
     */
    public Event[] getEventsForGroup(int groupId){
    	
    	// Rebuilds the group's events from their stored rows. CREATED_AT, UPDATED_AT, DATE,
    	// END_DATE and RECURRING_END come back as the second counts the writers stored.
    	synchronized (lock) {
    		SQLiteDatabase db = getReadableDatabase();

    		String selectQuery = "SELECT * FROM " + TableEvents.TABLE_NAME + " WHERE " + TableEvents.GROUP_ID + "=" + groupId;
    		Cursor c = db.rawQuery(selectQuery, null);
    		Event[] events = null;
    		
    		if(c != null){
    			if(c.getCount() <= 0)
    				c.close();
    			else{
    				c.moveToFirst();
    				int index = 0;
    				events = new Event[c.getCount()];
    				
    				do {
    					Event e = new Event();
    					e.setCreatedAt(c.getLong(c.getColumnIndex(TableEvents.CREATED_AT)));
    					e.setDescription(c.getString(c.getColumnIndex(TableEvents.DESCRIPTION)));
    					e.setUserStatus(c.getInt(c.getColumnIndex(TableEvents.USER_STATUS)));
    					e.setId(c.getInt(c.getColumnIndex(TableEvents.ID)));
    					e.setName(c.getString(c.getColumnIndex(TableEvents.NAME)));
    					e.setPhoto(c.getString(c.getColumnIndex(TableEvents.PHOTO)));
    					e.setStatus(c.getInt(c.getColumnIndex(TableEvents.STATUS)));
    					e.setUpdatedAt(c.getLong(c.getColumnIndex(TableEvents.UPDATED_AT)));
    					e.setVideo(c.getString(c.getColumnIndex(TableEvents.VIDEO)));
    					e.setVideoThumbnail(c.getString(c.getColumnIndex(TableEvents.VIDEO_THUMBNAIL)));
    					
    					e.setDate(c.getLong(c.getColumnIndex(TableEvents.DATE)));
    					e.setEndDate(c.getLong(c.getColumnIndex(TableEvents.END_DATE)));
    					e.setRecurring(c.getString(c.getColumnIndex(TableEvents.RECURRING)));
    					e.setRecurringEnd(c.getLong(c.getColumnIndex(TableEvents.RECURRING_END)));
    					e.setTotalMembers(c.getInt(c.getColumnIndex(TableEvents.TOTAL_MEMBERS)));
    					e.setAllDay(c.getInt(c.getColumnIndex(TableEvents.ALLDAY)));
    					
    					// The author comes from the member rows of the same group, so it is null
    					// when members were never stored or no member row matches AUTHOR_ID.
    					e.setAuthor(getUserForGroup(groupId, c.getInt(c.getColumnIndex(TableEvents.AUTHOR_ID))));

    					events[index] = e;

    					index++;
    				} 
    				while (c.moveToNext());
    				c.close();
    			}
    		}
    		return events;
    	}
    }
    
    /**
     * delete minigroup from database
     * @param minigroupId minigroups id
     * @param groupId group's id
     */
    public void deleteMinigroup(long minigroupId, int groupId){
    	// Deletes the one minigroup row matching both ids. Its user ids in minigroup_users are not
    	// removed by this method.
    	synchronized (lock) {
    		SQLiteDatabase db = getWritableDatabase();
    		
    		db.delete(TableMinigroups.TABLE_NAME, TableMinigroups.GROUP_ID + "=" + groupId
    				+ " AND " + TableMinigroups.ID + " = " + minigroupId, null);
    	}
    }
    
    /**
     * add minigroup
     * @param mg new minigroup
     * @param groupId group's id
     */
    public void addMinigroup(MiniGroup mg, int groupId){
    	
    	
    	// A null minigroup returns before the lock is taken, so nothing is written and the
    	// minigroups flag is left unchanged.
    	if(mg == null)
    		return;
    	
    	synchronized (lock) {
    		SQLiteDatabase dbr = getReadableDatabase();

    		String selectQuery = "SELECT * FROM " + TableFetched.TABLE_NAME + " WHERE " + TableFetched.ID + "=" + groupId;
    		Cursor c = dbr.rawQuery(selectQuery, null);

    		SQLiteDatabase dbw = getWritableDatabase();

    		// Like the bulk setters, marks minigroups as fetched for the group, inserting a flag
    		// row with only MINIGROUPS_FETCHED set when the group has none.
    		if(c == null || c.getCount() <= 0){
    			ContentValues values = new ContentValues();
    			values.put(TableFetched.ID, groupId);
    			values.put(TableFetched.MINIGROUPS_FETCHED, 1);
    			dbw.insert(TableFetched.TABLE_NAME, null, values);
    		}
    		else{
    			ContentValues values = new ContentValues();
    			values.put(TableFetched.MINIGROUPS_FETCHED, 1);
    			dbw.update(TableFetched.TABLE_NAME, values, TableFetched.ID + "=" + groupId, null);

    		}
    		if(c != null)
    			c.close();
    		
    		
    		// Deletes any stored minigroup with the same id regardless of its group, because _id
    		// alone is the minigroups primary key; without this delete, the insert below would be
    		// rejected for an existing id. Other minigroups of the group stay in place.
    		dbw.delete(TableMinigroups.TABLE_NAME, TableMinigroups.ID + "=" + mg.getId(), null);
    		{
    			ContentValues values = new ContentValues();
    			values.put(TableMinigroups.ID, mg.getId());
    			values.put(TableMinigroups.NAME, mg.getName());
    			values.put(TableMinigroups.GROUP_ID, groupId);
    			
    			dbw.insert(TableMinigroups.TABLE_NAME, null, values);
    			
    			// Replaces the member ids of this minigroup. setMinigroupUsers iterates the array
    			// directly, so mg.getUsers() must not be null.
    			setMinigroupUsers(mg.getUsers(), mg.getId());
    		}
    	}
    }
    
    /**
     * Set minigroups to database for some group. Refer to group with id = <code>groupId</code> 
     * @param mgroups Minigroups that we need to write to database
     * @param groupId group's id
     */
    public void setMinigroups(MiniGroup[] mgroups, int groupId){
    	
    	// Marks minigroups as fetched, deletes all of the group's minigroup rows, then inserts the
    	// new ones. A null or empty array leaves the group with none but flagged as fetched.
    	// User-id rows of minigroups that were removed stay in minigroup_users.
    	synchronized (lock) {
    		SQLiteDatabase dbr = getReadableDatabase();

    		String selectQuery = "SELECT * FROM " + TableFetched.TABLE_NAME + " WHERE " + TableFetched.ID + "=" + groupId;
    		Cursor c = dbr.rawQuery(selectQuery, null);

    		SQLiteDatabase dbw = getWritableDatabase();

    		if(c == null || c.getCount() <= 0){
    			ContentValues values = new ContentValues();
    			values.put(TableFetched.ID, groupId);
    			values.put(TableFetched.MINIGROUPS_FETCHED, 1);
    			dbw.insert(TableFetched.TABLE_NAME, null, values);
    		}
    		else{
    			ContentValues values = new ContentValues();
    			values.put(TableFetched.MINIGROUPS_FETCHED, 1);
    			dbw.update(TableFetched.TABLE_NAME, values, TableFetched.ID + "=" + groupId, null);

    		}
    		c.close();
    		dbw.delete(TableMinigroups.TABLE_NAME, TableMinigroups.GROUP_ID + "=" + groupId, null);

    		if(mgroups == null || mgroups.length == 0)
    			return;

    		for (MiniGroup mg : mgroups) {

    			ContentValues values = new ContentValues();
    			values.put(TableMinigroups.ID, mg.getId());
    			values.put(TableMinigroups.NAME, mg.getName());
    			values.put(TableMinigroups.GROUP_ID, groupId);
    			
    			// Member ids are written before the minigroup row. The two tables share no
    			// constraint, so the order does not change the stored result.
    			setMinigroupUsers(mg.getUsers(), mg.getId());
    			
    			dbw.insert(TableMinigroups.TABLE_NAME, null, values);
    		}

    	}
    }
    
    /**
     * write users for selected minigroup
     * @param users users
     * @param minigroupId minigroups id
     */
    public void setMinigroupUsers(long[] users, long minigroupId){
    	// Deletes every stored user id of the minigroup, then inserts one row per id in users. A
    	// repeated id produces a repeated row, since only the AUTOINCREMENT _id is unique. users
    	// must be non-null because it is iterated without a check.
    	synchronized (lock) {
    		SQLiteDatabase dbw = getWritableDatabase();
    		dbw.delete(TableMinigroupUsers.TABLE_NAME, TableMinigroupUsers.MINIGROUP_ID + "=" + minigroupId, null);

    		for (long id : users) {
    			ContentValues values = new ContentValues();
    			values.put(TableMinigroupUsers.MINIGROUP_ID, minigroupId);
    			values.put(TableMinigroupUsers.USER_ID, id);

    			dbw.insert(TableMinigroupUsers.TABLE_NAME, null, values);
    		}
    	}
    }
    
    /**
     * return minigroups for group with id = <code>groupId</code>
     * @param groupId groups's id
     * @return minigroups
     */
    public MiniGroup[] getMinigroups(int groupId){
    	// Rebuilds the group's minigroups, loading each one's user ids through getMinigroupUsers,
    	// which may yield null for a minigroup without members.
    	synchronized (lock) {
    		SQLiteDatabase db = getReadableDatabase();
    		String selectQuery = "SELECT * FROM " + TableMinigroups.TABLE_NAME + " WHERE " + TableMinigroups.GROUP_ID + "=" + groupId ;
    		Cursor c = db.rawQuery(selectQuery, null);
    		MiniGroup[] minigroups;

    		if(c == null)
    			return new MiniGroup[0];

    		// An empty result yields an empty array, as does a null cursor above. Unlike the other
    		// getters here, callers can loop over the result without a null check.
    		if(c.getCount() <= 0){
    			c.close();
    			return new MiniGroup[0];
    		}
    		else{
    			// c is always with at least one record
    			c.moveToFirst();

    			int index = 0;
    			minigroups = new MiniGroup[c.getCount()];

    			do {
    				MiniGroup minigroup = new MiniGroup();
    				minigroup.setId(c.getInt(c.getColumnIndex(TableMinigroups.ID)));
    				minigroup.setName(c.getString(c.getColumnIndex(TableMinigroups.NAME)));
    				minigroup.setUsers(getMinigroupUsers(minigroup.getId()));
    				minigroups[index] = minigroup;

    				index++;

    			} 
    			while (c.moveToNext());
    			c.close();
    		}
    		return minigroups;
    	}
    }
    
    /**
     * return users for minigroup with id = <code>minigroupId</code>
     * @param minigroupId minigroups id
     * @return user ids or null if there are none
     */
    public long[] getMinigroupUsers(long minigroupId){
    	// Collects the user ids stored for one minigroup, in the order SQLite returns them.
    	// Returns null when there are none.
    	synchronized (lock) {
    		SQLiteDatabase db = getReadableDatabase();

    		String selectQuery = "SELECT * FROM " + TableMinigroupUsers.TABLE_NAME + " WHERE " + TableMinigroupUsers.MINIGROUP_ID + "=" + minigroupId;
    		Cursor c = db.rawQuery(selectQuery, null);
    		long[] array = null;
    		
    		if(c != null){
    			if(c.getCount() <= 0){
    				c.close();
    			}
    			else{
    				c.moveToFirst();

    				int index = 0;
    				array = new long[c.getCount()];
    				
    				do {

    					long id = c.getLong(c.getColumnIndex(TableMinigroupUsers.USER_ID));
    					array[index] = id;
    					index++;
    				} 
    				while (c.moveToNext());
    				c.close();
    			}
    		}
    		return array;
    	}
    }
    
    /**
     * return true if minigroups for group with id = <code>groupId</code>
     * are in the database <br/>
     * otherwise it will return false
     * @param groupId group's id
     */
    public boolean areMinigroupsFetched(int groupId){
    	// Reads MINIGROUPS_FETCHED, which setMinigroups and addMinigroup set to 1 and
    	// setUnfetchedMinigroups sets to 0.
    	return areFetched(groupId, TableFetched.MINIGROUPS_FETCHED);
    }
    
    /**
     * update note record with  <code>_id</code> = <code>noteId</code> in database
     * @param newStatus new note status
     * @param groupId group's id
     * @param noteId noteid
     */
    public void setNoteStatus(int newStatus, int groupId, int noteId){

    	// Changes only the status column of the note that matches both the group id and the note
    	// id. When no such note is stored, no row changes.
    	synchronized (lock) {
    		SQLiteDatabase dbw = getWritableDatabase();
    		
    		ContentValues values = new ContentValues();
    		values.put(TableNotes.STATUS, newStatus);
    		
    		// updating row
    		dbw.update(TableNotes.TABLE_NAME, values, 
    				TableNotes.GROUP_ID + "=" + groupId +
    				" AND " + TableNotes.ID + " = " + noteId,null);
    	}
    }
    
    /**
     * update event record with  <code>_id</code> = <code>eventId</code> in database
     * @param newStatus new note status
     * @param groupId group's id
     * @param eventId event id
     */
    public void setEventStatus(int newStatus, int groupId, int eventId){

    	// Changes only the status column of the event that matches both the group id and the event
    	// id. When no such event is stored, no row changes.
    	synchronized (lock) {
    		SQLiteDatabase dbw = getWritableDatabase();
    		
    		ContentValues values = new ContentValues();
    		values.put(TableEvents.STATUS, newStatus);
    		
    		// updating row
    		dbw.update(TableEvents.TABLE_NAME, values, 
    				TableEvents.GROUP_ID + "=" + groupId +
    				" AND " + TableEvents.ID + " = " + eventId,null);
    	}
    }
    
    /**
     * decrease value of column with name <code>colName</code> for group 
     * with id = <code>groupId</code> in table Badges
     * @param groupId group's id
     * @param colName column's name
     */
    private void decreaseBadges(int groupId, String colName){
    	
    	// Reads counter colName from the group's first badge row and, when it is above 0, writes
    	// it back one lower: 3 becomes 2, and 0 stays 0, so the counter never goes negative. The
    	// update matches by group id, so every badge row of that group gets the new value. A group
    	// without a badge row is left as is.
    	synchronized (lock) {
    		SQLiteDatabase db = getWritableDatabase();
    		
    		String query = "SELECT * FROM " + TableBadges.TABLE_NAME +
    				" WHERE " + TableBadges.GROUP_ID + " = " + groupId;
    		Cursor c = db.rawQuery(query, null);
    		
    		if(c != null){
    			if(c.getCount() <= 0)
    				c.close();
    			else{
    				c.moveToFirst();
    				
    				int prev = c.getInt(c.getColumnIndex(colName));
    				c.close();
    				
    				if(prev > 0){
    					ContentValues values = new ContentValues();
    					values.put(colName, prev - 1);
    					db.update(TableBadges.TABLE_NAME, values, TableBadges.GROUP_ID + "=" + groupId, null);
    				}
    			}
    		}
    	}
    }
    
    /**
     * decrease number of updated notes for group with id <code>groupId</code>
     * @param groupId group's id
     */
    public void decreaseNoteBadges(int groupId){
    	// Lowers the updated-notes counter by one for the group, stopping at 0.
    	decreaseBadges(groupId, TableBadges.UPDATED_NOTES);
    }
    
    /**
     * decrease number of updated event for group with id <code>groupId</code>
     * @param groupId group's id
     */
    public void decreaseEventBadges(int groupId){
    	// Lowers the updated-events counter by one for the group, stopping at 0.
    	decreaseBadges(groupId, TableBadges.UPDATED_EVENTS);
    }
    
    /**
     * decrease number of not approved members for group with id <code>groupId</code>
     * @param groupId group's id
     */
    public void decreaseMembersBadges(int groupId){
    	// Lowers the not-approved-members counter by one for the group, stopping at 0.
    	decreaseBadges(groupId, TableBadges.NOT_APPROVED);
    }
    
    /**
     * deletes event with id <code>eventId</code> from group with id <code>groupId</code>
     * @param groupId group's id
     * @param eventId event's id
     */
    public void deleteEvent(int groupId, int eventId){
    	// Removes the one event matching both ids. The events fetched flag is not changed, so the
    	// group still reads as fetched.
    	synchronized (lock) {
    		SQLiteDatabase db = getWritableDatabase();
    		
    		db.delete(TableEvents.TABLE_NAME, TableEvents.GROUP_ID + "=" + groupId +
    				" AND " + TableEvents.ID + " = " + eventId, null);
    	}
    }
    
    /**
     * delete the note with id <code>noteId</code> from group with id - <code>groupId</code>
     * @param groupId group's id
     * @param noteId note's id
     */
    public void deleteNote(int groupId, int noteId){
    	// Removes the one note matching both ids. The notes fetched flag is not changed.
    	synchronized (lock) {
    		SQLiteDatabase db = getWritableDatabase();
    		
    		db.delete(TableNotes.TABLE_NAME, TableNotes.GROUP_ID + "=" + groupId +
    				" AND " + TableNotes.ID + " = " + noteId, null);
    	}
    }
    
    /**
     * add note <code>note</code> to group with id = <code>groupId</code>
     * @param note new note
     * @param groupId group's id
     */
    public void addNote(Note note, int groupId){
    	// Inserts a single note row without touching the fetched flag or the group's other notes.
    	// The author, createdAt and updatedAt must be non-null. Because _id is the primary key, a
    	// note id that is already stored makes the insert fail.
    	synchronized (lock) {
    		SQLiteDatabase dbw = getWritableDatabase();

    		ContentValues values = new ContentValues();

    		values.put(TableNotes.AUTHOR_ID, note.getAuthor().getId());
    		values.put(TableNotes.CREATED_AT, note.getCreatedAt().getTime() / 1000);
    		values.put(TableNotes.GROUP_ID, groupId);
    		values.put(TableNotes.ID, note.getId());
    		values.put(TableNotes.NAME, note.getName());
    		values.put(TableNotes.UPDATED_AT, note.getUpdatedAt().getTime() / 1000);
    		values.put(TableNotes.DESCRIPTION, note.getDescription());
    		values.put(TableNotes.PHOTO, note.getPhoto());
    		values.put(TableNotes.STATUS, note.getStatus());
    		values.put(TableNotes.VIDEO, note.getVideo());
    		values.put(TableNotes.VIDEO_THUMBNAIL, note.getVideoThumbnail());

    		dbw.insert(TableNotes.TABLE_NAME, null, values);
    	}
    }
    
    /**
     * add event <code>event</code> to group with id = <code>groupId</code>
     * @param event new event
     * @param groupId group's id
     */
    public void addEvent(Event event, int groupId){
    	// Inserts a single event row, storing times as whole seconds as setEvents does. This
    	// method puts no ALLDAY or USER_STATUS value, and an event id that is already stored makes
    	// the insert fail.
    	synchronized (lock) {
    		SQLiteDatabase dbw = getWritableDatabase();

    		ContentValues values = new ContentValues();
    		
    		if(event.getAuthor() != null){
    			Log.i(TAG, "setEvent author: " + event.getAuthor().getId());
    			values.put(TableEvents.AUTHOR_ID, event.getAuthor().getId());
    		}
    		else
    			Log.i(TAG, "setEvent author: NULL");
    		
    		values.put(TableEvents.CREATED_AT, event.getCreatedAt().getTime() / 1000);
    		values.put(TableEvents.DATE, event.getDate().getTime() / 1000);
    		values.put(TableEvents.END_DATE, event.getEndDate().getTime() / 1000);
    		values.put(TableEvents.GROUP_ID, groupId);
    		values.put(TableEvents.ID, event.getId());
    		values.put(TableEvents.NAME, event.getName());
    		values.put(TableEvents.RECURRING, event.getRecurring());
    		values.put(TableEvents.RECURRING_END, event.getRecurringEnd().getTime() / 1000);
    		values.put(TableEvents.STATUS, event.getStatus());
    		values.put(TableEvents.TOTAL_MEMBERS, event.getTotalMembers());
    		values.put(TableEvents.UPDATED_AT, event.getUpdatedAt().getTime() / 1000);
    		values.put(TableEvents.DESCRIPTION, event.getDescription());
    		values.put(TableEvents.PHOTO, event.getPhoto());
    		values.put(TableEvents.VIDEO, event.getVideo());
    		values.put(TableEvents.VIDEO_THUMBNAIL, event.getVideoThumbnail());

    		dbw.insert(TableEvents.TABLE_NAME, null, values);
    	}
    }
    
    /**
     * update event for group <code>groupId</code> to <code>event</code>
     * @param event updated event
     * @param groupId group's id
     */
    public void updateEvent(Event event, int groupId){

    	// Overwrites the columns of the event matching both ids. Null dates are skipped, and
    	// update only writes the columns present in the ContentValues, so those stored times keep
    	// their previous values. AUTHOR_ID is kept the same way when the event has no author.
    	synchronized (lock) {
    		SQLiteDatabase dbw = getWritableDatabase();

    		ContentValues values = new ContentValues();

    		if(event.getAuthor() != null){
    			Log.i(TAG, "setEvent author: " + event.getAuthor().getId());
    			values.put(TableEvents.AUTHOR_ID, event.getAuthor().getId());
    		}
    		else
    			Log.i(TAG, "setEvent author: NULL");

            if(event.getCreatedAt() != null)
    		    values.put(TableEvents.CREATED_AT, event.getCreatedAt().getTime() / 1000);
            if(event.getDate() != null)
    		    values.put(TableEvents.DATE, event.getDate().getTime() / 1000);
            if(event.getEndDate() != null)
    		    values.put(TableEvents.END_DATE, event.getEndDate().getTime() / 1000);
    		// GROUP_ID and ID are rewritten with the same values the where clause matches, so the
    		// row keeps its key.
    		values.put(TableEvents.GROUP_ID, groupId);
    		values.put(TableEvents.ID, event.getId());
    		values.put(TableEvents.NAME, event.getName());
    		values.put(TableEvents.RECURRING, event.getRecurring());
            if(event.getRecurringEnd() != null)
    		    values.put(TableEvents.RECURRING_END, event.getRecurringEnd().getTime() / 1000);
    		values.put(TableEvents.STATUS, event.getStatus());
    		values.put(TableEvents.TOTAL_MEMBERS, event.getTotalMembers());
            if(event.getUpdatedAt() != null)
    		    values.put(TableEvents.UPDATED_AT, event.getUpdatedAt().getTime() / 1000);
    		values.put(TableEvents.DESCRIPTION, event.getDescription());
    		values.put(TableEvents.PHOTO, event.getPhoto());
    		values.put(TableEvents.VIDEO, event.getVideo());
    		values.put(TableEvents.VIDEO_THUMBNAIL, event.getVideoThumbnail());

    		dbw.update(TableEvents.TABLE_NAME, values, 
    				TableEvents.GROUP_ID + "=" + groupId +
    				" AND " + TableEvents.ID + " = " + event.getId(), null);
    	}
    }
    
    /**
     * update note for group <code>groupId</code> to <code>note</code>
     * @param note updated note
     * @param groupId group's id
     */
    public void updateNote(Note note, int groupId){

    	// Overwrites every note column of the row matching both ids. Unlike updateEvent there are
    	// no null checks, so the author and both times must be present.
    	synchronized (lock) {
    		SQLiteDatabase dbw = getWritableDatabase();

    		ContentValues values = new ContentValues();

    		values.put(TableNotes.AUTHOR_ID, note.getAuthor().getId());
    		values.put(TableNotes.CREATED_AT, note.getCreatedAt().getTime() / 1000);
    		values.put(TableNotes.GROUP_ID, groupId);
    		values.put(TableNotes.ID, note.getId());
    		values.put(TableNotes.NAME, note.getName());
    		values.put(TableNotes.UPDATED_AT, note.getUpdatedAt().getTime() / 1000);
    		values.put(TableNotes.DESCRIPTION, note.getDescription());
    		values.put(TableNotes.PHOTO, note.getPhoto());
    		values.put(TableNotes.STATUS, note.getStatus());
    		values.put(TableNotes.VIDEO, note.getVideo());
    		values.put(TableNotes.VIDEO_THUMBNAIL, note.getVideoThumbnail());

    		dbw.update(TableNotes.TABLE_NAME, values, 
    				TableNotes.GROUP_ID + "=" + groupId +
    				" AND " + TableNotes.ID + " = " + note.getId(), null);
    	}
    }
    
    /**
     * update group <code>groupId</code> to <code>group</code>
     * @param group updated group
     */
    public void updateGroup(Group group){
    	// Replaces the group's field definitions through setGroupFieldsForGroup, then updates the
    	// group's own columns. Settings and admins are not rewritten here, and _id is not part of
    	// the values.
    	synchronized (lock) {
    		SQLiteDatabase db = getWritableDatabase();
    		
    		ContentValues values = new ContentValues();
    		
    		setGroupFieldsForGroup(group);
    		
    		values.put(TableGroups.IS_PUBLIC, group.getIsPublic() ? 1 : 0);
    		values.put(TableGroups.NAME, group.getName());
    		values.put(TableGroups.ABOUT, group.getAbout());
    		values.put(TableGroups.PHOTO_URL, group.getPhoto());
    		
    		// updating row
    		db.update(TableGroups.TABLE_NAME, values, TableGroups.ID + "=" + group.getId(), null);
    	}
    }
    
    /**
     * add new field <code>f</code> for group with id = <code>groupId</code>
     * @param f new group field
     * @param groupId group id
     */
    public void addGroupFieldForGroup(GroupField f, int groupId){
    	// Adds one field definition to a group without deleting the existing ones. Because _id is
    	// the table's sole primary key, an id that is already stored makes the insert fail.
    	synchronized (lock) {
    		SQLiteDatabase db = getWritableDatabase();

    		ContentValues values = new ContentValues();

    		values.put(TableGroupFieldsGroup.GROUP_ID, groupId);
    		values.put(TableGroupFieldsGroup.ID, f.getId());
    		values.put(TableGroupFieldsGroup.IS_REQUIRED, f.getIsRequired() ? 1 : 0);
    		values.put(TableGroupFieldsGroup.LABEL, f.getLabel());
    		values.put(TableGroupFieldsGroup.NAME, f.getName());
    		values.put(TableGroupFieldsGroup.ORDER, f.getOrderId());
    		values.put(TableGroupFieldsGroup.TYPE, f.getType());
    		values.put(TableGroupFieldsGroup.VALUE, f.getValue());

    		// Inserting Row
    		db.insert(TableGroupFieldsGroup.TABLE_NAME, null, values);
    	}
    }
    
    /**
     * delete group <code>groupId</code>
     * @param groupId group's id
     */
    public void deleteGroup(int groupId){
    	// Deletes only the group's row in the Groups table. Its settings, admins, fields, members,
    	// events, notes, minigroups, badges and fetched flags stay in their own tables.
    	synchronized (lock) {
    		SQLiteDatabase db = getWritableDatabase();
    		
    		db.delete(TableGroups.TABLE_NAME, TableGroups.ID + "=" + groupId, null);
    	}
    }
    
    /**
     * add new group <code>group</code>
     * @param group new group
     */
    public void addGroup(Group group){
    	
    	// Same per-group writes as one pass of the setGroups loop, without clearing other groups.
    	// The child tables are replaced for this group id first, then the group row is inserted;
    	// that insert fails if the id is already stored.
    	synchronized (lock) {
    		SQLiteDatabase db = this.getWritableDatabase();

    		ContentValues values = new ContentValues();
    			
    		setGroupSettings(group);
   			setAdminUsersForGroup(group);
    		setGroupFieldsForGroup(group);
    			
    		values.put(TableGroups.ID, group.getId());
    		values.put(TableGroups.IS_PUBLIC, group.getIsPublic() ? 1 : 0);
    		values.put(TableGroups.NAME, group.getName());
    		values.put(TableGroups.ABOUT, group.getAbout());
    		values.put(TableGroups.PHOTO_URL, group.getPhoto());

    		// Inserting Row
    		db.insert(TableGroups.TABLE_NAME, null, values);
    	}
    }
    
    // ------------------------ Tables Creation ----------------//    
    private static final String CREATE_TABLE_GROUPS = "CREATE TABLE " + TableGroups.TABLE_NAME 
    		+ "("
            + TableGroups.ID + " INTEGER PRIMARY KEY," 
            + TableGroups.NAME + " TEXT," 
            + TableGroups.ABOUT + " TEXT," 
            + TableGroups.IS_PUBLIC + " INTEGER, "
            + TableGroups.PHOTO_URL + " TEXT" 
            + ")";  
    
    
    /**
     * Badge rows get an AUTOINCREMENT _id, and the code finds them only through group_id, which
     * has no unique constraint.
     */
    private static final String CREATE_TABLE_BADGES = "CREATE TABLE " + TableBadges.TABLE_NAME 
    		+ "("
            + TableBadges.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
            + TableBadges.UPDATED_NOTES + " INTEGER," 
            + TableBadges.UPDATED_EVENTS + " INTEGER," 
            + TableBadges.NOT_APPROVED + " INTEGER, "
            + TableBadges.GROUP_ID + " INTEGER" 
            + ")"; 
    
    /**
     * Settings rows are also keyed by an AUTOINCREMENT _id. The setters keep one row per group by
     * deleting before each insert.
     */
    private static final String CREATE_TABLE_GROUP_SETTINGS = "CREATE TABLE " + TableGroupSettings.TABLE_NAME 
    		+ "("
            + TableGroupSettings.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
            + TableGroupSettings.SYNCALL + " INTEGER," 
            + TableGroupSettings.SYNCINVITED + " INTEGER," 
            + TableGroupSettings.BADGES + " INTEGER,"
            + TableGroupSettings.NICKNAME + " TEXT, " 
            + TableGroupSettings.GROUP_ID + " INTEGER"
            + ")"; 
    
    /**
     * Here _id holds the field id from the model and is the sole primary key, so a field id can
     * occur only once in this table, whatever its group.
     */
    private static final String CREATE_TABLE_GROUP_FIELDS_GROUP = "CREATE TABLE " + TableGroupFieldsGroup.TABLE_NAME 
    		+ "("
            + TableGroupFieldsGroup.ID + " INTEGER PRIMARY KEY," 
            + TableGroupFieldsGroup.NAME + " TEXT," 
            + TableGroupFieldsGroup.TYPE + " TEXT," 
            + TableGroupFieldsGroup.LABEL + " TEXT, "
            + TableGroupFieldsGroup.IS_REQUIRED + " INTEGER," 
            + TableGroupFieldsGroup.ORDER + " INTEGER, "
            + TableGroupFieldsGroup.GROUP_ID + " INTEGER,"
            + TableGroupFieldsGroup.VALUE + " TEXT"
            + ")";  
    
    /**
     * The column order differs from group_fields_group, but readers look every column up by name
     * with getColumnIndex, so the order has no effect.
     */
    private static final String CREATE_TABLE_GROUP_FIELDS_USER = "CREATE TABLE " + TableGroupFieldsUser.TABLE_NAME 
    		+ "("
            + TableGroupFieldsUser.ID + " INTEGER," 
            + TableGroupFieldsUser.NAME + " TEXT," 
            + TableGroupFieldsUser.TYPE + " TEXT," 
            + TableGroupFieldsUser.LABEL + " TEXT, "
            + TableGroupFieldsUser.IS_REQUIRED + " INTEGER," 
            + TableGroupFieldsUser.VALUE + " TEXT,"
            + TableGroupFieldsUser.ORDER + " INTEGER," 
            + TableGroupFieldsUser.GROUP_ID + " INTEGER,"
            + TableGroupFieldsUser.USER_ID + " INTEGER,"
            + "PRIMARY KEY(" + TableGroupFieldsUser.ID + "," + TableGroupFieldsUser.GROUP_ID + "," + TableGroupFieldsUser.USER_ID + ")"
            + ")";    
    
    /**
     * Member rows get a local AUTOINCREMENT _id. The user's own id sits in user_id, and every
     * lookup filters on user_id together with group_id.
     */
    private static final String CREATE_TABLE_USERS = "CREATE TABLE " + TableUsers.TABLE_NAME 
    		+ "("
            + TableUsers.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
            + TableUsers.USER_ID + " INTEGER," 
            + TableUsers.FIRST_NAME + " TEXT," 
            + TableUsers.LAST_NAME + " TEXT," 
            + TableUsers.EMAIL + " TEXT,"
            + TableUsers.PHONE + " TEXT," 
            + TableUsers.ADDRESS + " TEXT,"
            + TableUsers.PHOTO_URL + " TEXT," 
            + TableUsers.NICKNAME + " TEXT, "
            + TableUsers.IS_ADMIN + " INTEGER,"
            + TableUsers.IS_APPROVED + " INTEGER,"
            + TableUsers.EVENT_STATUS + " INTEGER,"
            + TableUsers.GROUP_ID + " INTEGER"
            + ")"; 
    
    /**
     * Same column layout as the users table, holding only the admins written by
     * setAdminUsersForGroup.
     */
    private static final String CREATE_TABLE_ADMIN_USERS = "CREATE TABLE " + TableAdminUsers.TABLE_NAME 
    		+ "("
            + TableAdminUsers.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
            + TableAdminUsers.USER_ID + " INTEGER," 
            + TableAdminUsers.FIRST_NAME + " TEXT," 
            + TableAdminUsers.LAST_NAME + " TEXT," 
            + TableAdminUsers.EMAIL + " TEXT,"
            + TableAdminUsers.PHONE + " TEXT," 
            + TableAdminUsers.ADDRESS + " TEXT,"
            + TableAdminUsers.PHOTO_URL + " TEXT," 
            + TableAdminUsers.NICKNAME + " TEXT, "
            + TableAdminUsers.IS_ADMIN + " INTEGER,"
            + TableAdminUsers.IS_APPROVED + " INTEGER,"
            + TableAdminUsers.EVENT_STATUS + " INTEGER,"
            + TableAdminUsers.GROUP_ID + " INTEGER"
            + ")"; 
    
    /**
     * One row per group, keyed by the group id, with four flag columns in which 1 means that kind
     * of data has been stored.
     */
    public static final String CREATE_TABLE_FETCHED = "CREATE TABLE " + TableFetched.TABLE_NAME 
    		+ "("
            + TableFetched.ID + " INTEGER PRIMARY KEY," 
            + TableFetched.USERS_FETCHED + " INTEGER," 
            + TableFetched.LATEST_NOTES_FETCHED + " INTEGER," 
            + TableFetched.LATEST_EVENTS_FETCHED + " INTEGER,"
            + TableFetched.MINIGROUPS_FETCHED + " INTEGER"
            + ")"; 
    
    /**
     * _id holds the event id from the model rather than a generated key, so an event id can occur
     * only once across all groups.
     */
    public static final String CREATE_TABLE_EVENTS = "CREATE TABLE " + TableEvents.TABLE_NAME 
    		+ "("
            + TableEvents.ID + " INTEGER PRIMARY KEY," 
            + TableEvents.CREATED_AT + " INTEGER,"
            + TableEvents.UPDATED_AT + " INTEGER,"
            + TableEvents.AUTHOR_ID + " INTEGER,"
            + TableEvents.NAME + " TEXT,"
            + TableEvents.DATE + " TEXT,"
            + TableEvents.RECURRING + " TEXT,"
            + TableEvents.RECURRING_END + " INTEGER,"
            + TableEvents.END_DATE + " TEXT,"
            + TableEvents.STATUS + " INTEGER,"
            + TableEvents.USER_STATUS + " INTEGER,"
            + TableEvents.TOTAL_MEMBERS + " INTEGER,"
            + TableEvents.DESCRIPTION + " TEXT,"
            + TableEvents.PHOTO + " TEXT,"
            + TableEvents.VIDEO + " TEXT,"
            + TableEvents.VIDEO_THUMBNAIL + " INTEGER,"
            + TableEvents.ALLDAY + " INTEGER,"
            + TableEvents.GROUP_ID + " INTEGER"
            + ")"; 
    
    /**
     * _id is the note id itself, so a note id can occur only once across all groups.
     */
    public static final String CREATE_TABLE_NOTES = "CREATE TABLE " + TableNotes.TABLE_NAME 
    		+ "("
            + TableNotes.ID + " INTEGER PRIMARY KEY," 
            + TableNotes.CREATED_AT + " INTEGER,"
            + TableNotes.UPDATED_AT + " INTEGER,"
            + TableNotes.AUTHOR_ID + " INTEGER,"
            + TableNotes.NAME + " TEXT,"
            + TableNotes.DESCRIPTION + " TEXT,"
            + TableNotes.PHOTO + " TEXT,"
            + TableNotes.STATUS + " INTEGER,"
            + TableNotes.VIDEO + " TEXT,"
            + TableNotes.VIDEO_THUMBNAIL + " TEXT,"
            + TableNotes.GROUP_ID + " INTEGER"
            + ")"; 
    
    /**
     * _id is the minigroup id, which is why addMinigroup deletes by that id alone before
     * inserting.
     */
    public static final String CREATE_TABLE_MINIGROUPS = "CREATE TABLE " + TableMinigroups.TABLE_NAME 
    		+ "("
            + TableMinigroups.ID + " INTEGER PRIMARY KEY," 
            + TableMinigroups.NAME + " TEXT," 
            + TableMinigroups.GROUP_ID + " INTEGER"
            + ")"; 
    
    /**
     * Rows pairing a minigroup id with a user id. The AUTOINCREMENT _id is the only unique column.
     */
    public static final String CREATE_TABLE_MINIGROUP_USERS = "CREATE TABLE " + TableMinigroupUsers.TABLE_NAME 
    		+ "("
            + TableMinigroupUsers.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
            + TableMinigroupUsers.MINIGROUP_ID + " INTEGER" + "," 
            + TableMinigroupUsers.USER_ID + " INTEGER"
            + ")"; 
    
    /**
     * Column names of the Groups table. _id holds the group id from the model, not a generated
     * key.
     */
    private static class TableGroups {
        public static final String TABLE_NAME = "Groups";

        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String ABOUT = "about";
        public static final String IS_PUBLIC = "is_public";
        public static final String PHOTO_URL = "photo_url";
    
    }
    
    /**
     * Per-group counters. decreaseBadges picks which counter to lower through one of these column
     * names.
     */
    private static class TableBadges {
        public static final String TABLE_NAME = "Badges";

        public static final String ID = "_id";
        public static final String UPDATED_NOTES = "updated_notes";
        public static final String UPDATED_EVENTS = "updated_events";
        public static final String NOT_APPROVED = "not_approved";
        public static final String GROUP_ID = "group_id";

    }
    
    private static class TableGroupSettings {
        public static final String TABLE_NAME = "group_settings";
        
        public static final String ID = "_id";
        public static final String SYNCALL = "sync_all";
        public static final String SYNCINVITED = "sync_invited";
        public static final String BADGES = "badges";
        public static final String NICKNAME = "nickname";
        public static final String GROUP_ID = "group_id";

    }
    
    private static class TableGroupFieldsGroup {
        public static final String TABLE_NAME = "group_fields_group";

        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String LABEL = "label";
        public static final String IS_REQUIRED = "is_required";
        public static final String GROUP_ID = "group_id";
        /**
         * The order column is named s_order because ORDER is an SQL keyword and cannot be used as
         * a bare column name.
         */
        public static final String ORDER = "s_order";
        public static final String VALUE = "value";

    }
    
    private static class TableGroupFieldsUser {
        public static final String TABLE_NAME = "group_fields_user";

        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String LABEL = "label";
        public static final String IS_REQUIRED = "is_required";
        public static final String GROUP_ID = "group_id";
        public static final String USER_ID = "user_id";
        public static final String ORDER = "s_order";
        public static final String VALUE = "value";
    }
    
    /**
     * These column names match those of TableAdminUsers one for one, so the users and admin_users
     * tables have identical columns.
     */
    private static class TableUsers {
        public static final String TABLE_NAME = "users";

        public static final String ID = "_id";
        public static final String USER_ID = "user_id";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String EMAIL = "email";
        public static final String PHONE = "phone";
        public static final String ADDRESS = "address";
        public static final String PHOTO_URL = "photo_url";
        public static final String NICKNAME = "nickname";
        public static final String IS_ADMIN = "is_admin";
        public static final String IS_APPROVED = "is_approved";
        public static final String EVENT_STATUS = "event_status";
        public static final String GROUP_ID = "group_id";
    }
    
    private static class TableAdminUsers {
        public static final String TABLE_NAME = "admin_users";

        public static final String ID = "_id";
        public static final String USER_ID = "user_id";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String EMAIL = "email";
        public static final String PHONE = "phone";
        public static final String ADDRESS = "address";
        public static final String PHOTO_URL = "photo_url";
        public static final String NICKNAME = "nickname";
        public static final String IS_ADMIN = "is_admin";
        public static final String IS_APPROVED = "is_approved";
        public static final String EVENT_STATUS = "event_status";
        public static final String GROUP_ID = "group_id";
    }
    
    private static class TableFetched {	// per group flags of the data fetched from the server
        /**
         * Despite the table name, each row holds all four fetched flags of one group, not only the
         * users flag.
         */
        public static final String TABLE_NAME = "fetched_users";

        public static final String ID = "_id";
        public static final String USERS_FETCHED = "users_fetched";
        public static final String LATEST_NOTES_FETCHED = "latest_notes_fetched";
        public static final String LATEST_EVENTS_FETCHED = "latest_events_fetched";
        public static final String MINIGROUPS_FETCHED = "minigroups_fetched";

    }
    
    private static class TableEvents {
        public static final String TABLE_NAME = "events";
        public static final String ID = "_id";
        public static final String CREATED_AT = "created_at";
        public static final String UPDATED_AT = "updated_at";
        public static final String AUTHOR_ID = "author_id";
        public static final String NAME = "name";
        public static final String DATE = "date";
        public static final String RECURRING = "recurring";
        public static final String RECURRING_END = "recurringEnd";
        public static final String END_DATE = "endDate";
        public static final String STATUS = "status";
        public static final String USER_STATUS = "userStatus";
        public static final String TOTAL_MEMBERS = "totalMembers";
        public static final String DESCRIPTION = "description";
        public static final String PHOTO = "photo";
        public static final String VIDEO = "video";
        public static final String VIDEO_THUMBNAIL = "videoThumbnail";
        /**
         * all_day and userStatus are written only by setEvents; addEvent and updateEvent leave
         * them out.
         */
        public static final String ALLDAY = "all_day";
        public static final String GROUP_ID = "group_id";
    }
    
    private static class TableNotes {
        public static final String TABLE_NAME = "notes";

        public static final String ID = "_id";
        public static final String CREATED_AT = "created_at";
        public static final String UPDATED_AT = "updated_at";
        public static final String AUTHOR_ID = "author_id";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String PHOTO = "photo";
        public static final String STATUS = "status";
        public static final String VIDEO = "video";
        public static final String VIDEO_THUMBNAIL = "videoThumbnail";
        public static final String GROUP_ID = "group_id";
    }
    
    private static class TableMinigroups{
        public static final String TABLE_NAME = "minigroups";

        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String GROUP_ID = "group_id";
    }
    
    private static class TableMinigroupUsers{
        public static final String TABLE_NAME = "minigroup_users";

        public static final String ID = "_id";
        public static final String MINIGROUP_ID = "minigroup_id";
        public static final String USER_ID = "user_id";
    }


}

/*
 * Stores vocabulary words, radar sessions and their events in a single SQLite database named
 * "ghostradar", shared through one lazily created instance. Most reads and writes go through the
 * content resolver at GRDataProvider URIs. populateVocabulary, insertEvent and deleteEvent also
 * write directly through getWritableDatabase. Events are linked to a session by value, not by _id:
 * an event's radarStart and getSessionId hold the session's startDate. The session's eventCount is
 * kept in step by insertEvent adding one and deleteEvent subtracting one, while updateSession
 * writes back whatever count the session object carries.
 */
package com.obrarix.gr.grlib.database;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GRDataManager extends SQLiteOpenHelper {
	/**
	 * Created on the first getInstance call and then returned to every later caller.
	 */
	private static GRDataManager instance = null;
	/**
	 * Application used for string resources and for the content resolver that every provider call
	 * goes through.
	 */
	private Application context;

	/**
	 * The context is checked only while no instance exists; once one is created, later calls
	 * ignore the argument, even a null one.
	 */
	public static GRDataManager getInstance(Application context) {
		if (instance == null) {
			if (context == null) {
				throw new IllegalStateException("Context is null");
			}
			instance = new GRDataManager(context);
		}
		return instance;
	}

	private GRDataManager(Application context) {
		// Database file "ghostradar", schema version 1; raising the version makes onUpgrade run,
		// and onUpgrade deletes all stored data.
		super(context, "ghostradar", null, 1);
		this.context = context;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Builds the three tables; startDate, timeStamp and radarStart are declared REAL although
		// the code reads and writes them as long values.
		String Table = "vocabulary";
		String CreateSql = "CREATE TABLE " + Table;
		CreateSql += "(_id INTEGER PRIMARY KEY";
		CreateSql += ",word TEXT";
		CreateSql += ")";
		db.execSQL(CreateSql);

		Table = "session";
		CreateSql = "CREATE TABLE " + Table;
		CreateSql += "(_id INTEGER PRIMARY KEY";
		CreateSql += ",title TEXT";
		CreateSql += ", description TEXT";
		CreateSql += ", startDate REAL, scanFrequency REAL";
		CreateSql += ", duplicationThreshold REAL, refreshRate REAL";
		CreateSql += ", signalTimeout REAL, trackedGhosts REAL";
		CreateSql += ", eventCount INTEGER";
		CreateSql += ")";
		db.execSQL(CreateSql);

		Table = "event";
		CreateSql = "CREATE TABLE " + Table;
		CreateSql += "(_id INTEGER PRIMARY KEY";
		CreateSql += ",type INTEGER, data TEXT";
		CreateSql += ", timeStamp REAL, radarStart REAL";
		CreateSql += ", longitude REAL, latitude REAL";
		CreateSql += ", heading REAL, altitude REAL";
		CreateSql += ", note TEXT";
		CreateSql += ")";
		db.execSQL(CreateSql);

	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Drops every table and recreates it through onCreate whatever the old and new versions
		// are, so all words, sessions and events are lost on any upgrade.
		String Table = "vocabulary";
		String CreateSql = "DROP TABLE IF EXISTS " + Table;
		db.execSQL(CreateSql);

		Table = "session";
		CreateSql = "DROP TABLE IF EXISTS " + Table;
		db.execSQL(CreateSql);

		Table = "event";
		CreateSql = "DROP TABLE IF EXISTS " + Table;
		db.execSQL(CreateSql);

		onCreate(db);
	}

	/**
	 * Loads the words from string resources named w0 to w2960, upper-cased in the default locale,
	 * using multi-row statements of the form INSERT INTO vocabulary(word) SELECT "A" UNION SELECT
	 * "B" ... Because UNION removes duplicate rows, a word repeated within one batch is inserted
	 * once. Each batch is its own execSQL with no transaction, so if any exception occurs, it is
	 * logged and stops the loop, and batches already run stay in the table.
	 */
	public final void populateVocabulary() {
		/* Do in batches of 450 */
		String sWord = "";
		String sSQLstart = "";
		String sSQL = "";
		int iCount = 0;
		boolean bDoInit = true;
		SQLiteDatabase db = getWritableDatabase();
		
		try {			
			// Perform it.
			for (iCount = 0; iCount < 2961; iCount++) {
				// Reads the static int resource id of field "w" + iCount from R.string by
				// reflection; a missing field throws and ends the whole load.
				sWord = context.getResources().getString(com.obrarix.gr.grlib.R.string.class.getDeclaredField(
								"w" + String.valueOf(iCount)).getInt(null))
						.toUpperCase(Locale.getDefault());
				
				// If start anew
				if (bDoInit == true) {
					// Prefix for a new batch; it is joined to the collected SELECT parts only when
					// the batch is flushed.
					sSQLstart = "INSERT INTO " + "vocabulary" + "(word"
							+ ")";
					bDoInit = false;
				}else{
					// Every word after the first in a batch is joined with UNION, so each batch
					// forms a single SELECT.
					sSQL += " UNION";
				}
				sSQL += " SELECT \"" + sWord + "\"";
				
				// Do insert and restart whenever we've added 450 words
				if( ((iCount != 0) && (iCount % 450 == 0)) ) {
					// Flushes at iCount 450, 900, 1350 and so on; the first batch holds words 0 to
					// 450 (451 words) and each later one holds 450, such as words 451 to 900.
					sSQL = sSQLstart + sSQL;
					db.execSQL(sSQL);
					bDoInit = true;
					sSQLstart = "";
					sSQL = "";
				}
			}
			// If we haven't done last words
			if( iCount % 450 != 0) {
				// The loop ends with iCount at 2961 and 2961 % 450 is 261, so this flushes the
				// leftover words 2701 to 2960.
				sSQL = sSQLstart + sSQL;
				db.execSQL(sSQL);
				sSQLstart = "";
				sSQL = "";	
			}
		} catch (Exception e) {
			Log.e("GRDataManager", "Vocab iniitialaztion excetion", e);
		}
	}

	/**
	 * Adds a word to the local database
	 * 
	 * @param word
	 *            the word to add
	 */
	public final void addWord(String word) {
		// _id is not set, so the database assigns it.
		ContentValues values = new ContentValues();
		values.put("word", word);
		context.getContentResolver().insert(GRDataProvider.vocabularyUri,
				values);
	}

	/**
	 * Finds the specified word
	 * 
	 * @param nPk
	 *            - the _id of the word
	 * @return the word
	 */
	public final VocabularyWord getVocabularyWord(int nPk) {
		VocabularyWord word = null;
		// The row is chosen by appending the _id to the vocabulary URI; no selection is passed.
		Uri uri = Uri.parse(GRDataProvider.vocabularyUri + "/" + nPk);
		String[] FetchColumns = { "_id",
				"word" };
		Cursor c = context.getContentResolver().query(uri, FetchColumns, null,
				null, null);
		if (c != null) {
			// Returns null when the resolver gives no cursor or the cursor has no row.
			c.moveToFirst();
			if (c.getCount() > 0) {
				// _id is read as a string and parsed back to an int.
				word = new VocabularyWord(
						Integer.parseInt(c.getString(c
								.getColumnIndex("_id"))),
						c.getString(c
								.getColumnIndex("word")));
			}
		}
		if (c != null) {
			c.close();
		}
		return word;
	}

	public final int getWordCount() {
		// Stays -1 only when the resolver returns no cursor; otherwise it is the number of rows.
		int ret = -1;
		String[] FetchColumns = { "_id" };
		Cursor c = context.getContentResolver().query(
				GRDataProvider.vocabularyUri, FetchColumns, null, null, null);
		if (c != null) {
			ret = c.getCount();
		}
		if (c != null) {
			c.close();
		}
		return ret;
	}

	/**
	 * Delete a word
	 * 
	 * @param sWord
	 *            the word to delete
	 */
	public final void deleteWord(String sWord) {
		// Matches the whole word exactly, and SQLite's default = is case-sensitive, while
		// populateVocabulary stores words upper-cased.
		context.getContentResolver().delete(GRDataProvider.vocabularyUri,
				"word=?", new String[] { sWord });
	}

	public final void deleteAllWords() {
		// Passes no selection and no arguments.
		context.getContentResolver().delete(GRDataProvider.vocabularyUri, null,
				null);
	}

	/**
	 * Inserts a session
	 * 
	 * @param session
	 *            the session to insert
	 */
	public final void insertSession(GRDataSession session) {
		// _id is left for the database to assign; the row can later be found by startDate through
		// getSession.
		ContentValues values = new ContentValues();
		values.put("title", session.getTitle());
		values.put("description",
				session.getDescription());
		values.put("startDate", session.getStartTime());
		values.put("scanFrequency",
				session.getScanFrequency());
		values.put("duplicationThreshold",
				session.getDuplicationThreshold());
		values.put("refreshRate", session.getRefreshRate());
		values.put("signalTimeout",
				session.getSignalTimeout());
		values.put("trackedGhosts",
				session.getTrackedGhosts());
		values.put("eventCount", session.getEventCount());
		context.getContentResolver().insert(GRDataProvider.sessionUri, values);
	}

	/**
	 * Finds a specific session
	 * 
	 * @param time
	 *            the start time of the session
	 * @return the session
	 */
	public final GRDataSession getSession(long time) {
		// Returns the first session whose startDate equals time, compared as the string form of
		// the long, or null when none matches.
		GRDataSession session = null;

		String[] FetchColumns = { "_id",
				"title",
				"description",
				"startDate",
				"scanFrequency",
				"duplicationThreshold",
				"refreshRate",
				"signalTimeout",
				"trackedGhosts",
				"eventCount" };

		Cursor c = context.getContentResolver().query(
				GRDataProvider.sessionUri, FetchColumns,
				"startDate" + "=?",
				new String[] { String.valueOf(time) }, null);
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				session = new GRDataSession(
						c.getString(c
								.getColumnIndex("title")),
						c.getString(c
								.getColumnIndex("description")),
						c.getLong(c
								.getColumnIndex("startDate")),
						c.getFloat(c
								.getColumnIndex("scanFrequency")),
						c.getFloat(c
								.getColumnIndex("duplicationThreshold")),
						c.getFloat(c
								.getColumnIndex("refreshRate")),
						c.getFloat(c
								.getColumnIndex("signalTimeout")),
						c.getFloat(c
								.getColumnIndex("trackedGhosts")),
						c.getInt(c
								.getColumnIndex("eventCount")));
				// The _id is set after construction and is needed by updateSession and
				// deleteSession, which address the row by it.
				session.setId(Integer.parseInt(c.getString(c
						.getColumnIndex("_id"))));
			}
		}
		if (c != null) {
			c.close();
		}
		return session;
	}

	/**
	 * Finds all the entries for a session
	 * 
	 * @param session
	 *            the session to get session entries for
	 * @return a list of the session entries
	 */
	public final List<String> getSessionEntries(GRDataSession session) {
		// Collects the data column of this session's events of type 4 or 3, in cursor order; the
		// list is empty when nothing matches or no cursor is returned.
		List<String> entries = new ArrayList<String>();

		String[] FetchColumns = { "data" };

		String selection = "radarStart" + "=?";
		selection += " AND (";
		selection += "type" + "=? OR "
				+ "type" + "=?";
		selection += ")";
		// only event types 4 and 3 store a file path
		String[] selectionArgs = new String[] {
				String.valueOf(session.getStartTime()),
				String.valueOf(4),
				String.valueOf(3) };

		Cursor c = context.getContentResolver().query(GRDataProvider.eventUri,
				FetchColumns, selection, selectionArgs, null);
		if (c != null) {
			c.moveToFirst();
			// The count check stops an empty cursor from being read, and the loop ends when
			// moveToNext reports no further row.
			while (c.getCount() != 0) {
				entries.add(c.getString(c
						.getColumnIndex("data")));
				if (!c.moveToNext()) {
					break;
				}
			}
		}
		if (c != null) {
			c.close();
		}
		return entries;
	}

	/**
	 * Updates a session
	 * 
	 * @param session
	 *            the session to update
	 * @return the number of rows updated
	 */
	public final int updateSession(GRDataSession session) {
		// Row picked by the session's _id; every column, eventCount included, is overwritten with
		// the object's values, replacing the count kept by insertEvent and deleteEvent.
		Uri uri = Uri.parse(GRDataProvider.sessionUri + "/" + session.getId());
		ContentValues values = new ContentValues();
		values.put("title", session.getTitle());
		values.put("description",
				session.getDescription());
		values.put("startDate", session.getStartTime());
		values.put("scanFrequency",
				session.getScanFrequency());
		values.put("duplicationThreshold",
				session.getDuplicationThreshold());
		values.put("refreshRate", session.getRefreshRate());
		values.put("signalTimeout",
				session.getSignalTimeout());
		values.put("trackedGhosts",
				session.getTrackedGhosts());
		values.put("eventCount", session.getEventCount());
		return context.getContentResolver().update(uri, values, null, null);
	}

	/**
	 * Delete session and all associated events
	 * 
	 * @param session
	 *            the session to delete
	 */
	public final void deleteSession(GRDataSession session) {
		// Events are deleted by radarStart equal to the session's start time first, then the
		// session row is deleted by its _id.
		context.getContentResolver().delete(
				GRDataProvider.eventUri,
				"radarStart" + "=?",
				new String[] { String.valueOf(session.getStartTime()) });
		Uri uri = Uri.parse(GRDataProvider.sessionUri + "/" + session.getId());
		context.getContentResolver().delete(uri, null, null); // remove
		// from
		// the
		// database
	}

	/**
	 * Inserts an event
	 * 
	 * @param event
	 *            the event to insert
	 */
	public final synchronized void insertEvent(GRDataEvent event) {
		// Adds one to the eventCount of the session whose startDate equals the event's session id,
		// as a raw SQL statement built from the long value.
		String SQL = "UPDATE " + "session" + " SET "
				+ "eventCount" + "="
				+ "eventCount" + " + 1" + " WHERE "
				+ "startDate" + "="
				+ String.valueOf(event.getSessionId());
		// The count update runs before the zero check below, so it matches on the session id
		// exactly as passed in.
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(SQL);
		if (event.getSessionId() == 0) { // session not set, use the event's time
			event.setSessionId(event.getTime());
		}

		ContentValues values = new ContentValues();
		values.put("type", event.getType());
		values.put("data", event.getContent());
		values.put("timeStamp", event.getTime());
		// radarStart holds the session id, which getEventsForSession and deleteSession then match
		// against the session's start time.
		values.put("radarStart", event.getSessionId());
		values.put("latitude", event.getLatitude());
		values.put("longitude", event.getLongitude());
		values.put("heading", event.getHeading());
		values.put("altitude", event.getAltitude());
		values.put("note", event.getNote());
		context.getContentResolver().insert(GRDataProvider.eventUri, values);
	}

	/**
	 * Gets all the events for a session
	 * 
	 * @param time
	 *            the start time of the session
	 * @return a list of all the events in the session
	 */
	public final List<GRDataEvent> getEventsForSession(long time) {
		// Returns every event whose radarStart equals time, in the provider's default order; the
		// list is empty when none match.
		GRDataEvent event = null;
		List<GRDataEvent> events = new ArrayList<GRDataEvent>();

		String[] FetchColumns = { "_id",
				"type", "data",
				"timeStamp",
				"radarStart", "latitude",
				"longitude",
				"heading", "altitude",
				"note" };

		Cursor c = context.getContentResolver().query(GRDataProvider.eventUri,
				FetchColumns, "radarStart" + "=?",
				new String[] { String.valueOf(time) }, null);
		if (c != null) {
			c.moveToFirst();
			while (c.getCount() != 0) {
				event = new GRDataEvent();
				event = new GRDataEvent(c.getInt(c
						.getColumnIndex("type")),
						c.getString(c
								.getColumnIndex("data")),
						c.getLong(c
								.getColumnIndex("timeStamp")),
						c.getLong(c
								.getColumnIndex("radarStart")),
						c.getFloat(c
								.getColumnIndex("latitude")),
						c.getFloat(c
								.getColumnIndex("longitude")),
						c.getFloat(c
								.getColumnIndex("heading")),
						c.getFloat(c
								.getColumnIndex("altitude")),
						c.getString(c
								.getColumnIndex("note")));
				event.setId(Integer.parseInt(c.getString(c
						.getColumnIndex("_id"))));
				events.add(event);
				if (!c.moveToNext()) {
					break;
				}
			}
		}
		if (c != null) {
			c.close();
		}
		return events;
	}

	/**
	 * Gets the most recent events from the table
	 * 
	 * @param count
	 *            number of events to retrieve
	 * @param type
	 *            type of events to retreive (0 for all)
	 * @return the list of recent events
	 */
	public final ArrayList<GRDataEvent> getRecentEvents(int count, int type) {
		ArrayList<GRDataEvent> events = new ArrayList<GRDataEvent>();
		GRDataEvent event = null;

		Uri uri = GRDataProvider.eventUri;
		String selection = null;
		String[] selectionArgs = null;

		if (type != 0) {
			selection = "type" + "=?";
			selectionArgs = new String[] { String.valueOf(type) };
		}
		String[] FetchColumns = { "_id",
				"type", "data",
				"timeStamp",
				"radarStart", "latitude",
				"longitude",
				"heading", "altitude",
				"note" };
		String sOrderBy = "timeStamp" + " DESC"
				+ " LIMIT " + count;

		Cursor c = context.getContentResolver().query(uri, FetchColumns,
				selection, selectionArgs, sOrderBy);
		if (c != null) {
			c.moveToFirst();
			while (c.getCount() != 0) {
				event = new GRDataEvent();
				event = new GRDataEvent(c.getInt(c
						.getColumnIndex("type")),
						c.getString(c
								.getColumnIndex("data")),
						c.getLong(c
								.getColumnIndex("timeStamp")),
						c.getLong(c
								.getColumnIndex("radarStart")),
						c.getFloat(c
								.getColumnIndex("latitude")),
						c.getFloat(c
								.getColumnIndex("longitude")),
						c.getFloat(c
								.getColumnIndex("heading")),
						c.getFloat(c
								.getColumnIndex("altitude")),
						c.getString(c
								.getColumnIndex("note")));
				event.setId(Integer.parseInt(c.getString(c
						.getColumnIndex("_id"))));
				events.add(event);
				if (!c.moveToNext()) {
					break;
				}
			}
		}
		if (c != null) {
			c.close();
		}
		return events;
	}

	/**
	 * Gets the stored data for an event
	 * 
	 * @param event
	 *            the event to get stored data for
	 * @return the stored data for the event (a file name)
	 */
	public final String getEventData(GRDataEvent event) {
		// Only types 4 and 3 are looked up; for any other type, or when no row is found, the empty
		// string is returned.
		String data = "";

		if ((event.getType() == 4)
				|| (event.getType() == 3)) {
			Uri uri = Uri
					.parse(GRDataProvider.eventUri + "/" + event.getId());
			String[] FetchColumns = { "data" };
			Cursor c = context.getContentResolver().query(uri, FetchColumns,
					null, null, null);
			if (c != null) {
				c.moveToFirst();
				if (c.getCount() != 0) {
					data = c.getString(c
							.getColumnIndex("data"));
				}
			}
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	/**
	 * Update an event
	 * 
	 * @param event
	 *            the event to update
	 * @return the number of rows updated
	 */
	public final int updateEvent(GRDataEvent event) {
		// Overwrites every column of the row with the event's _id; the session's eventCount is not
		// touched, even when radarStart changes.
		Uri uri = Uri
				.parse(GRDataProvider.eventUri + "/" + String.valueOf(event.getId()) );
		ContentValues values = new ContentValues();
		values.put("type", event.getType());
		values.put("data", event.getContent());
		values.put("timeStamp", event.getTime());
		values.put("radarStart", event.getSessionId());
		values.put("latitude", event.getLatitude());
		values.put("longitude", event.getLongitude());
		values.put("heading", event.getHeading());
		values.put("altitude", event.getAltitude());
		values.put("note", event.getNote());

		return context.getContentResolver().update(uri, values, null, null);
	}

	/**
	 * Delete an event and decrement its session's event count
	 * 
	 * @param event
	 *            event to delete
	 */
	public final synchronized void deleteEvent(GRDataEvent event) {
		String SQL = "UPDATE " + "session" + " SET "
				+ "eventCount" + "="
				+ "eventCount" + " - 1" + " WHERE "
				+ "startDate" + "="
				+ String.valueOf(event.getSessionId());
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(SQL);
		Uri uri = Uri
				.parse(GRDataProvider.eventUri + "/" + event.getId());
		context.getContentResolver().delete(uri, null, null); // remove
		// from
		// the
		// database
	}
}

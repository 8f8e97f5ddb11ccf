/*
 * Exposes the vocabulary, event and session tables held by the GRDataManager database helper
 * through content URIs. setAuthority must run before any other call: it fetches the shared helper,
 * builds the three base URIs and registers a matcher that maps each table path, and each table
 * path followed by a numeric id, to a code. query, insert, update and delete each match the
 * incoming URI to pick a table, narrow to one _id when the URI ends in an id, and run on the
 * writable database. Writes notify observers of the request URI, and queries attach that URI to
 * their cursor so those notifications reach it.
 */
package com.obrarix.gr.grlib.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.obrarix.gr.grlib.RadarManager;

/**
 * A content provider for vocabuary, session and event records.
 * 
 */
public class GRDataProvider extends ContentProvider {

	/**
	 * Stays at this placeholder until setAuthority replaces it; the URIs and matcher are built
	 * from the value passed to that call.
	 */
	private static String authority = "NOT_SET";

	/**
	 * Static and assigned only in setAuthority, so every database operation depends on that call
	 * having run first.
	 */
	private static GRDataManager dbHelper;

	/**
	 * Match codes returned by uriMatcher: odd values address a whole table, even values a single
	 * row by id.
	 */
	private static final int VOCABULARY = 1;
	private static final int VOCABULARY_ID = 2;
	private static final int EVENT = 3;
	private static final int EVENT_ID = 4;
	private static final int SESSION = 5;
	private static final int SESSION_ID = 6;
	/**
	 * Null until setAuthority runs; each operation switches on its result, and any URI it does not
	 * know falls to the default branch and throws IllegalArgumentException.
	 */
	private static UriMatcher uriMatcher;

	public static Uri vocabularyUri;
	public static Uri eventUri;
	public static Uri sessionUri;

	/**
	 * The authority defaults to "NOT_SET", so this must be called before
	 * anyone uses the uris.
	 */
	public static void setAuthority(String authStr) {
		/*
		 * Make sure we have a data manager first.
		 */
		RadarManager radarManager = RadarManager.getInstance();
		dbHelper = GRDataManager.getInstance(radarManager.getApplication());

		/*
		 * Now set up all of the uris for database access.
		 */
		authority = authStr;
		vocabularyUri = Uri.parse("content://" + authority + "/vocabulary");
		eventUri = Uri.parse("content://" + authority + "/event");
		sessionUri = Uri.parse("content://" + authority + "/session");

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, "vocabulary", VOCABULARY);
		// The # wildcard matches only a numeric segment, so vocabulary/12 maps to VOCABULARY_ID
		// while vocabulary/abc matches nothing.
		uriMatcher.addURI(authority, "vocabulary/#", VOCABULARY_ID);
		uriMatcher.addURI(authority, "event", EVENT);
		uriMatcher.addURI(authority, "event/#", EVENT_ID);
		uriMatcher.addURI(authority, "session", SESSION);
		uriMatcher.addURI(authority, "session/#", SESSION_ID);
	}

	/**
	 * Used to create the provider, here we report success.
	 */
	@Override
	public boolean onCreate() {
		// Nothing is opened here; the database comes from the static helper set in setAuthority.
		return true;
	}

	/**
	 * Returns a cursor when queried.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		String table = "";
		switch (uriMatcher.match(uri)) {
		case VOCABULARY:
			table = "vocabulary";
			queryBuilder.setTables(table);
			break;

		case VOCABULARY_ID:
			table = "vocabulary";
			queryBuilder.setTables(table);
			// The id cases add _id equal to the last path segment to the builder's where clause,
			// which the query ANDs with any caller selection; for example event/7 with selection
			// type=2 returns row 7 only if its type is 2.
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());

			break;

		case EVENT:
			table = "event";
			queryBuilder.setTables(table);
			break;

		case EVENT_ID:
			table = "event";
			queryBuilder.setTables(table);
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());

			break;

		case SESSION:
			table = "session";
			queryBuilder.setTables(table);
			break;

		case SESSION_ID:
			table = "session";
			queryBuilder.setTables(table);
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Registering the request URI lets the notifyChange calls made by insert, update and
		// delete on that same URI mark this cursor's data as changed.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Insert data and return a Uri for the new item.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = 0;
		String table = "";

		// Only the table URIs are accepted here; an id URI such as event/7 does not match and
		// throws.
		switch (uriMatcher.match(uri)) {
		case VOCABULARY:
			table = "vocabulary";
			break;

		case EVENT:
			table = "event";
			break;

		case SESSION:
			table = "session";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// The returned row id, or -1 when the insert fails, is appended to the URI as given, so
		// event becomes event/42 for row 42.
		id = database.insert(table, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Update the values.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		String id = "";

		switch (uriMatcher.match(uri)) {
		case VOCABULARY:
			count = dbHelper.getWritableDatabase().update("vocabulary", values,
					selection, selectionArgs);
			break;

		case VOCABULARY_ID:
			id = uri.getLastPathSegment();

			// With no caller selection the id alone picks the row; otherwise both must hold, and
			// the selection is wrapped in parentheses so an OR inside it cannot widen the match
			// beyond that id.
			if (TextUtils.isEmpty(selection)) {
				count = dbHelper.getWritableDatabase().update("vocabulary",
						values, "_id=" + id, null);
			} else {
				count = dbHelper.getWritableDatabase().update("vocabulary",
						values, "_id=" + id + " and (" + selection + ")",
						selectionArgs);
			}
			break;

		case EVENT:
			count = dbHelper.getWritableDatabase().update("event", values,
					selection, selectionArgs);
			break;

		case EVENT_ID:
			id = uri.getLastPathSegment();

			if (TextUtils.isEmpty(selection)) {
				count = dbHelper.getWritableDatabase().update("event", values,
						"_id=" + id, null);
			} else {
				count = dbHelper.getWritableDatabase().update("event", values,
						"_id=" + id + " and (" + selection + ")", selectionArgs);
			}
			break;

		case SESSION:
			count = dbHelper.getWritableDatabase().update("session", values,
					selection, selectionArgs);
			break;

		case SESSION_ID:
			id = uri.getLastPathSegment();

			if (TextUtils.isEmpty(selection)) {
				count = dbHelper.getWritableDatabase().update("session",
						values, "_id=" + id, null);
			} else {
				count = dbHelper.getWritableDatabase().update("session",
						values, "_id=" + id + " and (" + selection + ")",
						selectionArgs);
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Observers are notified on the request URI even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * Delete the values.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		String id = "";

		switch (uriMatcher.match(uri)) {
		case VOCABULARY:
			// A null selection on a table URI removes every row of that table, and count is the
			// number of rows removed.
			count = dbHelper.getWritableDatabase().delete("vocabulary",
					selection, selectionArgs);
			break;

		case VOCABULARY_ID:
			id = uri.getLastPathSegment();

			if (TextUtils.isEmpty(selection)) {
				count = dbHelper.getWritableDatabase().delete("vocabulary",
						"_id=" + id, null);
			} else {
				count = dbHelper.getWritableDatabase().delete("vocabulary",
						"_id=" + id + " and (" + selection + ")", selectionArgs);
			}
			break;

		case EVENT:
			count = dbHelper.getWritableDatabase().delete("event", selection,
					selectionArgs);
			break;

		case EVENT_ID:
			id = uri.getLastPathSegment();

			if (TextUtils.isEmpty(selection)) {
				count = dbHelper.getWritableDatabase().delete("event",
						"_id=" + id, null);
			} else {
				count = dbHelper.getWritableDatabase().delete("event",
						"_id=" + id + " and (" + selection + ")", selectionArgs);
			}
			break;

		case SESSION:
			count = dbHelper.getWritableDatabase().delete("session", selection,
					selectionArgs);
			break;

		case SESSION_ID:
			id = uri.getLastPathSegment();

			if (TextUtils.isEmpty(selection)) {
				count = dbHelper.getWritableDatabase().delete("session",
						"_id=" + id, null);
			} else {
				count = dbHelper.getWritableDatabase().delete("session",
						"_id=" + id + " and (" + selection + ")", selectionArgs);
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * MIME types are not supported by this provider.
	 */
	@Override
	public String getType(Uri uri) {
		// Any caller asking a ContentResolver for the type of these URIs receives this exception.
		throw new UnsupportedOperationException();
	}

}

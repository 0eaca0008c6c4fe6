/*
 * Stand-in for the device's contacts provider, which Robolectric lacks: it
 * keeps the Data rows inserted into it in an in-memory SQLite table and
 * answers queries on them as they are asked.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.Data;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	/** Inserts one Data row of a contact. */
	public static void add(ContentResolver resolver, long contactId,
			String name, String mimetype, String data1, int data2) {
		ContentValues values = new ContentValues();
		values.put(Data.CONTACT_ID, contactId);
		values.put(Data.DISPLAY_NAME, name);
		values.put(Data.MIMETYPE, mimetype);
		values.put(Data.DATA1, data1);
		values.put(Data.DATA2, data2);
		resolver.insert(Data.CONTENT_URI, values);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (contact_id INTEGER, display_name TEXT,"
				+ " mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The URI is ignored and every query reads the one table, unlike Android's contacts
		// provider, which answers according to the URI.
		return db.query("data", projection, selection, selectionArgs, null,
				null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("data", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return db.update("data", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("data", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub; Android's contacts provider returns the MIME type of the URI's
		// rows.
		return null;
	}
}

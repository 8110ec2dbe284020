/*
 * Serves a browser's visit history from the static visits map through a content provider
 * registered per authority, and installs the browser's package so the package manager reports it
 * as present.
 */
package net.teldalix.dsb.web_protector;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Stand-in for a browser: its installed package and its history provider, content://AUTHORITY/bookmarks (url, date). */
public class BrowserStandIn extends ContentProvider {
	/** The pages visited in each authority's browser, {url, date}, oldest first. */
	static final Map<String, List<Object[]>> visits = new HashMap<>();
	/**
	 * Starts at 1000 and rises by one per visit, so every row's date string is distinct and later
	 * visits get larger values.
	 */
	static long clock = 1000;
	/** Every cursor handed out, to see that the reader closed it. */
	static final List<Cursor> cursors = new ArrayList<>();

	static void install(String authority, String pkg) {
		visits.put(authority, new ArrayList<Object[]>());
		// Cleared on each install, so the list holds only cursors handed out after the last one.
		cursors.clear();
		// One provider per authority, each reading the shared visits map by its uri's authority.
		Robolectric.buildContentProvider(BrowserStandIn.class).create(authority);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static void visit(String authority, String url) {
		visits.get(authority).add(new Object[] {url, String.valueOf(clock++)});
	}

	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"url", "date"});
		// Every visit of that authority is returned, oldest first; projection, selection and order
		// are ignored.
		for (Object[] row : visits.get(uri.getAuthority())) cursor.addRow(row);
		cursors.add(cursor);
		return cursor;
	}
	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

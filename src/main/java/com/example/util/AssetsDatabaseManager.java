package com.example.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the SQLite databases shipped in assets. On first use an asset is copied to the app's
 * databases directory (unless it is already there); open databases are kept per name.
 */
public class AssetsDatabaseManager {

	private static final String TAG = "AssetsDatabaseManager";

	private static AssetsDatabaseManager mInstance;

	private Context context;
	private Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

	private AssetsDatabaseManager(Context context) {
		this.context = context;
	}

	/**
	 * Called once by the Application; the databases go to context.getDatabasePath(..), which
	 * lies under the data directory of packageName.
	 */
	public static void initManager(Context context, String packageName) {
		mInstance = new AssetsDatabaseManager(context);
	}

	public static AssetsDatabaseManager getManager() {
		// null until initManager has run.
		return mInstance;
	}

	/**
	 * The open (read-write) database of the asset named dbfile, or null when it cannot be copied.
	 */
	public synchronized SQLiteDatabase getDatabase(String dbfile) {
		// The cache is keyed by asset name, and every caller gets the same open SQLiteDatabase, so
		// no caller should close it.
		SQLiteDatabase db = databases.get(dbfile);
		if (db != null) {
			return db;
		}
		File file = context.getDatabasePath(dbfile);
		// An existing file is opened as it is and never copied again, so a changed asset does not
		// replace a database already on the device.
		if (!file.exists() && !copyAssetsToFile(dbfile, file)) {
			// A failed copy is not cached, so the next call tries again.
			return null;
		}
		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		databases.put(dbfile, db);
		return db;
	}

	/**
	 * Copies through a temporary file, so a broken copy is never taken for the database.
	 */
	private boolean copyAssetsToFile(String assetName, File file) {
		// This is a fixed temp name beside the target. getDatabase is synchronized, so two copies
		// from this manager never write it at once.
		File tmp = new File(file.getPath() + ".tmp");
		try {
			file.getParentFile().mkdirs();
			InputStream in = context.getAssets().open(assetName);
			OutputStream out = new FileOutputStream(tmp);
			try {
				NetWorkUtils.copy(in, out);
			} finally {
				in.close();
				out.close();
			}
			return tmp.renameTo(file);
		} catch (Exception e) {
			Log.e(TAG, "copy of asset " + assetName + " failed", e);
			tmp.delete();
			return false;
		}
	}
}

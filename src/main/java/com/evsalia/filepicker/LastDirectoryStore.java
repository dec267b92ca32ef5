package com.evsalia.filepicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

/**
 * Class which stores last used directory to shared preferences,
 * to get it on next launches
 */
class LastDirectoryStore {

	private SharedPreferences prefs;
	private static final String TAG = LastDirectoryStore.class.getSimpleName();

	public LastDirectoryStore(Context context) {
		// Every instance shares this preferences file.
		prefs = context.getSharedPreferences("com.evsalia.filepicker", Context.MODE_PRIVATE);
	}

	public File getLastDirectory() {
		String curDirString = prefs.getString("lastdir", null);
		if ( curDirString != null ) {
			// The stored path is returned without checking that it still exists.
			return new File(curDirString);
		}
		return null;
	}

	public void saveLastDirectory(File lastDir) {
		// Null is ignored, leaving the previously stored directory in place.
		if ( lastDir != null ) {
			Log.d(TAG, "setting last directory: " + lastDir.getAbsolutePath());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("lastdir", lastDir.getAbsolutePath());
			// commit writes synchronously on the calling thread.
			editor.commit();
		}
	}
}

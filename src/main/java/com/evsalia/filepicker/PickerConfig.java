package com.evsalia.filepicker;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;

/**
 * Static class for storing current state of application.
 * Because {@link FilePickerActivity} takes only values from intent,
 * we need some temporary storage for passing non-serializable values
 * such as listener, filefilter, etc
 *
 */
public class PickerConfig {

	/**
	 * Provides image for specified file
	 */
	public interface FileIconProvider {
		/**
		 * Returns reference to image resource, which should be displayed for specified file item
		 *
		 * @param file File object
		 * @return reference to image resource, which should be displayed
		 */
		Integer getIconResourceId(File file);
	}

	/**
	 * We will call this listener, if global listener is defined, and has been requested
	 * in FilePickerIntentBuilder instead of passing result back within Intent-result
	 */
	public interface PickListener {
		/**
		 * Called when file has been picked
		 *
		 * @param file File itself
		 */
		void onFilePicked(File file);

		/**
		 * Called when user cancelled file picking
		 */
		void onCancelled();
	}

	/**
	 * Listener for picked files
	 */
	private static PickListener listener = null;

	/**
	 * File filter, which will be used for filtering file listing
	 * Should be set by caller
	 */
	private static FileFilter fileFilter = null;

	/**
	 * Boolean: if we should choose folder, not file
	 */
	private static boolean pickFolder = false;

	/**
	 * Boolean: set false to disable "New Folder" button
	 */
	private static boolean newFolderAvailable = false;

	/**
	 * Custom starting directory
	 */
	private static File defaultFolder = null;

	/**
	 * Filter that accepts every file
	 */
	private static FileFilter acceptAllFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			// Fallback used by the fragment when no filter class or global filter yields a filter.
			// Directories also pass.
			return true;
		}
	};
	/**
	 * Use to synchronize access to static variables
	 */
	public static Object lock = new Object();

	/**
	 * Returns listener for picked files
	 *
	 * @return PickListener listener
	 */
	public synchronized static PickListener getListener() {
		return listener;
	}

	/**
	 * Returns default starting folder
	 *
	 * @param context Context
	 * @return File default starting folder
	 */
	synchronized static File getStartingFolder(Context context) {
		// With no default folder held, this uses the directory remembered in preferences. On first
		// use it stores the storage directory there.
		return defaultFolder == null ? resolveLastDirectory(context) : defaultFolder;
	}

	public synchronized static void setListener(PickListener listener) {
		PickerConfig.listener = listener;
	}

	public synchronized static void setFileFilter(FileFilter fileFilter) {
		PickerConfig.fileFilter = fileFilter;
	}

	/**
	 * If memory card presents, it will be the default storage directory.
	 * If memory card not presents, system files directory will be default storage directory
	 *
	 * @param context context
	 * @return storage directory
	 */
	public static File getStorageDir(Context context) {
		return getDefaultStorageDir(context);
	}

	public synchronized static FileFilter getFileFilter() {
		return fileFilter;
	}

	/**
	 * Resolve last open directory from shared preferences.
	 * If none is stored, the default storage directory is stored and returned.
	 *
	 * @return lastDir
	 */
	private static File resolveLastDirectory(Context context) {
		File lastDir;
		LastDirectoryStore lastDirStore = new LastDirectoryStore(context);
		lastDir = lastDirStore.getLastDirectory();
		// The default is persisted on first call, so later calls return the stored path even if
		// the storage state changes. Stored paths are not checked for existence here.
		if ( lastDir == null ) {
			lastDir = getDefaultStorageDir(context);
			lastDirStore.saveLastDirectory(lastDir);
		}

		return lastDir;
	}

	public synchronized static boolean isPickFolder() {
		return pickFolder;
	}

	private static File getDefaultStorageDir(Context context) {
		// Uses external storage only while it reports MEDIA_MOUNTED, otherwise the app's private
		// files directory.
		return isExternalStorageMounted() ? Environment.getExternalStorageDirectory() : context.getFilesDir();
	}

	public synchronized static boolean isNewFolderAvailable() {
		return newFolderAvailable;
	}

	public synchronized static FileFilter getAcceptAllFilter() {
		return acceptAllFilter;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}


}

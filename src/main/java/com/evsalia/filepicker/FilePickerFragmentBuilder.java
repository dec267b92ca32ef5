/*
 * Builds a FilePickerFragment whose arguments Bundle mirrors the activity's intent extras, renamed
 * from FilePickerActivity keys to FilePickerFragment keys. fromIntent also takes a snapshot of the
 * global filter and listener from PickerConfig, and build writes that snapshot back before
 * creating the fragment, so the fragment reads those same values in onCreateView. Extras missing
 * from the intent stay missing, which leaves the fragment's own defaults in force.
 */
package com.evsalia.filepicker;

import android.content.Intent;
import android.os.Bundle;

import java.io.FileFilter;

public class FilePickerFragmentBuilder {

	private final Bundle args;

	private PickerConfig.PickListener listener;
	private FileFilter fileFilter;


	public static FilePickerFragmentBuilder fromIntent(Intent intent) {
		FilePickerFragmentBuilder ret = new FilePickerFragmentBuilder();

		Bundle bundle = ret.getArguments();

		synchronized ( PickerConfig.lock ) {
			// Both values are read in one locked block, so they come from the same moment.
			ret.fileFilter = PickerConfig.getFileFilter();
			ret.listener = PickerConfig.getListener();
		}

		copyBooleanExtra(intent, bundle, FilePickerActivity.EXTRA_BOOLEAN_PICK_FOLDER, FilePickerFragment.ARGUMENT_BOOLEAN_PICK_FOLDER);
		copyBooleanExtra(intent, bundle, FilePickerActivity.EXTRA_BOOLEAN_NEW_FOLDER_AVAILABLE, FilePickerFragment.ARGUMENT_BOOLEAN_NEW_FOLDER_AVAILABLE);

		copyBooleanExtra(intent, bundle, FilePickerActivity.EXTRA_BOOLEAN_USE_GLOBAL_FILE_FILTER, FilePickerFragment.ARGUMENT_BOOLEAN_USE_GLOBAL_FILE_FILTER);
		copyBooleanExtra(intent, bundle, FilePickerActivity.EXTRA_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER, FilePickerFragment.ARGUMENT_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER);
		// Copied as a string, because its value is a class name put there by
		// FilePickerIntentBuilder.
		copyStringExtra(intent, bundle, FilePickerActivity.EXTRA_BOOLEAN_FILE_FILTER_CLASS, FilePickerFragment.ARGUMENT_BOOLEAN_FILE_FILTER_CLASS);
		copyStringExtra(intent, bundle, FilePickerActivity.EXTRA_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME, FilePickerFragment.ARGUMENT_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME);
		copyStringExtra(intent, bundle, FilePickerActivity.EXTRA_STRING_STARTING_FOLDER_ABSOLUTE_PATH, FilePickerFragment.ARGUMENT_STRING_STARTING_FOLDER_ABSOLUTE_PATH);

		return ret;
	}

	private static void copyBooleanExtra(Intent intent, Bundle bundle, String intentKey, String fragmentKey) {
		// Only extras that are present are copied, so the false default is never written and the
		// fragment's PickerConfig fallback still applies.
		if ( intent.hasExtra(intentKey) ) {
			bundle.putBoolean(fragmentKey, intent.getBooleanExtra(intentKey, false));
		}
	}

	private static void copyStringExtra(Intent intent, Bundle bundle, String intentKey, String fragmentKey) {
		if ( intent.hasExtra(intentKey) ) {
			bundle.putString(fragmentKey, intent.getStringExtra(intentKey));
		}
	}

	public FilePickerFragmentBuilder() {
		args = new Bundle();
	}

	public FilePickerFragment build() {
		synchronized ( PickerConfig.lock ) {
			// Writes back the snapshot taken by fromIntent; a builder made with the plain
			// constructor has null here and so clears both globals.
			PickerConfig.setFileFilter(fileFilter);
			PickerConfig.setListener(listener);
		}

		FilePickerFragment ret = new FilePickerFragment();
		ret.setArguments(args);
		return ret;
	}

	public FilePickerFragmentBuilder setResultKey(String key) {
		args.putString(FilePickerFragment.ARGUMENT_STRING_RESULT_STRING_ABSOLUTEPATH_NAME, key);
		return this;
	}

	public Bundle getArguments() {
		return args;
	}
}

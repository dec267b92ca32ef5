/*
 * Collects picker options as extras on an Intent for FilePickerActivity and launches it. The
 * listener and the filter, which an Intent cannot carry, stay in fields until launch, when
 * applyGlobals writes them into PickerConfig just before startActivity. Setters return this for
 * chaining.
 */
package com.evsalia.filepicker;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileFilter;

public class FilePickerIntentBuilder {
	private final Intent intent;
	private PickerConfig.PickListener listener;
	private FileFilter fileFilter;
	private final Context context;

	public FilePickerIntentBuilder(Context context) {
		this.context = context;
		this.intent = new Intent(context, FilePickerActivity.class);
	}

	private void putClassExtra(String key, Class<?> clazz) {
		// Null removes the extra, so the fragment falls back as if the option had never been set.
		if ( clazz == null ) {
			intent.removeExtra(key);
		} else {
			intent.putExtra(key, clazz.getName());
		}
	}

	public FilePickerIntentBuilder setPickListener(PickerConfig.PickListener listener) {
		// Also sets the flag, so the fragment reports through the listener rather than through the
		// activity result.
		intent.putExtra(FilePickerActivity.EXTRA_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER, true);
		this.listener = listener;
		return this;
	}

	public FilePickerIntentBuilder setStartingFolder(File startingFolder) {
		// A null folder stores a null string, which the fragment treats as absent, so it uses its
		// default folder.
		return setStartingFolder(startingFolder == null ? null : startingFolder.getAbsolutePath());
	}

	public FilePickerIntentBuilder setFileFilterClass(Class<? extends FileFilter> clazz) {
		putClassExtra(FilePickerActivity.EXTRA_BOOLEAN_FILE_FILTER_CLASS, clazz);
		return this;
	}

	public FilePickerIntentBuilder setStartingFolder(String startingFolderAbsolutePath) {
		intent.putExtra(FilePickerActivity.EXTRA_STRING_STARTING_FOLDER_ABSOLUTE_PATH, startingFolderAbsolutePath);
		return this;
	}

	public FilePickerIntentBuilder setPickFolder(boolean pickFolder) {
		intent.putExtra(FilePickerActivity.EXTRA_BOOLEAN_PICK_FOLDER, pickFolder);
		return this;
	}

	public void launch() {
		// Uses the context given to the constructor.
		launch(context);
	}

	public void launch(Context context) {
		// The globals are written before the start, so the activity's
		// FilePickerFragmentBuilder.fromIntent snapshots these values.
		applyGlobals();
		context.startActivity(intent);
	}

	public FilePickerIntentBuilder setIconProviderClass(Class<? extends PickerConfig.FileIconProvider> iconProviderClass) {
		putClassExtra(FilePickerActivity.EXTRA_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME, iconProviderClass);
		return this;
	}

	public FilePickerIntentBuilder setNewFolderAvailable(boolean newFolderAvailable) {
		intent.putExtra(FilePickerActivity.EXTRA_BOOLEAN_NEW_FOLDER_AVAILABLE, newFolderAvailable);
		return this;
	}

	protected void applyGlobals() {
		synchronized ( PickerConfig.lock ) {
			PickerConfig.setFileFilter(fileFilter);
			PickerConfig.setListener(listener);
		}
	}
}

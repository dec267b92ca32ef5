package com.evsalia.filepicker;

import com.belmero.echovoxx.R;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Hosts a single FilePickerFragment. Intent extras are copied into fragment arguments, and the
 * filter and listener pass through PickerConfig.
 */
public class FilePickerActivity extends FragmentActivity {
	final static String FRAGMENT_TAG = "com.evsalia.filepicker.FilePickerActivity.FRAGMENT_TAG";

	/**
	 * boolean: flag showing that global on-file-picked listener should be used
	 */
	public static final String EXTRA_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER = "com.evsalia.filepicker.FilePickerActivity.EXTRA_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER";

	/**
	 * boolean: flag showing that global file filter should be used
	 */
	public static final String EXTRA_BOOLEAN_USE_GLOBAL_FILE_FILTER = "com.evsalia.filepicker.FilePickerActivity.EXTRA_BOOLEAN_USE_GLOBAL_FILE_FILTER";

	/**
	 * boolean: flag showing that we should select folder, not file
	 */
	public static final String EXTRA_BOOLEAN_PICK_FOLDER = "com.evsalia.filepicker.FilePickerActivity.EXTRA_BOOLEAN_PICK_FOLDER";


	/**
	 * boolean: flag showing that new folder might be created (caption for button, etc)
	 */
	public static final String EXTRA_BOOLEAN_NEW_FOLDER_AVAILABLE = "com.evsalia.filepicker.FilePickerActivity.EXTRA_BOOLEAN_NEW_FOLDER_AVAILABLE";

	/**
	 * string: we can specify result key name, to avoid conflicts
	 */
	public final static String RESULT_STRING_ABSOLUTEPATH_NAME = "com.evsalia.filepicker.FilePickerActivity.RESULT_STRING_ABSOLUTEPATH_NAME";

	/**
	 * String: We can specify class of image provider for this source
	 * should be non-abstract class with default constructor which implements
	 * FileIconProvider interface
	 */
	public static final String EXTRA_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME = "com.evsalia.filepicker.FilePickerActivity.EXTRA_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME";

	/**
	 * If you need custom filter, you can set custom filter class here. Class MUST be public non-abstract,
	 * with public constructor without parameters and must implement {@link java.io.FileFilter} interface.<br>
	 * Instance of this class will be used as custom file filter, which will replace global filter,
	 * if {@link #EXTRA_BOOLEAN_USE_GLOBAL_FILE_FILTER} extra set to {@code true}
	 * value of this extra can be set by {@link com.evsalia.filepicker.FilePickerIntentBuilder#setFileFilterClass(Class)} method
	 */
	public static final String EXTRA_BOOLEAN_FILE_FILTER_CLASS = "com.evsalia.filepicker.FilePickerActivity.EXTRA_BOOLEAN_FILE_FILTER_CLASS";


	/**
	 * String: starting folder absolute path
	 */
	public static final String EXTRA_STRING_STARTING_FOLDER_ABSOLUTE_PATH = "com.evsalia.filepicker.FilePickerActivity.EXTRA_STRING_STARTING_FOLDER_ABSOLUTE_PATH";

	/**
	 * Back is handed to the picker fragment. It steps back through its directory history and only
	 * closes the picker once the history is empty.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(FRAGMENT_TAG);
		if ( fragment instanceof FilePickerFragment ) {
			((FilePickerFragment) fragment).goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evsalia_filepicker_activity);

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(FRAGMENT_TAG);
		// After recreation the FragmentManager restores the fragment under this tag, so building
		// one again would stack a second picker.
		if ( fragment == null ) {
			Intent intent = getIntent();
			FilePickerFragmentBuilder builder = FilePickerFragmentBuilder.fromIntent(intent);
			// The path is always returned under this constant key. Callers read the result extra
			// with RESULT_STRING_ABSOLUTEPATH_NAME.
			builder.setResultKey(RESULT_STRING_ABSOLUTEPATH_NAME);
			// build() writes the filter and listener captured by fromIntent back into PickerConfig
			// before the fragment reads them.
			fragment = builder.build();

			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.evsalia_filepicker_activityRoot, fragment, FRAGMENT_TAG);
			ft.commit();
		}

	}
}

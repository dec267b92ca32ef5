/*
 * Lets the user browse folders and pick a file or, in folder mode, the current folder.
 * onCreateView resolves its settings from the arguments, falling back to the static PickerConfig
 * values, builds the buttons and shows the start folder; showDirectory then rebuilds the adapter
 * on every move. currentDir and the dirHistory stack hold navigation: entering a folder pushes the
 * old one, goBack pops it, and an empty stack cancels. A pick or a cancel finishes the hosting
 * activity, reporting through the global PickListener when requested and otherwise through the
 * activity result.
 */
package com.evsalia.filepicker;

import com.belmero.echovoxx.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class FilePickerFragment extends Fragment {
	private static final String TAG = FilePickerFragment.class.getSimpleName();

	/**
	 * Saves currentDir on each pick, so that a later picker started without a custom folder can
	 * reopen it through PickerConfig.getStartingFolder.
	 */
	private LastDirectoryStore lastDirStore;



	private boolean pickFolder;
	private boolean newFolderAvailable;
	private boolean useGlobalListener;
	private boolean useGlobalFilter;



	private FileFilter fileFilter;
	private PickerConfig.FileIconProvider iconProvider;
	/**
	 * Extra key under which the picked absolute path is returned; the result-key argument replaces
	 * this default.
	 */
	private String resultKey = DEFAULT_RESULT_STRING_ABSOLUTEPATH_NAME;
	private File startFolder;
	private Button backButton;

	/**
	 * Stack of previous working directories
	 */
	private Stack<File> dirHistory;

	/**
	 * Current working directory
	 */
	private File currentDir;

	private ListView listView;
	private TextView topLabel;
	private FileListAdapter adapter;
	private PickerConfig.PickListener globalListener;

	/**
	 * Falls back to defaultValue when the key is absent or stored as null, for example a starting
	 * folder set from a null File.
	 */
	private String getStringArgument(final String key, String defaultValue) {
		String string = getArguments().getString(key);
		return string != null ? string : defaultValue;
	}

	/**
	 * Called when file of folder is selected. What to do?
	 *
	 * @param item FileItem, which has been selected
	 */
	private void onFileItemSelected(FileItem item) {
		// In folder mode tapping a file does nothing, and a folder is chosen only through the Ok
		// button.
		if ( !pickFolder ) finishWithResult(new File(item.getPath()));
	}

	/**
	 * Tell startActivity caller what file user has just selected
	 */
	private void finishWithResult(File file) {
		// Clears the global filter only when this picker was told to use it.
		if ( useGlobalFilter ) {
			PickerConfig.setFileFilter(null);
		}

		// Stores the listed directory, not the picked file, so the next picker opens where this
		// one ended.
		lastDirStore.saveLastDirectory(currentDir);
		Activity activity = getActivity();

		PickerConfig.PickListener listener = this.globalListener;
		// The listener is taken from the field copied in onCreateView. The global is cleared and
		// the activity finished before the listener is called. Without a global listener the
		// absolute path goes back in the result Intent under resultKey.
		if ( useGlobalListener && listener != null ) {
			PickerConfig.setListener(null);
			activity.finish();
			listener.onFilePicked(file);
		} else {
			Intent retData = new Intent();
			retData.putExtra(resultKey, file.getAbsoluteFile().getAbsolutePath());
			activity.setResult(Activity.RESULT_OK, retData);
			activity.finish();
		}

	}

	private void createFolder(String name) {
		File newFolder = new File(currentDir, name);
		// mkdirs also creates missing parents; it returns false when the folder already exists or
		// cannot be made, and then the error toast is shown.
		if ( newFolder.mkdirs() ) {
			onFolderCreated(newFolder);
		} else {
			showCreateFolderError(name);
		}
	}

	private boolean getBooleanArgument(final String key, boolean defaultValue) {
		return getArguments().getBoolean(key, defaultValue);
	}

	/**
	 * Sets no result, so a caller waiting on the activity result gets the default cancelled
	 * result.
	 */
	private void cancel() {
		if ( useGlobalFilter ) {
			PickerConfig.setFileFilter(null);
		}

		PickerConfig.PickListener listener = this.globalListener;
		if ( useGlobalListener && listener != null ) {
			PickerConfig.setListener(null);
			getActivity().finish();
			listener.onCancelled();
		} else {
			getActivity().finish();
		}
	}

	/**
	 * HEART of file picker.
	 * Fill listview in specified directory with file items, based on fileFilter settings
	 *
	 * @param dir Directory to list
	 */
	private void showDirectory(File dir) {
		// listFiles returns null when dir cannot be listed; the loop then throws, and the catch
		// leaves an empty list apart from the ".." row.
		File[] files = dir.listFiles();
		topLabel.setText("Path: " + dir.getAbsolutePath());

		List<FileItem> directories = new ArrayList<FileItem>(), regularFiles = new ArrayList<FileItem>();
		FileFilter filter = fileFilter;
		PickerConfig.FileIconProvider iconProvider = this.iconProvider;

		try {
			for ( File file : files ) {
				// The filter applies to folders as well as files, so a filter that rejects
				// directories also hides them from navigation, leaving only "..".
				if ( filter.accept(file) ) {
					FileItem itemToAdd;
					if ( file.isDirectory() ) {
						itemToAdd = new FileItem(file.getName(), file.getAbsolutePath(), FileItem.FileType.directory);
						directories.add(itemToAdd);
					} else {
						itemToAdd = new FileItem(file.getName(), file.getAbsolutePath(), FileItem.FileType.file);

						regularFiles.add(itemToAdd);
					}

					// The provider may return null, which leaves the type's default icon in place.
					if ( iconProvider != null ) {
						itemToAdd.setIconResourceId(iconProvider.getIconResourceId(file));
					}
				}
			}
		} catch ( Exception e ) {// ignored: whatever was collected so far is shown
		}

		// Folders and files are sorted separately and then joined, so every folder precedes every
		// file; for example "b" as a folder is listed before "a.txt".
		Collections.sort(directories);
		Collections.sort(regularFiles);

		// A root directory has no parent and so gets no ".." row; otherwise ".." goes first, ahead
		// of the sorted folders.
		if ( dir.getParent() != null ) {
			directories.add(0, new FileItem("..", dir.getParent(), (FileItem.FileType.upperdir)));
		}

		directories.addAll(regularFiles);

		// Back is enabled only while there is history; with none, goBack would cancel the picker
		// instead.
		backButton.setEnabled(dirHistory.size() > 0);

		// A new adapter is made for each directory, and the click listener reads this field, so it
		// always matches the list on screen.
		adapter = new FileListAdapter(getActivity(), directories);
		listView.setAdapter(adapter);
	}

	private void showCreateFolderError(String name) {
		Toast.makeText(getActivity(), "You cannot create folder: `" + name + "` here.", Toast.LENGTH_SHORT).show();

	}

	private void showCreateFolderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Create new folder");
		builder.setMessage("Name:");
		final EditText input = new EditText(getActivity());
		builder.setView(input);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String s = input.getText().toString();
				createFolder(s);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.show();
	}

	private void onFolderCreated(File newFolder) {
		Toast.makeText(getActivity(), "Folder created.", Toast.LENGTH_SHORT).show();
		// The new folder becomes current without the old one being pushed on the history, so Back
		// does not return to the folder it was created in.
		currentDir = newFolder;
		showDirectory(currentDir);
	}

	private void finishWithCurrentDir() {
		finishWithResult(currentDir);
	}

	public void goBack() {
		// An empty history ends the picker through cancel, the same as the activity's Back key.
		if ( dirHistory.size() == 0 ) {
			cancel();
		} else {
			currentDir = dirHistory.pop();
			showDirectory(currentDir);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// With no container nothing is built and null is returned, so none of the fields set below
		// are initialised.
		if ( container != null ) {
			view = inflater.inflate(R.layout.evsalia_filepicker_main, container, false);

			resultKey = getStringArgument(ARGUMENT_STRING_RESULT_STRING_ABSOLUTEPATH_NAME, DEFAULT_RESULT_STRING_ABSOLUTEPATH_NAME);

			lastDirStore = new LastDirectoryStore(getActivity());


			// All reads of PickerConfig happen under its shared lock, the same lock that both
			// builders take when they write the globals.
			synchronized ( PickerConfig.lock ) {
				// A value present in the arguments wins, and PickerConfig's value is used only
				// when the argument is missing.
				pickFolder = getBooleanArgument(ARGUMENT_BOOLEAN_PICK_FOLDER, PickerConfig.isPickFolder());
				newFolderAvailable = getBooleanArgument(ARGUMENT_BOOLEAN_NEW_FOLDER_AVAILABLE, PickerConfig.isNewFolderAvailable());
				// The default is evaluated even when the argument is present, so getStartingFolder
				// may store the storage directory as the last directory here.
				String startingFolderPath = getStringArgument(ARGUMENT_STRING_STARTING_FOLDER_ABSOLUTE_PATH, PickerConfig.getStartingFolder(getActivity()).getAbsolutePath());
				startFolder = new File(startingFolderPath);
				useGlobalListener = getBooleanArgument(ARGUMENT_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER, false);
				useGlobalFilter = getBooleanArgument(ARGUMENT_BOOLEAN_USE_GLOBAL_FILE_FILTER, false);
				String fileFilterClassName = getStringArgument(ARGUMENT_BOOLEAN_FILE_FILTER_CLASS, null);
				// The filter is chosen in this order: a named filter class, then the global filter
				// if flagged, then accept-all. A class that fails to load leaves fileFilter null,
				// so accept-all is used rather than the global filter.
				if ( fileFilterClassName != null ) {
					Log.d(TAG, "making filefilter: " + fileFilterClassName);
					try {
						fileFilter = (FileFilter) Class.forName(fileFilterClassName).newInstance();
					} catch ( Throwable th ) {
						Log.w(TAG, "couldn't make filefilter: " + fileFilterClassName, th);
					}
				} else if ( useGlobalFilter ) {
					fileFilter = PickerConfig.getFileFilter();
				}

				String iconProviderClassString = getStringArgument(ARGUMENT_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME, null);
				if ( iconProviderClassString != null ) {
					try {
						// If loading fails, iconProvider stays null and each type's default icon
						// is used.
						iconProvider = (PickerConfig.FileIconProvider) Class.forName(iconProviderClassString).newInstance();
					} catch ( Throwable th ) {
						th.printStackTrace();
					}
				}

				if ( fileFilter == null ) {//if still cannot find any file filter - fallback to accept-all filter
					fileFilter = PickerConfig.getAcceptAllFilter();
				}


				// The listener is copied now, because finishWithResult and cancel later clear the
				// global before calling it.
				if ( useGlobalListener ) {
					globalListener = PickerConfig.getListener();
				} else {
					globalListener = null;
				}
			}

			// A start folder that no longer exists, such as a deleted last directory, is replaced
			// by the storage directory.
			if ( !startFolder.exists() ) startFolder = PickerConfig.getStorageDir(getActivity());

			listView = (ListView) view.findViewById(R.id.com_evsalia_filepicker_listViewFiles);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					FileItem selectedItem = adapter.getFileItem(position);

					// upperdir is treated like a folder, so ".." also pushes history, and Back
					// after ".." returns to the child folder.
					if ( selectedItem.getType() == FileItem.FileType.directory || selectedItem.getType() == FileItem.FileType.upperdir ) {
						dirHistory.push(currentDir);
						currentDir = new File(selectedItem.getPath());
						showDirectory(currentDir);
					} else {
						onFileItemSelected(selectedItem);
					}
				}
			});

			// Close and Back are always added; New Folder and Ok are added only when their flags
			// are set.
			List<Button> buttons = new ArrayList<Button>();
			Button buttonClose = new Button(getActivity());
			buttonClose.setText("Close");
			buttonClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancel();
				}
			});
			buttons.add(buttonClose);

			backButton = new Button(getActivity());
			backButton.setText("Back");
			backButton.setEnabled(false);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					goBack();
				}
			});
			buttons.add(backButton);

			if ( newFolderAvailable ) {
				Button buttonNewFolder = new Button(getActivity());
				buttonNewFolder.setText("New Folder");
				buttonNewFolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showCreateFolderDialog();
					}
				});
				buttons.add(buttonNewFolder);
			}

			if ( pickFolder ) {
				Button buttonOK = new Button(getActivity());
				buttonOK.setText("Ok");
				buttonOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finishWithCurrentDir();
					}
				});
				buttons.add(buttonOK);
			}

			topLabel = (TextView) view.findViewById(R.id.com_evsalia_filepicker_topLabel);
			topLabel.setText("");

			LinearLayout buttonsLayout = (LinearLayout) view.findViewById(R.id.com_evsalia_filepicker_linearLayoutForButtons);
			int buttonCount = buttons.size();
			for ( Button button : buttons ) {
				// Splits the layout's weightSum evenly as a float; for example a weightSum of 4
				// with 4 buttons gives each a weight of 1, and the zero width lets the weight
				// decide the size.
				LinearLayout.LayoutParams newLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, buttonsLayout.getWeightSum() / buttonCount);
				newLp.gravity = Gravity.CENTER_VERTICAL;
				buttonsLayout.addView(button, newLp);
			}

			// History starts empty each time the view is created, including after recreation, so
			// only the current folder survives.
			dirHistory = new Stack<File>();
			currentDir = startFolder.getAbsoluteFile();

			// The saved folder is restored only if it still exists as a directory; otherwise the
			// start folder stays.
			if ( savedInstanceState != null ) {
				String savedCurrentDirAbsolutePath = savedInstanceState.getString(KEY_CURRENTDIR);
				if ( savedCurrentDirAbsolutePath != null ) {
					File savedCurrentDir = new File(savedCurrentDirAbsolutePath);
					if ( savedCurrentDir.exists() && savedCurrentDir.isDirectory() ) {
						currentDir = savedCurrentDir;
					}
				}
			}

			showDirectory(currentDir);
		}

		return view;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// currentDir is null when the view was never built, and then nothing is saved.
		if ( currentDir != null ) {
			outState.putString(KEY_CURRENTDIR, currentDir.getAbsolutePath());
		}
	}

	/**
	 * Boolean: if we should choose folder, not file
	 */
	public static final String ARGUMENT_BOOLEAN_PICK_FOLDER = "com.evsalia.filepicker.FilePickerFragment.ARGUMENT_BOOLEAN_PICK_FOLDER";

	/**
	 * Boolean: if new folder button available
	 */
	public static final String ARGUMENT_BOOLEAN_NEW_FOLDER_AVAILABLE = "com.evsalia.filepicker.FilePickerFragment.ARGUMENT_BOOLEAN_NEW_FOLDER_AVAILABLE";

	/**
	 * boolean: flag showing that global on-file-picked listener should be used
	 */
	public static final String ARGUMENT_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER = "com.evsalia.filepicker.FilePickerFragment.ARGUMENT_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER";

	/**
	 * boolean: flag showing that global file filter should be used
	 */
	public static final String ARGUMENT_BOOLEAN_USE_GLOBAL_FILE_FILTER = "com.evsalia.filepicker.FilePickerFragment.ARGUMENT_BOOLEAN_USE_GLOBAL_FILE_FILTER";

	/**
	 * If you need custom filter, you can set custom filter class here. Class MUST be public non-abstract,
	 * with public constructor without parameters and must implement {@link java.io.FileFilter} interface.<br>
	 * Instance of this class will be used as custom file filter, which will replace global filter,
	 * if {@link #ARGUMENT_BOOLEAN_USE_GLOBAL_FILE_FILTER} argument set to {@code true}<br>
	 * It will be used to initialize filter inside {@link FilePickerFragment}
	 */
	public static final String ARGUMENT_BOOLEAN_FILE_FILTER_CLASS = "com.evsalia.filepicker.FilePickerFragment.ARGUMENT_BOOLEAN_FILE_FILTER_CLASS";

	/**
	 * We can specify result key name, to avoid conflicts
	 */
	public final static String ARGUMENT_STRING_RESULT_STRING_ABSOLUTEPATH_NAME = "com.evsalia.filepicker.FilePickerFragment.ARGUMENT_STRING_RESULT_STRING_ABSOLUTEPATH_NAME";

	/**
	 * Default result key name
	 */
	public final static String DEFAULT_RESULT_STRING_ABSOLUTEPATH_NAME = "com.evsalia.filepicker.FilePickerFragment.DEFAULT_RESULT_STRING_ABSOLUTEPATH_NAME";

	/**
	 * We can specify class of image provider for this source
	 * should be non-abstract class with default constructor, which implements
	 * FileIconProvider interface
	 */
	public static final String ARGUMENT_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME = "com.evsalia.filepicker.FilePickerFragment.ARGUMENT_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME";


	/**
	 * String: starting folder absolute path
	 */
	public static final String ARGUMENT_STRING_STARTING_FOLDER_ABSOLUTE_PATH = "com.evsalia.filepicker.FilePickerFragment.ARGUMENT_STRING_STARTING_FOLDER_ABSOLUTE_PATH";

	/**
	 * Bundle key that carries currentDir across recreation.
	 */
	private static final String KEY_CURRENTDIR = "com.evsalia.filepicker.FilePickerFragment.KEY_CURRENTDIR";
}

/*
 * Holds one row of the picker list: a display name, an absolute path and a FileType that supplies
 * a bracketed label and a default icon. Items sort by name without regard to case, lowercased with
 * the English locale, so "Apple" sorts before "banana". An icon set through setIconResourceId
 * overrides the type's icon.
 */
package com.evsalia.filepicker;

import com.belmero.echovoxx.R;

import java.util.Locale;

/**
 * File data-holder class
 *
 */
public class FileItem implements Comparable {
	public enum FileType {
		directory, upperdir,
		file;

		public final String getLabel() {
			String ret = "";
			switch (this) {
				case directory:
					ret = "[Directory]";
					break;
				case upperdir:
					ret = "[Upper directory]";
					break;
				case file:
					ret = "[File]";
					break;
			}

			return ret;
		}

		public final int getIconResourceId() {
			// Starts from the file icon; upperdir uses the same folder icon as directory.
			int ret = R.drawable.evsalia_filepicker_file72;
			switch (this) {
				case directory:
					ret = R.drawable.evsalia_filepicker_folder72;
					break;
				case upperdir:
					ret = R.drawable.evsalia_filepicker_folder72;
					break;
				case file:
					ret = R.drawable.evsalia_filepicker_file72;
					break;
			}

			return ret;
		}
	}

	private String name;
	private String path;
	private FileType type;
	private Integer iconResourceId; //reference to image of file, if sets,it takes precedence over type.getIconResourceId()

	public FileItem(String name, String path, FileType type) {
		this.name = name;
		this.path = path;
		this.type = type;
		this.iconResourceId = null;
	}

	public int compareByName(FileItem other) {
		if ( name != null ) {
			// Both names are lowercased before comparing. A null name on this item throws
			// IllegalArgumentException, and a null name on other fails on the call made on it.
			return name.toLowerCase(Locale.ENGLISH).compareTo(other.getName().toLowerCase(Locale.ENGLISH));
		} else {
			throw new IllegalArgumentException();
		}
	}

	public FileType getType() {
		return type;
	}

	public void setIconResourceId(Integer iconResourceId) {
		this.iconResourceId = iconResourceId;
	}

	public String getName() {
		return name;
	}

	public String getTypeLabel() {
		return type.getLabel();
	}

	@Override
	public int compareTo(Object o) {
		// The raw Comparable cast means that sorting any object that is not a FileItem throws
		// ClassCastException here.
		return this.compareByName((FileItem) o);
	}

	public String getPath() {
		return path;
	}

	public int getIconResourceId() {
		// Null means no override, so the type decides; a directory with no override gets the
		// folder icon.
		return iconResourceId != null ? iconResourceId : type.getIconResourceId();
	}
}

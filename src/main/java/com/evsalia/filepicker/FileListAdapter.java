/*
 * Turns a list of FileItem into rows of the picker list, and each row shows the item's icon, its
 * name and its type label. The same list is handed to ArrayAdapter and kept in items, and getView
 * and getFileItem read it by position.
 */
package com.evsalia.filepicker;

import com.belmero.echovoxx.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for drawing list file items in file picker.
 *
 */
public class FileListAdapter extends ArrayAdapter {
	private Context context;
	private List<FileItem> items;
	private final static int rowLayoutId = R.layout.evsalia_filepicker_row;

	@Override
	public Object getItem(int index) {
		// Returns the FileItem itself, so getItem and getFileItem give the same object for a
		// position.
		return getFileItem(index);
	}

	public FileItem getFileItem(int index) {
		return items.get(index);
	}

	public FileListAdapter(Context context, List<FileItem> items) {
		super(context, rowLayoutId, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row from the list is reused, and a new row is inflated only when none is
		// passed in.
		if ( view == null ) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(rowLayoutId, null);
		}

		FileItem item = items.get(position);
		if ( item != null ) {
			ImageView imageView = (ImageView) view.findViewById(R.id.evsalia_filepicker_imageView1);
			TextView textView1 = (TextView) view.findViewById(R.id.evsalia_filepicker_textView1);
			TextView textView2 = (TextView) view.findViewById(R.id.evsalia_filepicker_textView2);

			// Each view is filled only if the row layout contains it.
			if ( imageView != null ) {
				imageView.setImageResource(item.getIconResourceId());
			}

			if ( textView1 != null ) {
				textView1.setText(item.getName());
			}

			if ( textView2 != null ) {
				textView2.setText(item.getTypeLabel());
			}
		}

		return view;
	}
}

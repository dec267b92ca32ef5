/*
 * Shows the shared station list and lets the user add, edit, delete, save and load entries.
 * setupViews wraps the StationList owned by RadioPrefs in a StationAdapter, and every change goes
 * through that adapter. Row clicks open a popup menu for the clicked position. Add and edit use a
 * text dialog whose Ok button passes the typed text on as it stands. Save and load hand work to
 * PlaylistIO dialogs; a loaded list replaces every entry.
 */
package com.belmero.echovoxx.radiopref;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.belmero.echovoxx.R;
import com.belmero.echovoxx.StorageDirs;
import com.evsalia.observable.util.BindingGroup;

import java.util.ArrayList;

public class RadiosListActivity extends Activity {
    private static final String TAG = RadiosListActivity.class.getSimpleName();

    private final BindingGroup bindings = new BindingGroup();

    /**
     * Uses the same StationList that RadioPrefs.pickUrl draws from, so edits here affect what
     * playback picks.
     */
    private void setupViews() {
        final StationList stations = RadioPrefs.getInstance(this).getStations();
        final StationAdapter adapter = new StationAdapter(this, R.layout.evx_textview, stations);
        final ListView listView = (ListView) findViewById(R.id.radiosListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showItemMenu(view, adapter, position);
            }
        });

        findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog(listView, adapter);
            }
        });

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a snapshot, so the saved playlist does not change if the list is edited
                // while the dialog is open.
                PlaylistIO.showSaveDialog(RadiosListActivity.this, stations.copy());
            }
        });

        findViewById(R.id.buttonLoad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaylistIO.showLoadDialog(RadiosListActivity.this, new PlaylistIO.OnListSelectedListener() {
                    @Override
                    public void onListSelected(ArrayList<String> result) {
                        // A null result is ignored and leaves the list and its selection as they
                        // were.
                        if (result == null) return;
                        adapter.replaceAll(result);
                        // Scrolls to the first row only when the loaded list has entries.
                        if (adapter.getCount() > 0) {
                            listView.setSelection(0);
                        }

                        StorageDirs.showToast(RadiosListActivity.this, "Loaded");
                    }
                });
            }
        });
    }

    /**
     * The position is captured when the row is clicked and is used later by Edit or Delete.
     */
    private void showItemMenu(View view, final StationAdapter adapter, final int position) {
        final PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenu().add("Edit").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showEditDialog(adapter, position);
                return true;
            }
        });
        popupMenu.getMenu().add("Delete").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                adapter.removeAt(position);
                return true;
            }
        });

        popupMenu.show();
    }

    private void showAddDialog(final ListView listView, final StationAdapter adapter) {
        final EditText input = new EditText(this);
        input.setText("http://");
        String message = "Enter address";
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Add station")
                .setMessage(message)
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is added exactly as typed, even when it is only the prefix or
                        // is empty.
                        final String service = input.getText().toString();
                        adapter.addItem(service);
                        final int count = adapter.getCount();
                        // Scrolls to the newly appended last row.
                        if (count > 0) {
                            listView.setSelection(count - 1);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // An empty handler, so Cancel only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

        input.requestFocus();
        input.setSelection(input.getText().length());
    }

    private void showEditDialog(StationAdapter adapter, int position) {
        // The editor for this position is obtained before the dialog opens, and Ok writes through
        // it.
        final StationAdapter.ItemEditor editor = adapter.editorAt(position);

        final EditText input = new EditText(this);
        input.setText(editor.getValue());
        String message = "Enter address";
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Edit station")
                .setMessage(message)
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String service = input.getText().toString();
                        editor.setValue(service);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

        input.requestFocus();
        input.setSelection(input.getText().length());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.evx_radioslist);

        ((AudioManager) getSystemService(AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setupViews();
    }

    @Override
    protected void onDestroy() {
        bindings.clear();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}

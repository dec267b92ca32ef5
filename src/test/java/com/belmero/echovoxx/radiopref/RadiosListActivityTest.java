/*
 * Drives RadiosListActivity through its add, edit, delete, save and load controls. It checks the
 * adapter's rows, the JSON list kept in shared preferences and the station RadioPrefs picks.
 * Dialogs are answered through answer, row actions go through rowMenu's popup, and loading goes
 * through the file picker. Each test starts from an empty saved list read by a fresh RadioPrefs.
 */
package com.belmero.echovoxx.radiopref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.belmero.echovoxx.R;
import com.belmero.echovoxx.StorageDirs;
import com.evsalia.filepicker.FilePickerActivity;
import com.evsalia.filepicker.PickerDriver;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadiosListActivityTest {
    /**
     * Three distinct station addresses, so that edits and reordering show up in the rows.
     */
    private static final String A = "http://127.0.0.1:8001/a";
    private static final String B = "http://127.0.0.1:8002/b";
    private static final String C = "http://127.0.0.1:8003/c";
    private Context app;
    private RadiosListActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Start from an empty saved list (never the built-in stations), read by a fresh RadioPrefs.
        app.getSharedPreferences("RadiosListPreferencesManager", 0).edit()
                .putString("P_CONTENTS", "{\"links\":[]}").commit();
        ReflectionHelpers.setStaticField(RadioPrefs.class, "instance", null);
        activity = Robolectric.buildActivity(RadiosListActivity.class).setup().get();
        list = activity.findViewById(R.id.radiosListView);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types {@code text} into the latest dialog's field and presses its Ok button. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is taken to be the text field.
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the row, then the named entry of the popup menu it opens. */
    private void rowMenu(int position, String entry) {
        // A freshly built row view is passed along with the click. Every menu item whose title
        // matches is invoked through reflection, as a tap would do, and if none matches nothing
        // happens.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (entry.equals(item.getTitle().toString())) {
                ReflectionHelpers.callInstanceMethod(item, "invoke");
            }
        }
        idle();
    }

    private List<String> shown() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    private List<String> saved() throws Exception {
        // The stored value is a JSON object whose links array holds the stations in order.
        String json = app.getSharedPreferences("RadiosListPreferencesManager", 0).getString("P_CONTENTS", null);
        JSONArray links = new JSONObject(json).getJSONArray("links");
        List<String> result = new ArrayList<>();
        for (int i = 0; i < links.length(); i++) result.add(links.getString(i));
        return result;
    }

    /** Presses LOAD, opens the picker from the started intent and taps the row named {@code name}. */
    private void importThroughPicker(String name) {
        activity.findViewById(R.id.buttonLoad).performClick();
        PickerDriver.clickRow(PickerDriver.openStarted(activity), name);
    }

    @Test
    public void addEditDeleteExportAndImportStations() throws Exception {
        activity.findViewById(R.id.buttonAdd).performClick();
        answer(A);
        activity.findViewById(R.id.buttonAdd).performClick();
        answer(B);
        assertEquals(Arrays.asList(A, B), shown());

        rowMenu(0, "Edit");
        answer(C);
        assertEquals(Arrays.asList(C, B), shown());
        rowMenu(1, "Delete");
        assertEquals(Arrays.asList(C), shown());
        assertEquals(Arrays.asList(C), saved());
        // With one station left, any draw returns C; the seeded Random keeps the call repeatable.
        assertEquals(C, RadioPrefs.getInstance(app).pickUrl(new java.util.Random(1)));

        activity.findViewById(R.id.buttonSave).performClick();
        answer("mine");
        // Saving under the answered name writes name.evxrl into the radio lists directory.
        File file = new File(StorageDirs.radiosListsDir(), "mine.evxrl");
        assertTrue(file.isFile());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // Adding A after the save changes only the live list, so the import below shows that
        // loading replaces the list rather than merging into it.
        activity.findViewById(R.id.buttonAdd).performClick();
        answer(A);
        assertEquals(Arrays.asList(C, A), saved());

        importThroughPicker("mine.evxrl");
        assertEquals(Arrays.asList(C), shown());
        assertEquals(Arrays.asList(C), saved());
        assertEquals("Loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listFilesThatDoNotParseAreRefusedAndTheListKept() throws Exception {
        activity.findViewById(R.id.buttonAdd).performClick();
        answer(A);
        File dir = StorageDirs.radiosListsDir();
        // One file holds truncated JSON and the other holds valid JSON without a links key; both
        // must be refused the same way.
        FileUtils.writeStringToFile(new File(dir, "broken.evxrl"), "{\"links\": [", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "other.evxrl"), "{\"stations\": []}", StandardCharsets.UTF_8);

        for (String name : new String[]{"broken.evxrl", "other.evxrl"}) {
            // Resetting first means the check can't pass on a toast left over from the previous
            // file.
            ShadowToast.reset();
            importThroughPicker(name);
            assertEquals(name, "Couldn't load list", ShadowToast.getTextOfLatestToast());
            assertEquals(Arrays.asList(A), shown());
            // After each refused import, both the rows and the saved list must still hold only A.
            assertEquals(Arrays.asList(A), saved());
        }
    }
}

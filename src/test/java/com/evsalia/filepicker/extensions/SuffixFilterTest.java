/*
 * Plain JUnit test that builds PlaybackPanel's WAV filter the way the picker does, through its
 * no-argument constructor by reflection. It checks which of the files and folders made in a
 * temporary folder the filter accepts.
 */
package com.evsalia.filepicker.extensions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmero.echovoxx.playback.PlaybackPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileFilter;

public class SuffixFilterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wavFilterMadeByReflectionAcceptsWavFilesAndFolders() throws Exception {
        // the picker gets the filter as a Class<? extends FileFilter> and makes it by reflection
        Class<? extends FileFilter> filterClass = PlaybackPanel.WavFileFilter.class;
        // Throws unless the filter class has an accessible no-argument constructor.
        FileFilter filter = filterClass.getDeclaredConstructor().newInstance();

        assertTrue(filter.accept(tmp.newFile("take.wav")));
        // The longer .wave suffix is accepted too.
        assertTrue(filter.accept(tmp.newFile("take.wave")));

        assertFalse(filter.accept(tmp.newFile("notes.txt")));
        // Only the final suffix counts, so a .wav inside the name is not enough.
        assertFalse(filter.accept(tmp.newFile("take.wav.txt")));
        // the suffix is ".wav", not "wav"
        assertFalse(filter.accept(tmp.newFile("mywav")));

        // folders are shown whatever their name
        assertTrue(filter.accept(tmp.newFolder("sessions")));
        // A directory passes even when its name looks like a text file.
        File folderLikeFile = tmp.newFolder("old.txt");
        assertTrue(filter.accept(folderLikeFile));
    }
}

/*
 * Filters picker entries. Directories get the fixed answer given at construction, and a file
 * passes when its name ends with any of the suffixes, tried in order until one matches.
 */
package com.evsalia.filepicker.extensions;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files whose names end in one of the suffixes. The picker runs folders through the same
 * filter, so acceptDirectories decides whether they are shown.
 */
public class SuffixFilter implements FileFilter {
    private final String[] suffixes;
    private final boolean acceptDirectories;

    public SuffixFilter(String[] suffixes, boolean acceptDirectories) {
        this.suffixes = suffixes;
        this.acceptDirectories = acceptDirectories;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return acceptDirectories;
        }
        for (String suffix : suffixes) {
            // The match is case-sensitive: with the suffix ".wav", "take.WAV" is rejected. An
            // empty suffix accepts every file, and an empty array accepts none.
            if (file.getName().endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Turns bare extensions into dot-prefixed suffixes, then passes them and the directory flag to the
 * SuffixFilter constructor.
 */
package com.evsalia.filepicker.extensions;

public class DotExtensionFilter extends SuffixFilter {

    public DotExtensionFilter(String[] extensions, boolean acceptDirectories) {
        super(withDots(extensions), acceptDirectories);
    }

    private static String[] withDots(String[] extensions) {
        final String[] withDots = new String[extensions.length];

        for(int i = 0; i< extensions.length; i++) {
            // Each entry is prefixed exactly as given, so "png" becomes ".png"; the output keeps
            // the input's order and length.
            withDots[i] = "."+extensions[i];
        }
        return withDots;
    }
}

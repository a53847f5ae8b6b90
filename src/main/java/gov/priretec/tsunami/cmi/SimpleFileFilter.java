/*
 * Normalises the given extensions once in the constructor, turning them into lowercase suffixes
 * with a leading dot; accept then compares the lowercased file name with each suffix.
 */
package gov.priretec.tsunami.cmi;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter on file-name extensions (given with or without the dot; "" takes every
 * file); folders are always shown.
 */
public class SimpleFileFilter extends FileFilter {

    private final String[] extensions;
    private final String description;

    public SimpleFileFilter(String extension, String description) {
        this(new String[]{extension}, description);
    }

    public SimpleFileFilter(String[] extensions, String description) {
        this.extensions = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            String e = extensions[i].toLowerCase();
            // "TXT" becomes ".txt" and ".Xml" becomes ".xml"; the leading dot keeps "notatxt" from
            // matching.
            this.extensions[i] = (e.isEmpty() || e.startsWith(".")) ? e : "." + e;
        }
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        // Lowercasing both sides makes the match case-insensitive, so "DATA.TXT" passes ".txt".
        String name = f.getName().toLowerCase();
        for (String e : extensions) {
            if (name.endsWith(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}

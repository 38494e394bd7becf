/*
 * A JFileChooser filter that accepts directories and files whose names end with one of the given
 * extensions, under a fixed description.
 */
package gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 This is a very basic class for filtering files in a JFileChooser.
 */

public class BasicFileFilter extends FileFilter {
    private String[] extensions = null;
    private String description = "";

    public BasicFileFilter(String descr, String extension) {
        description = descr;
        extensions = new String[1];
        extensions[0] = extension;
    }

    public BasicFileFilter(String descr, String[] extensions) {
        description = descr;
        this.extensions = extensions;
    }

    public boolean accept(File f) {
        // Directories always pass so the user can still navigate.
        if (f.isDirectory()) return true;
        for (String extension : extensions)
        {
            // The match is a case-sensitive suffix test, so .xml does not accept REPORT.XML.
            if (f.getName().endsWith(extension))
            {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        return description;
    }
}

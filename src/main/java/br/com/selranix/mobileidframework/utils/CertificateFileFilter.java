package br.com.selranix.mobileidframework.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts plain files whose name ends with one of the given extensions, in any case.
 */
public class CertificateFileFilter implements FileFilter {

    private final String[] extensions;

    public CertificateFileFilter(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (!file.isFile()) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}

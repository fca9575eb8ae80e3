package br.com.selranix.mobileid.keystore;

import java.io.File;

/**
 * A certificate file of the certificate folder, as a row of FileKeyStoreListFragment.
 */
public class FileKeyStoreItem {
    private final int id;
    private final File file;

    public FileKeyStoreItem(int id, File file) {
        this.id = id;
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}

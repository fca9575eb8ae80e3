/*
 * Holds a static, process-wide list of SourceFolder entries, each pairing an id, a folder name and
 * an environment string. addItem appends to that list and getFolders returns the list itself,
 * which callers such as FileKeyStoreListFragment index by position.
 */
package br.com.selranix.mobileid.keystore;

import java.util.ArrayList;
import java.util.List;

public class SourceFolderOptions {

    public static String DIRECTORY_DOCUMENTS = "Documents";

    public static class SourceFolder {

        private int id;
        private String foldeName;
        private String environment;

        public SourceFolder(int id, String foldeName, String environment) {
            this.id = id;
            this.foldeName = foldeName;
            this.environment = environment;
        }

        public String getEnvironment() {
            return environment;
        }

        public String getFoldeName() {
            return foldeName;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            // Returning the folder name lets adapters that display SourceFolder objects show that
            // name.
            return foldeName;
        }
    }

    private static List<SourceFolder> folders = new ArrayList<>();

    public static void addItem(SourceFolder folderItem) {
        folders.add(folderItem);
    }

    public static List<SourceFolder> getFolders() {
        return folders;
    }
}

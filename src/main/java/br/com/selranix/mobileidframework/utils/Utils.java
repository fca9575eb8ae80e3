package br.com.selranix.mobileidframework.utils;

import android.content.Context;

import java.io.File;

public class Utils {

    private static final String SELRANIX_FOLDER = "Selranix";

    /**
     * The app's folder for exported certificates, card images and .pfx files to reinstall:
     * "Selranix" in the app's external files directory, or in its internal files directory when
     * there is no external storage. Created when missing.
     */
    public static File getSelranixFolder(Context ctx) {
        File base = ctx.getExternalFilesDir(null);
        if (base == null) {
            base = ctx.getFilesDir();
        }
        File folder = new File(base, SELRANIX_FOLDER);
        folder.mkdirs();
        return folder;
    }
}

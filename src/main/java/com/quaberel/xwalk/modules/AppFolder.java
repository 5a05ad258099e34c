package com.quaberel.xwalk.modules;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders: "intern" ones in the app's private files folder, "extern" ones under its own
 * top folder on external storage, which outlives an app data wipe.
 */
public class AppFolder {
    private static final String TOP_FOLDER = "QuaberelMO";
    private final Context context;

    public AppFolder(Context context) {
        this.context = context;
    }

    public File obtainInternDirectory(String name) {
        // Not created here, unlike the extern folders.
        return new File(context.getFilesDir(), name);
    }

    public File obtainTopExternDirectory() {
        return created(new File(Environment.getExternalStorageDirectory(), TOP_FOLDER));
    }

    public File obtainExternDirectory(String name) {
        return created(new File(obtainTopExternDirectory(), name));
    }

    private static File created(File dir) {
        // The mkdirs result is ignored. The path is returned even when creation fails, and an
        // existing folder is fine.
        dir.mkdirs();
        return dir;
    }
}

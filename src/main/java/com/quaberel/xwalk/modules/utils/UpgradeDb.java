package com.quaberel.xwalk.modules.utils;

import android.util.Log;

import com.quaberel.xwalk.modules.SQLDatabase;

import org.json.simple.JSONValue;

import java.io.File;
import java.util.List;

/**
 * Moves the keys of the safe database of the app's earlier name (SuperiusSafeDB, in the same
 * folder) into the current safe database, once, and then deletes the old file.
 */
public class UpgradeDb {
    public static void migrateSafeDB(SQLDatabase dbSafe) {
        File old = new File(dbSafe.getPath(), "SuperiusSafeDB");
        // With no old file there is nothing to move. The old file is deleted below, so later calls
        // return here.
        if (!old.exists()) {
            return;
        }
        Log.i("MO", "Migrating safe DB from " + old);
        SQLDatabase oldDb = new SQLDatabase(old);
        // getKeys gives a JSON array of key strings. Each value is copied as is and replaces the
        // same key in dbSafe.
        for (Object key : (List) JSONValue.parse(oldDb.getKeys())) {
            dbSafe.setItem((String) key, oldDb.getItem((String) key));
        }
        // Closed before the delete, so the file is no longer held open when it is removed.
        oldDb.close();
        old.delete();
    }
}

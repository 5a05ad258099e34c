/*
 * Stores string values under string keys in one SQLite table, mo_keyval, and exposes read, write,
 * delete, count and transaction calls to WebView JavaScript through @JavascriptInterface methods.
 * A constructor opens the file through initDb, which creates the table and key index and
 * precompiles the single-key statements. setItem, getItem, deleteItem and countItem then reuse
 * those statements, which are recompiled after more than 400 reads and deletes, after a namespace
 * delete and after a 2000-write commit. Batching uses one Android transaction, opened by
 * beginTransaction and ended by commitTransaction, by setItem's periodic commit or by close. Many
 * methods use db without a null check, so they need a database that opened successfully.
 */
package com.quaberel.xwalk.modules;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

/**
 * Implements database module with no regard for thread safety(!)
 */

public class SQLDatabase {
    /**
     * The table has no primary key or unique constraint, so it would accept several rows per key;
     * setItem keeps one row per key by updating when a row already exists.
     */
    private final String DOCUMENT_TABLE = "CREATE TABLE IF NOT EXISTS mo_keyval (key TEXT, value TEXT);";
    private final String DOCUMENT_TABLE_NAME = "mo_keyval";
    /**
     * Set true only after table and index creation succeeded in initDb; ready() returns it, and
     * nothing resets it, not even close.
     */
    private boolean dbExists = false;
    private Context ctxt;
    private String DATABASE_PATH;
    private String DATABASE_NAME;
    private SQLiteDatabase db = null;
    private SQLiteStatement updatestmt;
    private SQLiteStatement insertstmt;
    private SQLiteStatement deletestmt;
    private SQLiteStatement selectstmt;
    private SQLiteStatement countstmt;

    /**
     * readCount counts getItem and deleteItem calls together and drives statement recompilation;
     * writeCount and writeLength hold setItem timings for the logged average.
     */
    private int writeCount = 0;
    private int readCount = 0;
    private List<Long> writeLength = new ArrayList<>();
    /**
     * Counts every setItem call, inside or outside a transaction; only setItem's periodic commit
     * resets it.
     */
    private int transactionCount;

    /**
     * Opens or creates the database file in the app's external "database" folder. If opening
     * fails, db stays null and the error is logged.
     */
    public SQLDatabase(Context context, String dbName) {
        ctxt = context;
        DATABASE_PATH = new AppFolder(ctxt).obtainExternDirectory("database").getAbsolutePath();
        DATABASE_NAME = dbName;

        Log.i("MO", "********** Setting db " + getFullPath());

        // db is always null here in a new object, so initDb runs on every construction.
        if (db == null)
            initDb();
        else if (!db.isOpen()) {
            initDb();
        }

        if(db == null || !db.isOpen())
            Log.e("MO", "********** Cannot open database!");
    }

    public SQLDatabase(File file) {
        ctxt = ctxt;
        // The parent directory and the file name are stored separately and joined again with "/"
        // by initDb and getFullPath.
        DATABASE_PATH = file.getParent();
        DATABASE_NAME = file.getName();

        Log.i("MO", "********** Setting db " + getFullPath());

        if (db == null)
            initDb();
        else if (!db.isOpen()) {
            initDb();
        }

        if(db == null || !db.isOpen())
            Log.e("MO", "********** Cannot open database!");
    }

    private void initDb() {
        Log.d("MO", "********** initDb");

        try {
            // Closing first lets a repeat call, as from reopenDb, replace the handle without
            // leaving the old connection open.
            if(db != null && db.isOpen())
                db.close();

            Log.i("MO", "********** Opening base " + DATABASE_PATH + "/" + DATABASE_NAME);

            db = SQLiteDatabase.openDatabase(DATABASE_PATH + "/" + DATABASE_NAME,
                    null,
                    SQLiteDatabase.CREATE_IF_NECESSARY);

            // IF NOT EXISTS turns both statements into no-ops on an existing file, so reopening
            // keeps the stored data.
            db.execSQL(DOCUMENT_TABLE);
            db.execSQL("CREATE INDEX IF NOT EXISTS key_idx ON mo_keyval (key);");

            dbExists = true;

            // Compiled only after the table exists, because compiling against a missing table
            // throws.
            createStatements();

        } catch (SQLiteException e) {
            String stack = "";
            // Only the stack frames are joined, with no separators, and the exception message is
            // not logged.
            for (StackTraceElement el : e.getStackTrace()) {
                stack += el;
            }

            Log.e("MO", "Database cannot be opened/created. " + stack);
        }
    }

    @JavascriptInterface
    public boolean validate() {
        String message = "";

        if (db == null) {
            message = "Database is ***NOT*** created.";
        } else if(!db.isOpen()) {
            message = "Database is ***NOT*** opened.";
        }
        else {
            return true;
        }
        Log.e("MO", message);
        return false;
    }

    @JavascriptInterface
    public void beginTransaction() {
        setBatchMode(true);
    }

    @JavascriptInterface
    public void commitTransaction() {
        setBatchMode(false);
    }

    @JavascriptInterface
    public void rollbackTransaction() {
        // Ending without setTransactionSuccessful rolls back every write since the transaction
        // began; outside a transaction the call does nothing.
        if (!db.inTransaction())
            return;

        Log.e("QuaberelMO", "Tran rollback! ");
        db.endTransaction();
    }

    @JavascriptInterface
    public boolean inTransaction() {
        return db.inTransaction();
    }

    // Precompiles the statements used for single-key access.
    private void createStatements() {
        updatestmt = db.compileStatement("UPDATE mo_keyval SET value = ? WHERE key = ?");
        insertstmt = db.compileStatement("INSERT INTO mo_keyval VALUES (?,?)");
        deletestmt = db.compileStatement("DELETE FROM mo_keyval WHERE key = ?");
        selectstmt = db.compileStatement("SELECT value FROM mo_keyval WHERE key = ?");
        countstmt = db.compileStatement("SELECT count(key) FROM mo_keyval WHERE key = ?");
    }

    private void recreateStatements() {
        // createStatements assigns all five statements together, so a null updatestmt means none
        // has been compiled yet; otherwise the old five are closed before new ones are compiled.
        if(updatestmt == null) {
            createStatements();
            return;
        }

        Log.i("MO", "SQLite: recreating statements...");

        updatestmt.close();
        insertstmt.close();
        deletestmt.close();
        selectstmt.close();
        countstmt.close();

        createStatements();
    }

    @JavascriptInterface
    public void setBatchMode(boolean enabled) {
        Log.d("MO", "setBatchMode");
        if(enabled) {
            // Beginning while a batch is open commits that batch instead of nesting, so a later
            // rollback can undo only writes made after this call.
            if(db.inTransaction()) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            db.beginTransaction();
            Log.e("MO", "Tran begin! ");
        } else {
            if (!db.inTransaction()) {
                return;
            }
            Log.e("MO", "Tran commit! ");

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    private void updateItem(String key, String value) {
        updatestmt.clearBindings();
        updatestmt.bindString(1, value);
        updatestmt.bindString(2, key);
        updatestmt.execute();
    }

    private void insertItem(String key, String value) {
        insertstmt.clearBindings();
        insertstmt.bindString(1, key);
        insertstmt.bindString(2, value);
        insertstmt.executeInsert();
    }

    @JavascriptInterface
    public void deleteItems(String[] keys) {
        // Each key goes through deleteItem, so each one counts toward the recompilation threshold.
        Log.w("MO", "deleting " + keys.length + " keys.");

        for(String s : keys) {
            deleteItem(s);
        }
    }

    @JavascriptInterface
    public void deleteAllFromNamespace(String namespace) {
        Log.w("MO", "deleting namespace " + namespace);

        // With namespace = "a", this matches keys such as "a/x", but not "a" itself. In LIKE, "%"
        // and "_" inside namespace also act as wildcards.
        db.execSQL("DELETE FROM mo_keyval WHERE key LIKE ?", new Object[]{namespace + "/%"});
        recreateStatements();
    }

    @JavascriptInterface
    public void deleteItem(String key) {
        Log.d("MO", "deleteItem");

        // On a closed database the call returns silently; deleting a missing key changes nothing,
        // and every row holding the key is removed.
        if(db == null || !db.isOpen()) {
            return;
        }

        Log.w("MO", "deleting " + key);

        deletestmt.clearBindings();
        deletestmt.bindString(1, key);
        deletestmt.execute();

        readCount++;

        // recompile the statements after every 400 uses
        if (readCount > 400) {
            readCount = 0;
            recreateStatements();
        }
    }

    @JavascriptInterface
    public boolean ready() {
        Log.d("MO", "ready");

        return dbExists;
    }


    @JavascriptInterface
    public long countAll(String key) {
        // With a key, only rows under "key/" are counted, so "user" counts "user/a" and "user/b"
        // but not "user"; with null, every row is counted, duplicates included. The statement is
        // compiled for each call and closed in finally.
        String filter = "";
        if(key != null)
            filter = " WHERE key LIKE ?";

        SQLiteStatement stmt = db.compileStatement("SELECT count(key) FROM mo_keyval" + filter);
        if(key != null)
            stmt.bindString(1, key + "/%");

        try {
            return stmt.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            return 0L;
        } finally {
            stmt.close();
        }
    }

    @JavascriptInterface
    public long countAll() {
        return countAll(null);
    }

    /**
     * Fills target with column 0 as the name and column 1 as the value, so a key stored twice ends
     * up with the later row's value; a row that put rejects is logged and skipped, and the cursor
     * is closed on every path.
     */
    private JSONObject executeMulti(JSONObject target, String sql, String[] params) {
        Cursor cursor = db.rawQuery(sql, params);
        try{
            while (cursor.moveToNext()){
                try {
                    target.put(cursor.getString(0),cursor.getString(1));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("MO", e.getMessage());
                }
            }
        }finally {
            cursor.close();
        }

        return target;
    }

    @JavascriptInterface
    public String getItems(String json) {
        if(db == null || !db.isOpen()) {
            return null;
        }

        JSONArray jkeys = null;

        // Invalid JSON leaves jkeys null, so the result is null, the same as for an empty array or
        // a closed database.
        try {
            jkeys = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(jkeys == null || jkeys.length() == 0) return null;

        // query in chunks of at most 500 keys, one placeholder per key
        String sql = "SELECT key, value FROM mo_keyval WHERE key IN (";
        JSONObject msgs = new JSONObject();
        ArrayList<String> vals = new ArrayList<>();
        for(int i=0; i < jkeys.length(); i++) {
            sql += "?";
            try {
                vals.add(jkeys.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With 1200 keys, a chunk closes at i = 499, at i = 999 and at the last index 1199, so
            // the queries run with 500, 500 and 200 placeholders and all rows merge into msgs.
            // Keys with no row are absent from the returned object.
            if(i < jkeys.length()-1 && (i % 500 != 499)) {
                sql += ",";
            }
            else {
                msgs = executeMulti(msgs, sql + ")", vals.toArray(new String[i % 500]));
                sql = "SELECT key, value FROM mo_keyval WHERE key IN (";
                vals.clear();
            }
        }

        return msgs.toString();
    }

    @JavascriptInterface
    public String getItem(String key) {
        if(db == null || !db.isOpen()) {
            return null;
        }

        if (selectstmt == null)
            createStatements();

        selectstmt.clearBindings();
        selectstmt.bindString(1, key);

        // The call is counted before the query, and the recompilation in finally runs after the
        // value has been fetched, so the returned result is not affected.
        readCount++;

        try {
            return selectstmt.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            // No matching row gives null, the same as a closed database.
            return null;
        } finally {
            if (readCount > 400) {
                readCount = 0;
                recreateStatements();
            }
        }
    }

    // clears all the items currently in the database.
    @JavascriptInterface
    public void clear() {
        Log.i("QuaberelMO", "truncating table");

        // end any open transaction
        if (db.inTransaction()) {
            // The transaction is ended without setTransactionSuccessful, so the batch's
            // uncommitted writes are rolled back; SQLite also refuses to run VACUUM inside a
            // transaction.
            db.endTransaction();
        }

        try {
            db.execSQL("DELETE FROM mo_keyval");
            // VACUUM rebuilds the file so the space freed by the deleted rows is given back.
            db.execSQL("VACUUM");
        } catch (SQLiteDiskIOException e) {
            Log.e("MO", "Error", e);
        }
    }

    @JavascriptInterface
    public void close() {
        Log.i("QuaberelMO", "Closing statements");
        if(db == null) return;

        if (updatestmt != null) {
            updatestmt.close();
        }

        if (insertstmt != null) {
            insertstmt.close();
        }

        if (deletestmt != null) {
            deletestmt.close();
        }

        if (selectstmt != null) {
            selectstmt.close();
        }

        if (countstmt != null) {
            countstmt.close();
        }

        Log.i("QuaberelMO", "Ending transactions");
        // Unlike clear, close commits an open batch. db is not set to null, so reopenDb sees a
        // closed handle and calls initDb, which compiles fresh statements.
        if(db.isOpen() && db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        Log.i("QuaberelMO", "Closing database");
        if (db.isOpen()) {
            db.close();
        }
    }

    private long countItem(String key) {
        if (countstmt == null)
            createStatements();

        countstmt.bindString(1, key);

        long results = 0;

        try {
            // Without a row, the exception is logged and the count stays 0, which makes setItem
            // insert.
            results = countstmt.simpleQueryForLong();
        } catch (SQLiteDoneException exception) {
            Log.e("MO", "Error", exception);
        }

        countstmt.clearBindings();

        return results;
    }

    @JavascriptInterface
    public String getKeys() {
        Log.d("MO", "getKeys");

        // Returns every key in the order the query yields them, as JSON array text; a key stored
        // in several rows appears once per row.
        Cursor cursor = db.rawQuery("SELECT key FROM mo_keyval", null);
        List<String> keys = new LinkedList<>();

        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                keys.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        cursor.close();

        return JSONValue.toJSONString(keys);
    }

    @JavascriptInterface
    public void setItem(String key, String value) throws SQLException {
        // Timing uses wall-clock milliseconds, so a write that takes less than 1 ms records 0.
        long start = (new Date()).getTime();

        writeCount++;
        transactionCount++;

        // update the existing row or insert a new one
        long count = countItem(key);

        if (count > 0)
            updateItem(key, value);
        else
            insertItem(key, value);

        long time = ((new Date()).getTime() - start);
        writeLength.add(time);
        // After 101 writes, writeLength holds 101 times; a total of 202 ms logs an average of 2,
        // and then both counters reset.
        if(writeCount > 100) {
            long sum = 0;
            for(int i = 0; i < writeLength.size(); i++) {
                sum += writeLength.get(i);
            }

            Log.i("MO", "SQL Database WRITE AVG = " + (sum / writeCount));
            writeCount = 0;
            writeLength.clear();
        }

        // Inside a batch, every 2001st counted write commits and opens a new transaction so the
        // batch continues. Because the counter also grows outside transactions, the first write
        // into a batch started after more than 2000 unbatched writes commits at once.
        if (transactionCount > 2000 && db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
            db.beginTransaction();
            transactionCount = 0;
            recreateStatements();
        }
    }

    public void reopenDb() {
        Log.d("MO", "reopenDB");

        // initDb runs only when there is no open handle; an open database is left as it is.
        if(db == null || !db.isOpen()) {
            initDb();
        }
    }

    @JavascriptInterface
    public String getPath() {
        return DATABASE_PATH;
    }

    @JavascriptInterface
    public String getDbName() {
        return DATABASE_NAME;
    }

    @JavascriptInterface
    public String getFullPath() {
        return (DATABASE_PATH + "/" + DATABASE_NAME);
    }
}

/*
 * Builds and migrates the SQLite database named db, at schema version 137, from SQL scripts under
 * the assets sql folder. Creation runs create.sql. An upgrade runs each upgrade-N.sql whose N lies
 * above the old version and at or below the new one. A downgrade only records the lower version.
 * Script read failures are rethrown as RuntimeExceptions, so opening the database fails.
 */
package com.jalteno.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalteno.utils.AssetUtils;

import java.io.IOException;

/**
 * SQLite open helper that creates and upgrades the database from SQL files in the assets.
 *
 */
public class dbhelper extends SQLiteOpenHelper {

    /**
     * Kept to reach the assets when a create or upgrade script is read.
     */
    private final Context mContext;

    private static final String CREATE_QUERY = "create.sql";
    private static final String SQL_DIR = "sql";
  private static final String UPGRADE_QUERY_PREFIX = "upgrade-";
    private static final String UPGRADE_QUERY_SUFFIX = ".sql";


    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            execSqlFile(CREATE_QUERY, db);
        } catch (IOException exception) {
            throw new RuntimeException("Database creation failed", exception);
        }
    }
    public dbhelper(Context context) {
        super(context, "db", null, 137);
        mContext = context;

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs before any upgrade script, with the same version pair.
        UpgradeProcessor.process(oldVersion,newVersion);

        try {
            String[] files = AssetUtils.list(SQL_DIR, mContext.getAssets());
            for (String fileName: files) {
                if (fileName.startsWith(UPGRADE_QUERY_PREFIX)) {
                    // Cuts out the number between prefix and suffix, so upgrade-136.sql gives 136.
                    // A name with no number there throws NumberFormatException.
                    int version = Integer.parseInt(fileName.substring(
                            UPGRADE_QUERY_PREFIX.length(),
                            fileName.length()-UPGRADE_QUERY_SUFFIX.length()
                    ));
                    // With old 135 and new 137, upgrade-136.sql and upgrade-137.sql run and
                    // upgrade-135.sql is skipped. Files run in the order the list returns them,
                    // which is not sorted here.
                    if (version > oldVersion && version <= newVersion) {
                        execSqlFile(fileName, db);
                    }
                }
            }
        } catch (IOException exception) {
            throw new RuntimeException("Database upgrade failed", exception);
        }

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overrides the framework default, which throws on a downgrade, and leaves the schema
        // unchanged.
        db.setVersion(newVersion);
    }

    /**
     * Each statement runs separately. A failing one is logged and rethrown, so the rest of the file
     * does not run and the database version is not changed.
     */
    protected void execSqlFile(String fileName, SQLiteDatabase db) throws SQLException, IOException {

        // Scripts are read from sql/ plus the file name in the assets.
        for (String command: SqlParser.parseSqlFile(SQL_DIR+"/"+fileName, mContext.getAssets())) {
            try {
                db.execSQL(command);
            } catch (Exception e) {
                Log.e("jalteno_log", "Error executing command: " + command, e);
                throw e;
            }
        }

    }


}

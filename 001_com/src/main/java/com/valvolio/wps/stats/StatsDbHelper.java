/*
 * Creates and versions the SQLite file that StatsDatabase reads and writes. The constructor fixes
 * the file name and schema version 12. Any version change, up or down, drops all six tables and
 * recreates them empty, so stored statistics and download records are lost.
 */
package com.valvolio.wps.stats;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatsDbHelper extends SQLiteOpenHelper {
    Context context;

    public StatsDbHelper(Context context) {
        super(context, "wps.db", null, 12);
        this.context = context;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : new String[]{"download_main", "download_thread", "splash_tb", "tranfic_tb", "trans_record_tb", "statics_tb_new"})
            db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled the same way as an upgrade, so opening the file with an older
        // schema version recreates it instead of failing.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created one at a time; an exception stops the remaining statements and is
        // only printed, so later tables can be missing while earlier ones exist.
        try {
            String CREATE_DOWNLOAD_MAIN_TABLE = "CREATE TABLE if not exists download_main(id TEXT PRIMARY KEY, reasourceUrl TEXT, saveAsPath TEXT, fileName TEXT, totalSize TEXT, finishSize TEXT, downloadedTime TEXT, curState INTEGER,isFinished INTEGER,file_Md5 VARCHAR,threadNum INTEGER);";
            String CREATE_DOWNTHREAD_TABLE = "CREATE TABLE if not exists download_thread(id INTEGER PRIMARY KEY AUTOINCREMENT, id_flag TEXT, start_tag TEXT, end_tag TEXT, finished_bytes TEXT);";
            String CREATE_SPLASH_TABLE = "CREATE TABLE if not exists splash_tb(id INTEGER  PRIMARY KEY NOT NULL, down_path VARCHAR, start_time VARCHAR, end_time VARCHAR, save_path VARCHAR);";

            String CREATE_TRANFIC_TABLE = "CREATE TABLE if not exists tranfic_tb(id INTEGER  PRIMARY KEY NOT NULL, date VARCHAR, type INTEGER, ftype VARCHAR, up NUMBER, upSize NUMBER, down NUMBER, downSize NUMBER, send INTEGER);";

            String CREATE_TRANSC_RECORD_TABLE = "CREATE TABLE if not exists trans_record_tb(id INTEGER  PRIMARY KEY NOT NULL, cur_ymd VARCHAR, cur_hms VARCHAR, fileType INTEGER, isUpload INTEGER, fileSize NUMBER, filePath VARCHAR); ";


            // tj_count holds the comma-separated "id:count" string that saveStatics writes and
            // getStaticsCounts parses.
            String CREATE_TABLE_STATICS_N_TABLE = "CREATE TABLE if not exists statics_tb_new (_id INTEGER PRIMARY KEY AUTOINCREMENT, tj_count VARCHAR, send INTEGER, ver INTEGER,flag VARCHAR,useTime INTEGER,date VARCHAR);";


            db.execSQL(CREATE_DOWNLOAD_MAIN_TABLE);
            db.execSQL(CREATE_DOWNTHREAD_TABLE);
            db.execSQL(CREATE_SPLASH_TABLE);
            db.execSQL(CREATE_TRANFIC_TABLE);
            db.execSQL(CREATE_TRANSC_RECORD_TABLE);
            db.execSQL(CREATE_TABLE_STATICS_N_TABLE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

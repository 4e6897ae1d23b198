package com.valvolio.db;

import android.content.Context;

public abstract class DbHelper extends BaseDbHelper {

    /**
     * Passes the file name "scanner.db" to BaseDbHelper, along with the version, so the index
     * persists between runs.
     */
    protected DbHelper(Context context, int version) {
        super(context, "scanner.db", version);
    }
    
}

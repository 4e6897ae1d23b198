package com.valvolio.db;

import android.content.Context;

public abstract class DbHelper extends BaseDbHelper {

    /**
     * Passes null as the name argument to BaseDbHelper, along with the version.
     */
    protected DbHelper(Context context, int version) {
        super(context, null, version);
    }
    
}

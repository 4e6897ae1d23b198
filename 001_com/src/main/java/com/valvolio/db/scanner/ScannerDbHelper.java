/*
 * Supplies the schema for the scanner database at version 1: one create statement for the
 * scanner_file table, and no upgrade statements.
 */
package com.valvolio.db.scanner;

import android.content.Context;

import com.valvolio.db.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class ScannerDbHelper extends DbHelper{

	public ScannerDbHelper(Context context) {
		super(context, 1);
	}

  
    
    
    @Override
    protected List getCreateStatements() {
        List sqls = new ArrayList();
        //scanner
        StringBuilder sb = new StringBuilder();
        // "if not exists" keeps the statement harmless when the table is already there.
        sb.append("CREATE TABLE if not exists scanner_file(");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("title VARCHAR, ");
        sb.append("date_modified VARCHAR, ");
        // UNIQUE on _data means a second row with the same value is rejected, or skipped when
        // inserted through insertRows.
        sb.append("_data VARCHAR UNIQUE, ");
        sb.append("_size VARCHAR, ");
        sb.append("mime_suffix VARCHAR");
        sb.append(");");
        sqls.add(sb.toString());
        return sqls;
    }

    @Override
    protected List getUpgradeStatements() {
        // An empty list, so no upgrade SQL is supplied.
        return new ArrayList();
    }
    
    
    
}

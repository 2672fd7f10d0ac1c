/*
 * Opens the timesheet.db file at schema version 2, creating the contact table and its unique index
 * on first use.
 */
package galvezo.sos.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "timesheet.db";
    public static final int DATABASE_VERSION = 2;
    private Context context;

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CarerDAO.CONTACT_CREATE);
        db.execSQL(CarerDAO.CONTACT_INDEX_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF NOT EXISTS keeps existing rows, so an upgrade only adds missing objects.
        onCreate(db);
    }
}

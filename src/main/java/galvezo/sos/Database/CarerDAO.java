/*
 * Stores the app's own contact list in one SQLite table keyed by a unique contact_id. Static
 * methods count, list, fetch one, find the highest id, insert, update and delete rows. Every
 * method goes through the static helper that setup creates, so setup must run with a Context
 * before any other call. Reads return Contact objects filled from the five columns. Writes use
 * compiled statements with bound values, and only saveNewContact catches failures.
 */
package galvezo.sos.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.LinkedList;
import java.util.List;

public class CarerDAO {

    public static final String CONTACT_ID = "contact_id";
    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String COLOR = "color";
    public static final String TABLE_CONTACT = "nvt_contact";
    public static final String IDX_CONTACT_ID = "idx_contact_id";

    private static final String TAG = CarerDAO.class.getSimpleName();

    /**
     * contact_id and phone are NOT NULL, and the unique index below rejects a second row with the
     * same contact_id.
     */
    public static final String CONTACT_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_CONTACT + "(contact_id INT NOT NULL, name VARCHAR(30), phone VARCHAR(20) NOT NULL, email VARCHAR(20),color INTEGER);";
    public static final String CONTACT_INDEX_CREATE =
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_contact_id ON nvt_contact(contact_id)";

    private static DataBaseHelper dBHelper;

    public static void setup(Context context) {
        dBHelper = new DataBaseHelper(context);
    }

    /**
     * count(1) over the whole table returns exactly one row, so moveToFirst succeeds even on an
     * empty table and the result is 0.
     */
    public static int countContact() {
        SQLiteDatabase db = dBHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select count(1) from " + TABLE_CONTACT, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * The query has no ORDER BY, so rows come back in whatever order SQLite scans the table. An
     * empty table gives an empty list.
     */
    public static List<Contact> contactList() {
        List<Contact> contactList = new LinkedList<>();
        SQLiteDatabase db = dBHelper.getReadableDatabase();
        String selectQuery = "SELECT " + CONTACT_ID + ", " + NAME + ", " + PHONE + ", " + EMAIL + ", " + COLOR + " FROM " + TABLE_CONTACT;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Contact contact = new Contact();
                contact.setId(cursor.getInt(cursor.getColumnIndex(CONTACT_ID)));
                contact.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                contact.setPhone(cursor.getString(cursor.getColumnIndex(PHONE)));
                contact.setEmail(cursor.getString(cursor.getColumnIndex(EMAIL)));
                contact.setColor(cursor.getInt(cursor.getColumnIndex(COLOR)));
                contactList.add(contact);
            } while (cursor.moveToNext());

        }
        cursor.close();
        return contactList;
    }

    /**
     * When no row has the id, the untouched new Contact is returned rather than null. The unique
     * index means the loop sees at most one row.
     */
    public static Contact getContact(int contactId) {
        SQLiteDatabase db = dBHelper.getReadableDatabase();
        String selectQuery = "SELECT " + CONTACT_ID + ", " + NAME + ", " + PHONE + ", " + EMAIL + ", " + COLOR + " FROM " + TABLE_CONTACT + " WHERE " + CONTACT_ID + "=" + contactId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        Contact contact = new Contact();
        if (cursor.moveToFirst()) {
            do {
                contact.setId(cursor.getInt(cursor.getColumnIndex(CONTACT_ID)));
                contact.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                contact.setPhone(cursor.getString(cursor.getColumnIndex(PHONE)));
                contact.setEmail(cursor.getString(cursor.getColumnIndex(EMAIL)));
                contact.setColor(cursor.getInt(cursor.getColumnIndex(COLOR)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return contact;
    }

    /**
     * Returns the highest stored contact_id, read from the single row of a MAX query, so stored
     * ids 3, 7 and 5 give 7.
     */
    public static int getMaxId() {
        int maxId = 0;
        SQLiteDatabase db = dBHelper.getWritableDatabase();
        String id = String.format("MAX(%s)", CONTACT_ID);
        Cursor cur = db.query(TABLE_CONTACT, new String[]{id}, null, null, null, null, null);
        int count = cur.getCount();
        if (count > 0) {
            cur.moveToFirst();
            maxId = cur.getInt(0);
        }
        cur.close();
        return maxId;
    }

    /**
     * Returns whether the row was stored. Any failure is caught, printed and returned as false.
     * Failures include a duplicate contact_id or a null name or phone given to bindString.
     */
    public static boolean saveNewContact(Contact mContact) {
        try {
            SQLiteDatabase db = dBHelper.getWritableDatabase();
            // The column order here fixes the bind indexes below: name 1, phone 2, email 3, color
            // 4, contact_id 5.
            String columns = String.format("%s, %s, %s, %s, %s", NAME, PHONE, EMAIL, COLOR, CONTACT_ID);
            String sql = "INSERT INTO " + TABLE_CONTACT + " (" + columns + ") values (?,?,?,?,?)";
            SQLiteStatement statement = db.compileStatement(sql);
            statement.bindString(1, mContact.getName());
            statement.bindString(2, mContact.getPhone());
            // The email column is nullable, so a missing email is bound as NULL.
            DatabaseUtils.bindObjectToProgram(statement, 3, mContact.getEmail());
            // The colour int is stored as a long in the INTEGER column, so negative ARGB values
            // read back unchanged through getInt.
            statement.bindLong(4, mContact.getColor());
            statement.bindLong(5, mContact.getId());
            statement.executeInsert();
            statement.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes all four value columns, so fields left null or default on mContact overwrite the
     * stored ones. Email may be null, but a null name or phone makes bindString throw, and nothing
     * here catches it.
     */
    public static void updateContact(int contactId, Contact mContact) {
        SQLiteDatabase db = dBHelper.getWritableDatabase();
        String sql = "UPDATE " + " " + TABLE_CONTACT + " SET name=?, phone=?, email=?, color=? WHERE contact_id=?";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, mContact.getName());
        statement.bindString(2, mContact.getPhone());
        DatabaseUtils.bindObjectToProgram(statement, 3, mContact.getEmail());
        statement.bindLong(4, mContact.getColor());
        statement.bindLong(5, mContact.getId());

        // An id that matches no row updates nothing and raises no error.
        statement.executeUpdateDelete();
        statement.close();
    }

    /**
     * Deleting an id that is not stored leaves the table unchanged.
     */
    public static void deleteContact(int contactId) {
        SQLiteDatabase db = dBHelper.getWritableDatabase();
        String sql = "DELETE FROM " + TABLE_CONTACT + " WHERE " + CONTACT_ID + "=?";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindLong(1, contactId);
        statement.executeUpdateDelete();
        statement.close();
    }
}

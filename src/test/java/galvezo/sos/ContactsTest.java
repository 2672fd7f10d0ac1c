/*
 * Tests the carer contact screens against a fake phone book: the contacts tab list, adding,
 * viewing, editing and deleting in AddContactActivity, and importing through GetContactsActivity.
 * PhoneBook is registered under the contacts authority before each test and answers every query
 * with its rows, so tests add rows first and then open the screens. Helpers read a column of a
 * laid-out list, type into fields and read the chosen country code.
 */
package galvezo.sos;

import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rilixtech.CountryCodePicker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import galvezo.sos.Database.CarerDAO;
import galvezo.sos.Database.Contact;
import galvezo.sos.Database.DataBaseHelper;
import galvezo.sos.Utils.ConstantUtils;

public class ContactsTest extends AppTest {

    /** The phone's contacts provider, which the host lacks: rows of display name and number. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static so the provider instance Robolectric builds and the tests share the same rows;
         * setUpPhoneBook empties it.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection, selection and sort order are ignored, so every query gets all rows
            // in insertion order with just these two columns.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] row : rows)
                cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUpPhoneBook() {
        PhoneBook.rows.clear();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    private static void phoneContact(String name, String number) {
        PhoneBook.rows.add(new String[]{name, number});
    }

    private static List<String> column(RecyclerView list, int id) {
        // Laying out at a large fixed size binds a view holder for every one of the few rows;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.measure(1000, 4000);
        list.layout(0, 0, 1000, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        return texts;
    }

    private AddContactActivity openContact(Intent intent) {
        startMain();
        // The contact screen is built from the given intent, so its extras decide between a new
        // contact and a stored one.
        return Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String countryCode(Activity activity) {
        return ((CountryCodePicker) activity.findViewById(R.id.ccp)).getSelectedCountryCode();
    }

    @Test
    public void contactsTabListsTheStoredContactsAndOpensThem() {
        // A stored phone of "34-612345678" is shown as "+34-612345678", and each row's title is
        // the first letter of the name.
        saveContact(1, "Ana", "34-612345678");
        saveContact(2, "Ben", "1-5551234567");
        MainActivity activity = startMainAt(R.id.navigation_contacts);
        RecyclerView list = activity.findViewById(R.id.carerList);

        assertEquals(List.of("Ana", "Ben"), column(list, R.id.contactName));
        assertEquals(List.of("+34-612345678", "+1-5551234567"), column(list, R.id.contactNumber));
        assertEquals(List.of("A", "B"), column(list, R.id.contactTitle));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AddContactActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra(ConstantUtils.CONTACTID_KEY, -1));
        activity.findViewById(R.id.addButton).performClick();
        // The add button opens the screen with no extras at all, which the screen treats as a new
        // contact.
        assertNull(shadowOf(app).getNextStartedActivity().getExtras());

        saveContact(3, "Cleo", "44-7700900123");
        // Pausing and resuming re-reads the stored contacts, so a contact saved while away appears
        // without a restart.
        main.pause().resume();
        idle(0);
        assertEquals("refreshed on return", List.of("Ana", "Ben", "Cleo"), column(list, R.id.contactName));
    }

    @Test
    public void addingAContactStoresItUnderTheNextIdWithAColour() {
        // With id 4 already stored, the new contact is expected under id 5, not 1.
        saveContact(4, "Ana", "34-612345678");
        AddContactActivity add = openContact(new Intent(app, AddContactActivity.class));
        // The picker starts on the device's country, which in this environment gives code 1.
        assertEquals("the device's country comes first", "1", countryCode(add));

        type(add, R.id.input_name, "Ben");
        type(add, R.id.input_phone, "5551234567");
        add.findViewById(R.id.save).performClick();

        Contact stored = CarerDAO.getContact(5);
        assertEquals("Ben", stored.getName());
        // The chosen code and the typed number are joined with a dash into the stored form.
        assertEquals("1-5551234567", stored.getPhone());
        // The top byte is the colour's alpha, read unsigned: 150 out of 255, so a new contact gets
        // a partly transparent colour.
        assertEquals(150, stored.getColor() >>> 24);
        assertTrue(add.isFinishing());
        assertEquals(string(R.string.newContact), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveRefusesAnEmptyNameAnEmptyPhoneAndAnInvalidNumber() {
        AddContactActivity add = openContact(new Intent(app, AddContactActivity.class));

        add.findViewById(R.id.save).performClick();
        assertEquals(string(R.string.nameEmpty), ShadowToast.getTextOfLatestToast());
        type(add, R.id.input_name, "Ben");
        add.findViewById(R.id.save).performClick();
        assertEquals(string(R.string.phoneEmpty), ShadowToast.getTextOfLatestToast());
        // A "#" makes the number invalid; the checks are met in the order name, phone, validity,
        // each save stopping at the first failure.
        type(add, R.id.input_phone, "55#12");
        add.findViewById(R.id.save).performClick();
        assertEquals(string(R.string.inValidPhone), ShadowToast.getTextOfLatestToast());

        assertEquals(0, CarerDAO.countContact());
        assertFalse(add.isFinishing());
    }

    @Test
    public void anOpenedContactIsViewedEditedCancelledAndDeleted() {
        saveContact(1, "Ana", "34-612-345-678");
        // A row of an older version may have no email.
        new DataBaseHelper(app).getWritableDatabase().execSQL("UPDATE nvt_contact SET email = NULL");
        // The key is passed as a literal, so it must equal ConstantUtils.CONTACTID_KEY for the
        // screen to load contact 1.
        AddContactActivity view = openContact(new Intent(app, AddContactActivity.class).putExtra("contact_key", 1));
        Button saveEdit = view.findViewById(R.id.save);
        Button cancelDelete = view.findViewById(R.id.cancel);
        assertEquals("Ana", text(view, R.id.input_name));
        assertEquals("34", countryCode(view));
        // Only the first dash separates the code, so "34-612-345-678" gives code 34 and keeps
        // "612-345-678" whole.
        assertEquals("the whole dashed number", "612-345-678", text(view, R.id.input_phone));
        assertEquals(string(R.string.edit), saveEdit.getText().toString());
        // A viewed contact's fields are dimmed to 0.55 alpha until Edit is pressed, which raises
        // them to full.
        assertEquals(0.55f, view.findViewById(R.id.input_name).getAlpha(), 0.001f);

        saveEdit.performClick();
        assertEquals(1f, view.findViewById(R.id.input_name).getAlpha(), 0f);
        type(view, R.id.input_name, "Ana Maria");
        // The second press of the same button saves; the stored phone is unchanged because only
        // the name was retyped.
        saveEdit.performClick();
        assertEquals("Ana Maria", CarerDAO.getContact(1).getName());
        assertEquals("34-612-345-678", CarerDAO.getContact(1).getPhone());
        assertEquals(string(R.string.updateContact), ShadowToast.getTextOfLatestToast());

        saveEdit.performClick();
        type(view, R.id.input_name, "Zed");
        type(view, R.id.input_phone, "1");
        // Cancel during an edit restores the stored values into the fields and turns the button
        // back into Delete.
        cancelDelete.performClick();
        assertEquals("Ana Maria", text(view, R.id.input_name));
        assertEquals("612-345-678", text(view, R.id.input_phone));
        assertEquals(string(R.string.delete), cancelDelete.getText().toString());

        cancelDelete.performClick();
        assertEquals(string(R.string.confirmDeleteMs), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, CarerDAO.countContact());
        assertTrue(view.isFinishing());
    }

    /** Taps the import button, picks the first phone contact and hands the pick back. */
    private void importFirst(AddContactActivity add) {
        add.findViewById(R.id.addContactB).performClick();
        // The import button starts the picker for a result; the picker is built from that same
        // intent, and its result is handed back by hand because Robolectric does not pass it
        // between separately built activities.
        ShadowActivity.IntentForResult pickIntent = shadowOf(add).getNextStartedActivityForResult();
        GetContactsActivity pick = Robolectric.buildActivity(GetContactsActivity.class, pickIntent.intent).setup().get();
        ((RecyclerView) pick.findViewById(R.id.contactList)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(pick.isFinishing());
        shadowOf(add).receiveResult(pickIntent.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
    }

    @Test
    public void importingAPhoneContactSplitsItsCountryCode() {
        phoneContact("Zoe", "+34 612 345 678");
        AddContactActivity add = openContact(new Intent(app, AddContactActivity.class));
        add.findViewById(R.id.addContactB).performClick();
        // Without READ_CONTACTS the tap asks for it; importFirst taps again once it is granted.
        assertEquals(READ_CONTACTS, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
        grant(READ_CONTACTS);
        importFirst(add);

        assertEquals("Zoe", text(add, R.id.input_name));
        assertEquals("34", countryCode(add));
        // "+34 612 345 678" is split into code 34 and the digits after it, with the spaces
        // removed.
        assertEquals("612345678", text(add, R.id.input_phone));
    }

    @Test
    public void anImportedLocalNumberKeepsTheCountryAndLosesItsLeadingZero() {
        // A number without a plus keeps the device country code 1 and loses its leading zero and
        // spaces, so "0612 345" becomes "612345".
        phoneContact("Bob", "0612 345");
        grant(READ_CONTACTS);
        AddContactActivity add = openContact(new Intent(app, AddContactActivity.class));
        importFirst(add);

        assertEquals("1", countryCode(add));
        assertEquals("612345", text(add, R.id.input_phone));
    }

    @Test
    public void phoneContactsAreSortedDedupedByNumberAndFilteredByName() {
        phoneContact("Zoe", "555");
        phoneContact("Ann", "555");
        phoneContact("bob", "777");
        phoneContact("Carl", "888");
        GetContactsActivity pick = Robolectric.buildActivity(GetContactsActivity.class).setup().get();
        RecyclerView list = pick.findViewById(R.id.contactList);
        // Two rows share 555, so only the first one read is listed; the sort is case-sensitive,
        // putting capitalised names before "bob".
        assertEquals(List.of("Carl", "Zoe", "bob"), column(list, R.id.contactName));

        // The filter ignores case: "O" matches "Zoe" and "bob" but not "Carl".
        type(pick, R.id.filter, "O");
        assertEquals(List.of("Zoe", "bob"), column(list, R.id.contactName));
        type(pick, R.id.filter, "");
        assertEquals(3, list.getAdapter().getItemCount());
    }
}

package galvezo.sos;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.rilixtech.CountryCodePicker;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import galvezo.sos.Database.CarerDAO;
import galvezo.sos.Database.Contact;
import galvezo.sos.Utils.BaseActivity;
import galvezo.sos.Utils.ConstantUtils;

/**
 * Screen for creating, viewing, editing or deleting one contact. editMode switches between an
 * editable form and a dimmed, read-only view; id stays -1 until the contact is stored in the
 * database.
 */
public class AddContactActivity extends BaseActivity {

    //Data
    boolean editMode;
    /**
     * -1 means "not stored yet". It is replaced by the intent's contact_key, or by a new id on the
     * first save.
     */
    int id=-1;
    Contact contact;

    //UI
    EditText name,phone;
    CountryCodePicker cPicker;
    Button saveEditB, cancelDeleteB;
    ImageButton addContactB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set up layout
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_add_contact);

        //Getting view's from layout
        name = findViewById(R.id.input_name);
        cPicker = findViewById(R.id.ccp);
        phone = findViewById(R.id.input_phone);
        saveEditB = findViewById(R.id.save);
        cancelDeleteB = findViewById(R.id.cancel);
        addContactB = findViewById(R.id.addContactB);

        //Setting up Country Code picker with the country of the device's locale
        cPicker.setCountryForNameCode(getResources().getConfiguration().locale.getCountry());

        //Save Edit button onClickListener
        saveEditB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editMode) {

                    //Validate data before saving it
                    if(validated()) {

                        //Setting up data in the contact object
                        contact.setName(name.getText().toString());
                        // The phone is stored as "<country code>-<national number>", for example
                        // "34-612345678". Loading and cancelling read it back with split("-", 2),
                        // parsing part [0] as the code and taking part [1], the rest of the phone
                        // with any dashes of its own, as the number, so this order must be kept.
                        contact.setPhone(cPicker.getSelectedCountryCode() + "-" + phone.getText().toString());

                        //If the contact object doesn't have an assigned color, assigning a minimal random color
                        if(contact.getColor()==-1){
                            contact.setColor(ConstantUtils.getRandomMinimalColor(150));
                        }

                        //If id variable is still -1 means this is a new Contact
                        if (id == -1) {

                            //Setting up a new Id for the contact object as the current greatest id in the database incremented by 1.
                            contact.setId(CarerDAO.getMaxId() + 1);
                            // id is set before saving so that this contact is no longer treated as
                            // new.
                            id = contact.getId();
                            //Saving the contact in the database
                            if (CarerDAO.saveNewContact(contact)) {
                                // A new contact closes the screen after its first save. An edited
                                // contact stays open and returns to view mode.
                                onBackPressed();
                                Toast.makeText(AddContactActivity.this, getResources().getString(R.string.newContact), Toast.LENGTH_SHORT).show();
                            } else {
                                // Not stored: the contact stays new and open, and the user is told.
                                id = -1;
                                Toast.makeText(AddContactActivity.this, getResources().getString(R.string.contactNotSaved), Toast.LENGTH_SHORT).show();
                            }

                        } else {  //This contact exists inside the database, and an edit action was performed, therefore updating it.

                            contact.setId(id);
                            CarerDAO.updateContact(id, contact);
                            Toast.makeText(AddContactActivity.this, getResources().getString(R.string.updateContact), Toast.LENGTH_SHORT).show();
                            editMode =false;
                        }
                    }
                } else {

                    // In view mode the button only switches to edit mode; nothing is saved.
                    editMode = true;

                }
                // Runs after every press, including a failed validation, so the labels and field
                // states always match editMode.
                updateButtonView();
            }
        });

        //Cancel Delete button onClickListener
        cancelDeleteB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //The edit functionality of this activity is different from the traditional. editMode variable is used for this, if the editMode is active
                // and the delete button is pressed, it will return to the previous state, cancelling the edit action.
                 if(editMode){

                    //If in this moment the id variable is still -1, it means this contact is not saved on the database
                     if(id==-1){

                        //This is a new Contact and it should be destroyed, as the user pressed the cancel button on the edit mode
                        onBackPressed();

                    } else {

                        //This is an old contact and the user want's to discard the changes and restore the previous state.
                        name.setText(contact.getName());
                        // Fields are restored from the contact object. It still holds the stored
                        // values, because name and phone are copied into it only after a
                        // successful validation.
                        cPicker.setCountryForPhoneCode(Integer.parseInt(contact.getPhone().split("-")[0]));
                        phone.setText(contact.getPhone().split("-", 2)[1]);
                        editMode = false;

                    }

                } else {

                    //Asking user the confirmation about deleting this contact
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddContactActivity.this);
                    builder.setTitle(getResources().getString(R.string.confirmDeleteTitle));
                    builder.setMessage(getResources().getString(R.string.confirmDeleteMs));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //After confirmation is granted, delete the contact from the database and exit
                            CarerDAO.deleteContact(id);
                            onBackPressed();
                            Toast.makeText(AddContactActivity.this, getResources().getString(R.string.deleteCarer), Toast.LENGTH_SHORT).show();

                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //Cancelling the delete action
                            dialog.dismiss();

                        }
                    });
                    builder.show();

                }
                // In the delete branch editMode is unchanged, so this refresh does not depend on
                // the dialog's answer.
                updateButtonView();
            }
        });

        //Add Contact button onClickListener
        addContactB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //First of all, check the granted permissions about accessing the device's contacts agenda
                if(!ConstantUtils.HasPermission(Manifest.permission.READ_CONTACTS,AddContactActivity.this)){
                    ConstantUtils.RequestPermission(Manifest.permission.READ_CONTACTS,AddContactActivity.this);
                } else {
                    // Request code 0 is never checked; onActivityResult only looks at resultCode.
                    startActivityForResult(new Intent(AddContactActivity.this,GetContactsActivity.class),0);
                }
            }
        });

        //Getting the intent for this activity to see if this is called as to edit existing Contact, or to create a new one
        Bundle bun = getIntent().getExtras();
        // Any extras mean an existing contact is opened, which starts in view mode. No extras
        // means a new contact, which starts in edit mode.
        if(bun!=null){

            //Getting the contact id, from the intent
            this.id= bun.getInt(ConstantUtils.CONTACTID_KEY,-1);
            //Getting the contact object given the id and setting it up
            contact = CarerDAO.getContact(id);
            name.setText(contact.getName());
            cPicker.setCountryForPhoneCode(Integer.parseInt(contact.getPhone().split("-")[0]));
            phone.setText(contact.getPhone().split("-", 2)[1]);
            editMode=false;
        } else {

            //This is a new Contact, therefore don't even try to find it inside the database by its id, as it doesn't exists yet.
            contact = new Contact();
            editMode=true;
        }

        //Updating UI, setting up the button's look according to editMode value in this moment.
        updateButtonView();
    }

    /**
     * Fills the form from the contact picked in GetContactsActivity. Nothing is stored until Save
     * is pressed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Receiving the result from the GetContactsActivity that allows user to import a contact from his device's agenda. This is done with a bunch extras in the
        // intent, it simply sets up the selected contact self data, and the color given for it.
        if(resultCode==Activity.RESULT_OK){

            if(data!=null){

                String nm = data.getStringExtra(ConstantUtils.CONTACTNAME_KEY);
                name.setText(nm);

                String no = data.getStringExtra(ConstantUtils.CONTACTNO_KEY);
                // A number with a leading "+" carries its own country code, so it is parsed with
                // no default region. For example, "+34 612 345 678" gives code 34 and national
                // number 612345678.
                if(no.startsWith("+")){

                    try {

                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(this);
                        Phonenumber.PhoneNumber pn = phoneUtil.parse(no,null);
                        cPicker.setCountryForPhoneCode(pn.getCountryCode());
                        phone.setText(String.valueOf(pn.getNationalNumber()).replaceAll(" ",""));

                    } catch (NumberParseException e) {
                        // If the number can't be parsed, the name is still filled, the phone field
                        // is cleared and the user is told, so no earlier number is saved with it.
                        e.printStackTrace();
                        phone.setText("");
                        Toast.makeText(this, getResources().getString(R.string.inValidPhone), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    // A local number keeps the picker's current country and only loses a leading
                    // "0". For example, "0612 345" becomes "612345".
                    if(no.startsWith("0")){
                        phone.setText(no.substring(1).replaceAll(" ",""));
                    } else {
                        phone.setText(no.replaceAll(" ",""));
                    }

                }

                // Falls back to 0 when the extra is missing. Because 0 is not -1, saving keeps
                // that color.
                contact.setColor(data.getIntExtra(ConstantUtils.CONTACTCOLOR_KEY,0));

            }

        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //Validating the data inputted by the user. It is not 100% accurate as it is hard to know all possible
    // phone formats without over engineering.
    boolean validated() {

        if (name.getText().toString().equals("")) {
            Toast.makeText(this, getResources().getString(R.string.nameEmpty), Toast.LENGTH_SHORT).show();
            return false;
        }
        if(phone.getText().toString().equals("")){
            Toast.makeText(this, getResources().getString(R.string.phoneEmpty), Toast.LENGTH_SHORT).show();
            return false;
        }
        if(!PhoneNumberUtils.isGlobalPhoneNumber("+"+cPicker.getSelectedCountryCode()+phone.getText())){
            Toast.makeText(this, getResources().getString(R.string.inValidPhone), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, such as from a cancelled request, shows no toast. Only the first
        // result is read.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.permissionGranted), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.permissionDenied), Toast.LENGTH_LONG).show();
            }
        }
    }

    //The visual feedback as to enter editing mode is achieved simply by modify the bottom left and right button functionality and disabling the
    // editText fields for writing until the user enters editing mode again.
    void updateButtonView(){

        if(editMode){
            saveEditB.setText(getResources().getString(R.string.save));
            cancelDeleteB.setText(getResources().getString(R.string.cancel));
            name.setAlpha(1f);
            cPicker.setAlpha(1f);
            phone.setAlpha(1f);
            addContactB.setImageAlpha(255);
        } else {
            saveEditB.setText(getResources().getString(R.string.edit));
            cancelDeleteB.setText(getResources().getString(R.string.delete));
            name.setAlpha(.55f);
            cPicker.setAlpha(.55f);
            phone.setAlpha(.55f);
            addContactB.setImageAlpha(140);
        }

        name.setFocusable(editMode);
        name.setFocusableInTouchMode(editMode);
        cPicker.setFocusable(editMode);
        cPicker.setFocusableInTouchMode(editMode);
        phone.setFocusable(editMode);
        phone.setFocusableInTouchMode(editMode);

        addContactB.setActivated(editMode);
        addContactB.setClickable(editMode);
    }
}

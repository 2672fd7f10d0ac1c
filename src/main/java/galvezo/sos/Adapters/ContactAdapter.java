/*
 * Lets the user pick one phone contact from the device's Contacts provider. Every phone row is
 * read, repeated numbers are dropped, names can be filtered, and the list is sorted by name. Each
 * bind gives the row a fresh random colour for its initial badge. A tap puts the contact's name,
 * number and that colour into a RESULT_OK intent and finishes the hosting activity, so the caller
 * receives the choice as an activity result. filterChar rebuilds the whole list from the provider
 * with the new text.
 */
package galvezo.sos.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import galvezo.sos.Database.Contact;
import galvezo.sos.R;
import galvezo.sos.Utils.ConstantUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter {

    private final String TAG = ContactAdapter.class.getSimpleName();
    protected Activity mActivity;
    protected RecyclerView mRecyclerV;
    private List<Contact> mContactList;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleTv;
        public TextView contactNameTv;
        public TextView contactNumberTv;
        public View layout;
        public Contact mItem;
        public int contactId;

        public ViewHolder(View layout) {
            super(layout);
            this.layout = layout;
            titleTv = layout.findViewById(R.id.contactTitle);
            contactNameTv = layout.findViewById(R.id.contactName);
            contactNumberTv = layout.findViewById(R.id.contactNumber);
            layout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            finishAndPassExtras(mItem);
        }
    }

    public ContactAdapter(Activity activity, RecyclerView rv) {
        this.mActivity = activity;
        this.mRecyclerV = rv;
        // A null filter keeps every unique number.
        this.mContactList = grabContactList(null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_contact_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        vh.mItem = mContactList.get(position);
        // The colour is chosen again on each bind, so a row scrolled away and back can change
        // colour, and a tap returns the colour from the latest bind.
        vh.mItem.setColor(ConstantUtils.getRandomMinimalColor(150));
        vh.contactNameTv.setText(vh.mItem.getName());
        vh.contactNumberTv.setText(vh.mItem.getPhone());
        vh.titleTv.setText(String.valueOf(vh.mItem.getName().charAt(0)));
        vh.titleTv.getBackground()
                .setColorFilter(vh.mItem.getColor(), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public int getItemCount() {
        return mContactList.size();
    }

    /**
     * Each call re-queries the provider rather than narrowing the current list, so shortening the
     * text brings earlier matches back.
     */
    public void filterChar(String text) {
        mContactList = grabContactList(text);
        notifyDataSetChanged();
    }

    void finishAndPassExtras(Contact contact) {
        Intent result = new Intent();
        result.putExtra(ConstantUtils.CONTACTNAME_KEY, contact.getName());
        result.putExtra(ConstantUtils.CONTACTNO_KEY, contact.getPhone());
        result.putExtra(ConstantUtils.CONTACTCOLOR_KEY, contact.getColor());
        // setResult must come before finish so the result reaches the activity that started this
        // one.
        mActivity.setResult(Activity.RESULT_OK, result);
        mActivity.finish();
    }

    List<Contact> grabContactList(String filter) {
        List<Contact> myContactList = new ArrayList<>();
        List<String> contactNumbers = new ArrayList<>();
        Cursor cursor = mActivity.getContentResolver()
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        // Every phone row of every contact is read, so a contact with two numbers yields two
        // entries.
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Skip numbers already listed and, when filtering, names that don't match
            boolean shouldAdd = !contactNumbers.contains(phoneNumber);
            // Matching is a case-insensitive substring test, so the filter "ann" keeps both
            // "Joanne" and "ANNA".
            if (filter != null) {
                shouldAdd = shouldAdd && name.toLowerCase()
                        .contains(filter.toLowerCase());
            }
            if (shouldAdd) {
                Contact contact = new Contact();
                contact.setName(name);
                contact.setPhone(phoneNumber);
                // A number is recorded only when its row is added. With a filter, a number whose
                // first row fails the name test can still get in through a later row with a
                // matching name.
                contactNumbers.add(phoneNumber);
                myContactList.add(contact);
            }
        }
        cursor.close();

        // String.compareTo is case-sensitive, so "Zoe" sorts before "adam".
        Collections.sort(myContactList, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        return myContactList;
    }
}

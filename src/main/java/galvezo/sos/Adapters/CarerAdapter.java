/*
 * Lists the contacts saved in the app's own table in a RecyclerView, with each row showing the
 * name, the phone with a "+" prefix and a one-letter badge tinted with the stored colour. The list
 * is read from CarerDAO in the constructor and again in updateAdapter, which redraws every row.
 * Tapping a row opens AddContactActivity with that contact's id as an extra, so the edit screen
 * can load it.
 */
package galvezo.sos.Adapters;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import galvezo.sos.AddContactActivity;
import galvezo.sos.Database.CarerDAO;
import galvezo.sos.Database.Contact;
import galvezo.sos.R;
import galvezo.sos.Utils.ConstantUtils;

import java.util.List;

public class CarerAdapter extends RecyclerView.Adapter {

    private final String TAG = CarerAdapter.class.getSimpleName();
    protected AppCompatActivity mActivity;
    protected RecyclerView mRecyclerV;
    private List<Contact> mCarerList;

    /**
     * Holds one row's views and the bound Contact. mItem is replaced on each bind, so a click acts
     * on the contact currently shown in that row.
     */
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
            goToUpdateActivity(mItem.getId());
        }
    }

    public CarerAdapter(AppCompatActivity activity, RecyclerView rv) {
        // The list is a snapshot: rows saved or deleted later stay hidden until updateAdapter is
        // called.
        this.mCarerList = CarerDAO.contactList();
        this.mActivity = activity;
        this.mRecyclerV = rv;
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
        vh.mItem = mCarerList.get(position);
        vh.contactNameTv.setText(vh.mItem.getName());
        // The stored phone is shown with a "+" prefix, so "1-5551234567" displays as
        // "+1-5551234567".
        vh.contactNumberTv.setText("+" + vh.mItem.getPhone());
        // Expects a non-empty name, because its first character becomes the badge letter, so
        // "Maria" shows "M".
        vh.titleTv.setText(String.valueOf(vh.mItem.getName().charAt(0)));
        // MULTIPLY keeps the badge shape but tints it with the contact's saved colour.
        vh.titleTv.getBackground()
                .setColorFilter(vh.mItem.getColor(), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public int getItemCount() {
        return mCarerList.size();
    }

    protected void goToUpdateActivity(int contactId) {
        Intent intent = new Intent(mActivity, AddContactActivity.class);
        intent.putExtra(ConstantUtils.CONTACTID_KEY, contactId);
        mActivity.startActivity(intent);
    }

    public void updateAdapter() {
        mCarerList = CarerDAO.contactList();
        notifyDataSetChanged();
    }

}

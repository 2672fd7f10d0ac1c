/*
 * Builds the settings screen. Each switch starts from the value stored in SPManager and writes
 * changes back to it. The torch, SMS and location switches ask for a runtime permission when
 * turned on without it, and onRequestPermissionsResult then stores the outcome and sets the
 * switch. The quick-start switch starts or stops the background key service through MainActivity's
 * serviceIntent. Text fields are stored only when their save button is pressed, and the duration
 * spinner stores the hold time. The options menu opens About, starts a coffee purchase through the
 * BillingProcessor built in setupBillingFunctions, or restarts the tutorial.
 */
package galvezo.sos;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import galvezo.sos.Utils.ConstantUtils;
import galvezo.sos.Utils.SPManager;

import java.util.ArrayList;

public class SettingsFragment extends Fragment{
    private Switch sendSMSSwitch, quickStartSwitch, sirenSwitch, torchSwitch, sendLocSwitch;
    /**
     * Created in onCreateView and used later by the buy-coffee menu item and by the purchase
     * callback.
     */
    private BillingProcessor bp;

    /**
     * The adapter's items are the hold durations in seconds, 1 to 4.
     */
    private ArrayAdapter<Integer> durationAdapter;

    private Spinner durationSpinner;
    private Button saveSOSB, saveSafeB, savePoliceB, saveFireB, saveAmbulanceB;
    private SharedPreferences preferences;
    private EditText safeMsg, sosMsg, policeNo, fireNo, ambulanceNo;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        //in-app billing
        setupBillingFunctions();

        //This fragment inflates the setting menu (which is in setting.xml)
        setHasOptionsMenu(true);

        durationSpinner = root.findViewById(R.id.durSpinner);
        sirenSwitch = root.findViewById(R.id.sirenSwitch);
        torchSwitch = root.findViewById(R.id.torchSwitch);
        sendSMSSwitch = root.findViewById(R.id.shouldSendSwitch);
        sendLocSwitch=root.findViewById(R.id.sendLocSwitch);
        quickStartSwitch = root.findViewById(R.id.quickStartSwitch);

        //set up the sos holding duration spinner
        setupDurationSpinner();

        //set up the quick start switch
        quickStartSwitch.setChecked(SPManager.shouldQuickStart());
        // Stores the new value, shows an on/off toast, then starts or stops the service to match.
        quickStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SPManager.setShouldQuickStart(isChecked);
                // The switch is already in this state, so this call does not fire the listener
                // again.
                quickStartSwitch.setChecked(isChecked);

                String msg = getResources().getString(R.string.quickStartTurned) + (isChecked ? getResources().getString(R.string.on) : getResources().getString(R.string.off));
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();

                if(SPManager.shouldQuickStart()){
                    // Both casts require the host activity to be MainActivity, which owns the
                    // service intent.
                    getActivity().startService(((MainActivity)getActivity()).serviceIntent);

                }else{
                    getActivity().stopService(((MainActivity)getActivity()).serviceIntent);
                }
            }
        });

        sirenSwitch.setChecked(SPManager.isSirenOn());
        sirenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SPManager.setSiren(isChecked);
                // As with quick start, the switch is already in this state, so there is no second
                // callback.
                sirenSwitch.setChecked(isChecked);

                String msg = getResources().getString(R.string.sirenTurned) + (isChecked ? getResources().getString(R.string.on) : getResources().getString(R.string.off));
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            }
        });

        torchSwitch.setChecked(SPManager.isFlashLightOn());
        torchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only turning the switch on needs the camera permission. While the request is
                // pending the switch shows checked but nothing is stored;
                // onRequestPermissionsResult stores the result.
                if(!ConstantUtils.HasPermission(Manifest.permission.CAMERA, getActivity())&&isChecked){
                    ConstantUtils.RequestPermission(Manifest.permission.CAMERA, SettingsFragment.this);
                }else{
                    // Reached when turning off, or when turning on with the permission already
                    // granted.
                    SPManager.setFlashlight(isChecked);


                    String msg = getResources().getString(R.string.torchTurned) + (isChecked ? getResources().getString(R.string.on) : getResources().getString(R.string.off));
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        });

        sendSMSSwitch.setChecked(SPManager.sendMsgWhenSOSOn());
        sendSMSSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //Check for permission
                 if (!ConstantUtils.HasPermission(Manifest.permission.SEND_SMS, getActivity())&&isChecked) {
                     // Same gate as the torch: without SEND_SMS the setting is stored only after
                     // the permission result arrives.
                     ConstantUtils.RequestPermission(Manifest.permission.SEND_SMS, SettingsFragment.this);
                }else{
                    SPManager.setSendMsgWhenSOS(isChecked);

                    String msg = getResources().getString(R.string.sendWhenSOS) + (isChecked ? getResources().getString(R.string.on) : getResources().getString(R.string.off));
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        });

        sendLocSwitch.setChecked(SPManager.sendLocWhenSOSOn());
        sendLocSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public  void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                //Check for permission
                if (!ConstantUtils.HasPermission(Manifest.permission.ACCESS_FINE_LOCATION, getActivity())&&isChecked) {
                    // Same gate, for fine location.
                    ConstantUtils.RequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, SettingsFragment.this);
                }else{
                    SPManager.setSendLocWhenSOS(isChecked);

                    String msg = getResources().getString(R.string.locWhenSOS) + (isChecked ? getResources().getString(R.string.on) : getResources().getString(R.string.off));
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        });


        sosMsg=root.findViewById(R.id.input_sosMsg);
        safeMsg=root.findViewById(R.id.input_safeMsg);
        policeNo=root.findViewById(R.id.input_pNo);
        fireNo=root.findViewById(R.id.input_fNo);
        ambulanceNo=root.findViewById(R.id.input_aNo);

        // A stored empty message shows the localized default text. getSOSMsg and getSafeMsg must
        // not return null here.
        sosMsg.setText(SPManager.getSOSMsg().equals("")? getResources().getString(R.string.defaultSOSMsg) :SPManager.getSOSMsg());
        safeMsg.setText(SPManager.getSafeMsg().equals("")? getResources().getString(R.string.defaultSafeMsg) :SPManager.getSafeMsg());
        // An unset number shows SPManager's default, "000".
        policeNo.setText(SPManager.getPoliceNo());
        fireNo.setText(SPManager.getFireTruckNo());
        ambulanceNo.setText(SPManager.getAmbulanceNo());

        saveSOSB=root.findViewById(R.id.saveSOSB);
        saveSafeB=root.findViewById(R.id.saveSafeB);
        savePoliceB=root.findViewById(R.id.savePB);
        saveFireB=root.findViewById(R.id.saveFB);
        saveAmbulanceB=root.findViewById(R.id.saveAB);

        saveSOSB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Stores the raw text, empty included. An empty SOS message will show the
                    // default again the next time this screen opens.
                    SPManager.setSOSMsg(sosMsg.getText().toString());
                Toast.makeText(getContext(), getString(R.string.sosMsgChanged),  Toast.LENGTH_LONG).show();

            }
        });
        saveSafeB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the raw safe-message text; like the SOS message, an empty value shows the
                // default next time.
                SPManager.setSafeMsg(safeMsg.getText().toString());
                Toast.makeText(getContext(), getString(R.string.safeMsgChanged),  Toast.LENGTH_LONG).show();

            }
        });
        savePoliceB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone numbers are stored as typed text with no format check.
                SPManager.setPoliceNo(policeNo.getText().toString());
                Toast.makeText(getContext(), getString(R.string.pNoChanged),  Toast.LENGTH_LONG).show();

            }
        });
        saveFireB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPManager.setFireTruckNo(fireNo.getText().toString());
                Toast.makeText(getContext(), getString(R.string.fNoChanged),  Toast.LENGTH_LONG).show();

            }
        });
        saveAmbulanceB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPManager.setAmbulanceNo(ambulanceNo.getText().toString());
                Toast.makeText(getContext(), getString(R.string.aNoChanged),  Toast.LENGTH_LONG).show();

            }
        });
        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // permissions and grantResults are parallel arrays read by index. Both are empty when
            // the request is cancelled, and then nothing is stored and the switches stay as they
            // are. Permissions other than these three are ignored.
            for(int p=0; p<permissions.length; p++){
                System.out.println(permissions[p]);
                if(permissions[p].equals(Manifest.permission.CAMERA)){
                    if (grantResults[p] == PackageManager.PERMISSION_GRANTED) {
                        SPManager.setFlashlight(true);
                        // On a grant the switch is usually already checked from the user's tap, so
                        // this changes nothing and fires no callback.
                        torchSwitch.setChecked(true);

                        String msg = getResources().getString(R.string.torchTurned) + (getResources().getString(R.string.on));
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                    }else{
                        SPManager.setFlashlight(false);
                        // If the switch was checked, this fires the torch listener with false,
                        // which also stores false and shows the "off" toast after the denial
                        // toast.
                        torchSwitch.setChecked(false);

                        Toast.makeText(getContext(), getResources().getString(R.string.permissionDenied), Toast.LENGTH_LONG).show();

                    }
                }
                if(permissions[p].equals(Manifest.permission.SEND_SMS)){
                    if (grantResults[p] == PackageManager.PERMISSION_GRANTED) {
                        SPManager.setSendMsgWhenSOS(true);
                        sendSMSSwitch.setChecked(true);

                        String msg = getResources().getString(R.string.sendWhenSOS) + (getResources().getString(R.string.on));
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                    }else{

                        // The switch is set before storing here. Unchecking fires the SMS
                        // listener, which stores false too, so the saved value ends up false
                        // either way.
                        sendSMSSwitch.setChecked(false);
                        SPManager.setSendMsgWhenSOS(false);

                        Toast.makeText(getContext(), getResources().getString(R.string.permissionDenied), Toast.LENGTH_LONG).show();

                    }
                }
                if(permissions[p].equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                    if (grantResults[p] == PackageManager.PERMISSION_GRANTED) {
                        SPManager.setSendLocWhenSOS(true);
                        sendLocSwitch.setChecked(true);

                        String msg = getResources().getString(R.string.locWhenSOS) + (getResources().getString(R.string.on));
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                    }else{
                        // A denial stores false, then unchecking fires the location listener,
                        // which stores false again.
                        SPManager.setSendLocWhenSOS(false);
                        sendLocSwitch.setChecked(false);

                        Toast.makeText(getContext(), getResources().getString(R.string.permissionDenied), Toast.LENGTH_LONG).show();

                    }
                }
            }
    }

    private void setupDurationSpinner(){
        // The list holds every hold duration the user can pick, in seconds.
        final ArrayList<Integer> durationList=new ArrayList<>();
        durationList.add(1);
        durationList.add(2);
        durationList.add(3);
        durationList.add(4);

        durationAdapter = new ArrayAdapter<Integer>(getContext(), R.layout.support_simple_spinner_dropdown_item, durationList);
        durationAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        durationSpinner.setAdapter(durationAdapter);
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a value that differs from the stored one is saved and toasted. Selecting
                // the stored value programmatically below, for example 3 at index 2, therefore
                // changes nothing.
                if(SPManager.getHoldDur()!=durationList.get(position)){
                    SPManager.setHoldDur(durationList.get(position));

                    String msg = getResources().getString(R.string.holdDurChanged)+" "+durationList.get(position)+getResources().getString(R.string.seconds);
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Runs after the listener is attached and picks the list position of the stored duration.
        durationSpinner.setSelection(durationList.indexOf(SPManager.getHoldDur()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the items defined in the setting menu resource. setHasOptionsMenu(true) in
        // onCreateView is needed for this to be called.
        inflater.inflate(R.menu.setting, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.buyCoffee:
                // Starts the purchase flow. The result arrives in the handler's
                // onProductPurchased.
                bp.purchase(getActivity(), ConstantUtils.BUYCOFFEEKEY);
                break;
            case R.id.tutorial:
                // Setting the first-run flag before going to the SOS screen makes that screen show
                // the tutorial again.
                SPManager.setIsFirst(true);
                ((MainActivity)getActivity()).navController.navigate(R.id.navigation_sos);
                break;
        }
        // Returns the superclass result for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    void setupBillingFunctions(){
        // The handler's callbacks report purchase results and billing errors as toasts.
        bp = new BillingProcessor(getActivity(), "YOUR_LICENSE_KEY", "YOUR_MERCHANT_ID", new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                        if(bp.isPurchased(ConstantUtils.BUYCOFFEEKEY)){
                            Toast.makeText(getActivity(), getResources().getString(R.string.coffeeThanks), Toast.LENGTH_LONG).show();
                            // Consuming the purchase lets the same product be bought again.
                            bp.consumePurchase(ConstantUtils.BUYCOFFEEKEY);
                        }

            }

            @Override
            public void onPurchaseHistoryRestored() {
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                // Only the numeric error code is shown; the Throwable is not used.
                Toast.makeText(getActivity(), "Billing Error: "+Integer.toString(errorCode), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onBillingInitialized() {
            }
        });
        // initialize must run before any purchase call.
        bp.initialize();

        // When the billing service is not available the user is told with a toast, but bp stays
        // set and the menu item still calls purchase.
        if (!BillingProcessor.isIabServiceAvailable(getActivity())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.inAppUnavailable), Toast.LENGTH_LONG).show();
        }
    }
}

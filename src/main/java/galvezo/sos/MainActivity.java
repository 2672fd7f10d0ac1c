package galvezo.sos;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.elconfidencial.bubbleshowcase.BubbleShowCase;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import galvezo.sos.Database.CarerDAO;
import galvezo.sos.Utils.BaseActivity;
import galvezo.sos.Utils.ConstantUtils;
import galvezo.sos.Utils.SPManager;

//This is the MainActivity, it use's a useful pattern composed by an Activity and different Fragments displayed in a bottom navigation bar.
public class MainActivity extends BaseActivity {

    /**
     * Package-private because CarersFragment navigates with it at the end of its tutorial.
     */
    NavController navController;
    Intent serviceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.nav_view);

        // These three screens are top-level destinations, so the action bar shows no up arrow on
        // them.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_sos, R.id.navigation_contacts, R.id.navigation_settings)
                .build();
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        //Setting up the local storage Manager
        SPManager.setupSharedPreferencesManager(this);

        //Setting up the Database manager
        CarerDAO.setup(this);

        //Setting up the Background Service to manage Settings Quick Start and Stop APP
        serviceIntent = new Intent(this,QuickActivateBackgroundService.class);
        // shouldQuickStart can be read only because SPManager was set up just above. Other screens
        // also use SPManager and CarerDAO statically, so both setups must stay in onCreate.
        if(SPManager.shouldQuickStart()){
            startService(serviceIntent);
        }

    }

    //Final tutorial final step, requesting for CALL_PHONE permission
    public void showFinalTutorial(){

        // Final tutorial, called from CarersFragment after it navigates to the SOS screen. It
        // chains three bubbles: intro, then the CALL_PHONE explanation, then the closing tip.
        new BubbleShowCaseBuilder(this)                            //Activity instance
                .title(getString(R.string.tutTitle3))                       //Any title for the bubble view
                .description(getString(R.string.tut3))                     //More detailed description
                .backgroundColor(ConstantUtils.getRandomMinimalColor(255))  //Color Background of the BubbleShowCase
                .textColor(Color.WHITE)
                .titleTextSize(26)                                          //Size of the title text inside the bubble
                .descriptionTextSize(18)                                    //Size of the description text inside the bubble
                .listener(new BubbleShowCaseListener() {
                    @Override
                    public void onBubbleClick(BubbleShowCase bubbleShowCase) {

                    }

                    @Override
                    public void onCloseActionImageClick(BubbleShowCase bubbleShowCase) {

                        //Requesting CALL_PHONE Explanation
                        new BubbleShowCaseBuilder(MainActivity.this)                            //Activity instance
                                .title(getString(R.string.callPer))                       //Any title for the bubble view
                                .description(getString(R.string.callPerRequest))                     //More detailed description
                                .backgroundColor(Color.GRAY)  //Color Background of the BubbleShowCase
                                .textColor(Color.WHITE)
                                .titleTextSize(26)                                          //Size of the title text inside the bubble
                                .descriptionTextSize(18)                                    //Size of the description text inside the bubble
                                .listener(new BubbleShowCaseListener() {
                                    @Override
                                    public void onBubbleClick(BubbleShowCase bubbleShowCase) {
                                        //Triggered if text or bubble are clicked
                                        if(!ConstantUtils.HasPermission(Manifest.permission.CALL_PHONE,MainActivity.this)){
                                            // Unlike SMS and location, CALL_PHONE is requested
                                            // only when the bubble is tapped, not when it is
                                            // closed.
                                            ConstantUtils.RequestPermission(Manifest.permission.CALL_PHONE,MainActivity.this);
                                        }

                                    }

                                    @Override
                                    public void onCloseActionImageClick(BubbleShowCase bubbleShowCase) {

                                        new BubbleShowCaseBuilder(MainActivity.this)                            //Activity instance
                                                .title(getString(R.string.tutTitle4))                       //Any title for the bubble view
                                                .description(getString(R.string.tut4))                     //More detailed description
                                                .backgroundColor(ConstantUtils.getRandomMinimalColor(255))  //Color Background of the BubbleShowCase
                                                .textColor(Color.WHITE)
                                                .titleTextSize(26)                                          //Size of the title text inside the bubble
                                                .descriptionTextSize(18)                                    //Size of the description text inside the bubble
                                                .listener(new BubbleShowCaseListener() {
                                                    @Override
                                                    public void onBubbleClick(BubbleShowCase bubbleShowCase) {

                                                    }

                                                    @Override
                                                    public void onCloseActionImageClick(BubbleShowCase bubbleShowCase) {

                                                        // Closing the last bubble turns on the SOS message
                                                        // only if SMS is granted. It turns on the location
                                                        // only if both SMS and fine location are granted.
                                                        // Otherwise those settings keep their earlier
                                                        // values.
                                                        if(ConstantUtils.HasPermission(Manifest.permission.SEND_SMS, MainActivity.this)) {

                                                            SPManager.setSendMsgWhenSOS(true);
                                                            if (ConstantUtils.HasPermission(Manifest.permission.ACCESS_FINE_LOCATION, MainActivity.this)) {
                                                                SPManager.setSendLocWhenSOS(true);
                                                            }

                                                        }

                                                    }

                                                    @Override
                                                    public void onBackgroundDimClick(BubbleShowCase bubbleShowCase) {

                                                    }

                                                    @Override
                                                    public void onTargetClick(BubbleShowCase bubbleShowCase) {

                                                    }
                                                })
                                                .show(); //Java method call to show BubbleShowCase

                                    }

                                    @Override
                                    public void onBackgroundDimClick(BubbleShowCase bubbleShowCase) {

                                    }

                                    @Override
                                    public void onTargetClick(BubbleShowCase bubbleShowCase) {

                                    }
                                })
                                .show(); //Java method call to show BubbleShowCase

                    }

                    @Override
                    public void onBackgroundDimClick(BubbleShowCase bubbleShowCase) {

                    }

                    @Override
                    public void onTargetClick(BubbleShowCase bubbleShowCase) {

                    }
                })
                .show(); //Java method call to show BubbleShowCase


    }

    @Override
    protected void onResume() {
        // Nothing extra happens on resume; fragments refresh their own data.
        super.onResume();
    }
}

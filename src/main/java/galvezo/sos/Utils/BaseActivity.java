/*
 * Base for the app's activities: each onCreate initializes Firebase, sets up the preferences store
 * that SPManager needs, then creates a MyExceptionHandler for the activity.
 */
package galvezo.sos.Utils;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;

public abstract class BaseActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        SPManager.setupSharedPreferencesManager(this); //initialize Shared Preference Manager
        new MyExceptionHandler(this);
    }

}

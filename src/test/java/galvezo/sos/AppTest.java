/*
 * Gives every test class a fresh app state and Robolectric helpers. Before each test it clears the
 * recorded texts and addresses, sets up preferences with the first-run tutorial off and prepares
 * the database. Subclasses then start MainActivity, navigate, touch views, find text in the
 * window, tap dialogs and drain the recorded activity and service starts. The lists in the shadows
 * are static and shared by all tests, so setUpApp must clear them before anything is sent or
 * geocoded.
 */
package galvezo.sos;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import galvezo.sos.Database.CarerDAO;
import galvezo.sos.Database.Contact;
import galvezo.sos.Utils.SPManager;

/**
 * Shared set-up for the app's tests: the host's shadows and a few ways to drive the screens. It
 * supplies none of the app's classes, layouts or resources. The app's classes are instrumented so
 * that their System.currentTimeMillis follows the looper's clock, which the hold timers read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.SentTexts.class, AppTest.Addresses.class}, instrumentedPackages = "galvezo.sos")
public abstract class AppTest {

    /** Keeps every text the app sends as "number text"; Robolectric's own shadow keeps the last. */
    @Implements(SmsManager.class)
    public static class SentTexts extends ShadowSmsManager {
        /**
         * Static because Robolectric creates the shadow instances itself; setUpApp empties it
         * before each test.
         */
        static final List<String> sent = new ArrayList<>();

        @Implementation
        protected void sendTextMessage(String to, String center, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
            sent.add(to + " " + text);
        }
    }

    /** Answers every geocoder the app makes with the same addresses; the host's starts empty. */
    @Implements(Geocoder.class)
    public static class Addresses {
        /**
         * Tests add addresses here before a screen geocodes, and every geocoder returns this same
         * list object whatever the coordinates or limit.
         */
        static final List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return found;
        }
    }

    protected final Application app = RuntimeEnvironment.getApplication();
    // The same list as SentTexts.sent, so clearing or reading either one sees the same entries.
    protected final List<String> sent = SentTexts.sent;

    @Before
    public void setUpApp() {
        sent.clear();
        Addresses.found.clear();
        SPManager.setupSharedPreferencesManager(app);
        // Turns the first-run tutorial off so screens open directly; a test that wants the
        // tutorial sets it back to true before starting.
        SPManager.setIsFirst(false);
        // Prepared here so saveContact and the screens can reach the database from a test's first
        // line.
        CarerDAO.setup(app);
        // The siren is on by default and the host's player needs to know its sound to play it.
        // It is made long, as the host's player schedules ever more events on each loop.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    protected ActivityController<MainActivity> main;

    protected MainActivity startMain() {
        // setup drives the activity to resumed and visible; idling afterwards runs posted work,
        // such as service starts or bubbles, before the test looks.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        return main.get();
    }

    protected MainActivity startMainAt(int destination) {
        MainActivity activity = startMain();
        // Navigates after start-up and idles, so the chosen tab's views exist when the method
        // returns.
        activity.navController.navigate(destination);
        idle(0);
        return activity;
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    protected static boolean saveContact(int id, String name, String phone) {
        Contact contact = new Contact();
        contact.setId(id);
        contact.setName(name);
        contact.setPhone(phone);
        // A fixed opaque colour, so contacts saved through this helper never keep the -1 default.
        contact.setColor(0xFF336699);
        return CarerDAO.saveNewContact(contact);
    }

    /** Runs the main looper for the given time, delayed tasks included. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A touch at (1, 1) inside the view with no meta state; the down time and event time are
        // the same instant.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        idle(0);
    }

    protected String string(int id) {
        return app.getString(id);
    }

    /** The view showing exactly this text on the activity's window, or null. */
    protected static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup) {
            // Searches depth first from the last child to the first, so when several views show
            // the text the last-added one matches first.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Checks that a tutorial bubble with this title is shown and taps its close control. */
    protected void closeBubble(Activity activity, int titleId) {
        TextView title = findText(activity.getWindow().getDecorView(), string(titleId));
        assertNotNull("bubble " + string(titleId), title);
        ((ViewGroup) title.getParent()).getChildAt(0).performClick();
        idle(0);
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void clickDialog(int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE.
        latestDialog().getButton(which).performClick();
        idle(0);
    }

    /** The actions of the activities started since the last call, the newest first. */
    protected List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        // getNextStartedActivity removes each intent as it returns it, so an empty list means
        // nothing was started since the last drain.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            actions.add(intent.getAction());
        return actions;
    }

    /** The classes of the app's services started since the last call. */
    protected List<String> startedServices() {
        List<String> services = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent() != null)
                services.add(intent.getComponent().getClassName());
        return services;
    }

    protected static String dialogMessage() {
        // The standard message view of an AlertDialog; this throws a NullPointerException when no
        // dialog has been shown.
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}

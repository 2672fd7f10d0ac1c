/*
 * Tests MainActivity's start-up: the quick-start service started or not by preference, the bottom
 * navigation tabs and their titles, the first-run tutorial bubbles with their permission requests,
 * and the crash handler installed while the activity starts. Each test begins from AppTest's fresh
 * preferences and database.
 */
package galvezo.sos;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.SEND_SMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.View;

import java.util.List;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import galvezo.sos.Utils.MyExceptionHandler;
import galvezo.sos.Utils.SPManager;

public class MainActivityTest extends AppTest {

    private String lastRequested(MainActivity activity) {
        // Reads only the first permission of the most recent request.
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
    }

    @Test
    public void startsOnSosWithTheQuickStartServiceAndNavigatesTheTabs() {
        MainActivity activity = startMain();
        // startedServices drains the queue, so this also shows that no other app service was
        // started.
        assertEquals(List.of(QuickActivateBackgroundService.class.getName()), startedServices());
        assertEquals(string(R.string.title_sos), activity.getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.sosB));

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_contacts);
        idle(0);
        assertEquals(string(R.string.title_contacts), activity.getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.carerList));

        nav.setSelectedItemId(R.id.navigation_settings);
        idle(0);
        assertEquals(string(R.string.title_settings), activity.getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.durSpinner));
    }

    @Test
    public void quickStartOffStartsNoService() {
        SPManager.setShouldQuickStart(false);
        startMain();
        assertTrue(startedServices().isEmpty());
    }

    @Test
    public void firstRunTutorialWalksThroughTheScreensAndPermissions() {
        // Turns the tutorial back on after AppTest's set-up turned it off, before the activity is
        // built.
        SPManager.setIsFirst(true);
        MainActivity activity = startMain();

        closeBubble(activity, R.string.app_name);
        closeBubble(activity, R.string.tutTitle1);
        // Closing the first tutorial bubble switches to the contacts tab.
        assertEquals(R.id.navigation_contacts, activity.navController.getCurrentDestination().getId());
        closeBubble(activity, R.string.tutTitle2);
        // Closing a bubble can request a permission; SMS is granted here but location is left
        // ungranted, which decides the final preferences checked below.
        assertEquals(SEND_SMS, lastRequested(activity));
        grant(SEND_SMS);
        closeBubble(activity, R.string.smsPer);
        assertEquals(ACCESS_FINE_LOCATION, lastRequested(activity));
        closeBubble(activity, R.string.gpsPer);

        // The first-run flag is already cleared at this point, although further bubbles are still
        // to come.
        assertFalse(SPManager.isFirst());
        assertEquals(R.id.navigation_sos, activity.navController.getCurrentDestination().getId());
        closeBubble(activity, R.string.tutTitle3);
        ((View) findText(activity.getWindow().getDecorView(), string(R.string.callPer)).getParent()).performClick();
        assertEquals(CALL_PHONE, lastRequested(activity));
        closeBubble(activity, R.string.callPer);
        closeBubble(activity, R.string.tutTitle4);

        assertTrue(SPManager.sendMsgWhenSOSOn());
        // Message sending follows the granted SMS permission, while location stays off because it
        // was requested but never granted.
        assertFalse("location was not granted", SPManager.sendLocWhenSOSOn());
        assertNull(findText(activity.getWindow().getDecorView(), string(R.string.tutTitle4)));
    }

    @Test
    public void anUncaughtExceptionRestartsTheApp() {
        // The previous default handler is put back right after start-up, so later tests are not
        // left with the app's handler as the process default.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        startMain();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertTrue(handler instanceof MyExceptionHandler);

        // Called directly on the test thread; Robolectric's process shadow records the kill
        // instead of ending the run.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));

        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

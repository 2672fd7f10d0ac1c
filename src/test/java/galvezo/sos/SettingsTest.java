/*
 * Tests the settings tab: switches write their preferences, those needing a permission ask for it
 * and follow the answer, the hold-duration spinner and the message and police number fields are
 * saved, and the menu opens the about screen, the coffee purchase and the tutorial. Each test
 * starts MainActivity on the settings destination with AppTest's fresh state.
 */
package galvezo.sos;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.SEND_SMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import galvezo.sos.Utils.SPManager;

public class SettingsTest extends AppTest {

    /** Answers the permission request as the host's permission screen does. */
    private void answer(MainActivity activity, int result) {
        // The reply pairs the last requested names with a single result, so it suits requests for
        // one permission only.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        idle(0);
    }

    @Test
    public void switchesStoreTheirValues() {
        MainActivity activity = startMainAt(R.id.navigation_settings);
        // Drains the start-up service start, so the later check sees only the start caused by the
        // switch.
        startedServices();
        Switch quickStart = activity.findViewById(R.id.quickStartSwitch);
        assertTrue(quickStart.isChecked());

        quickStart.setChecked(false);
        assertFalse(SPManager.shouldQuickStart());
        assertEquals(string(R.string.quickStartTurned) + string(R.string.off), ShadowToast.getTextOfLatestToast());
        // Turning quick start off stops the service as well as saving the preference.
        assertEquals(QuickActivateBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        quickStart.setChecked(true);
        assertEquals(List.of(QuickActivateBackgroundService.class.getName()), startedServices());

        ((Switch) activity.findViewById(R.id.sirenSwitch)).setChecked(false);
        assertFalse(SPManager.isSirenOn());
        grant(CAMERA);
        ((Switch) activity.findViewById(R.id.torchSwitch)).setChecked(true);
        assertTrue(SPManager.isFlashLightOn());
        assertEquals(string(R.string.torchTurned) + string(R.string.on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchesThatNeedAPermissionAskAndFollowTheAnswer() {
        MainActivity activity = startMainAt(R.id.navigation_settings);
        Switch sendSms = activity.findViewById(R.id.shouldSendSwitch);
        Switch sendLocation = activity.findViewById(R.id.sendLocSwitch);

        sendSms.setChecked(true);
        assertEquals(SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Until the answer arrives the preference stays off, even though the switch was set.
        assertFalse(SPManager.sendMsgWhenSOSOn());
        grant(SEND_SMS);
        // Granting first keeps the app's permission state in line with the granted answer
        // delivered next.
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(SPManager.sendMsgWhenSOSOn());
        assertTrue(sendSms.isChecked());

        sendLocation.setChecked(true);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertFalse(SPManager.sendLocWhenSOSOn());
        // A denied answer turns the switch back off and shows the denied toast, rather than only
        // leaving the preference unset.
        assertFalse(sendLocation.isChecked());
        assertEquals(string(R.string.permissionDenied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void valuesAreSavedAndTheHoldDurationSetsTheRings() {
        MainActivity activity = startMainAt(R.id.navigation_settings);
        ((Spinner) activity.findViewById(R.id.durSpinner)).setSelection(0);
        idle(0);
        assertEquals(1, SPManager.getHoldDur());
        // The toast joins its two strings around " 1", with no space before the seconds word.
        assertEquals(string(R.string.holdDurChanged) + " 1" + string(R.string.seconds), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.input_sosMsg)).setText("Come quick");
        activity.findViewById(R.id.saveSOSB).performClick();
        assertEquals("Come quick", SPManager.getSOSMsg());
        assertEquals(string(R.string.sosMsgChanged), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.input_pNo)).setText("091");
        activity.findViewById(R.id.savePB).performClick();
        assertEquals("091", SPManager.getPoliceNo());
        assertEquals(string(R.string.pNoChanged), ShadowToast.getTextOfLatestToast());

        activity.navController.navigate(R.id.navigation_sos);
        idle(0);
        // A 1 s hold gives the SOS ring a maximum of 1000, one unit per millisecond of the hold.
        assertEquals(1000, ((CircularProgressIndicator) activity.findViewById(R.id.sosProgress)).getMaxProgress(), 0);
    }

    @Test
    public void menuOpensAboutBuysCoffeeAndRestartsTheTutorial() {
        MainActivity activity = startMainAt(R.id.navigation_settings);

        shadowOf(activity).clickMenuItem(R.id.about);
        assertEquals(AboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Built separately because Robolectric only records the start; the built screen shows the
        // title AboutActivity sets.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertNotNull(findText(about.getWindow().getDecorView(), string(R.string.app_name) + " " + string(R.string.version) + " " + BuildConfig.VERSION_NAME));
        about.onSupportNavigateUp();
        assertTrue(about.isFinishing());

        String before = ShadowToast.getTextOfLatestToast();
        shadowOf(activity).clickMenuItem(R.id.buyCoffee);
        // The latest toast is unchanged, so tapping buy coffee showed no toast here.
        assertEquals("no store here: no purchase is reported", before, ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.tutorial);
        idle(0);
        // The tutorial item sets the first-run flag again and returns to the SOS tab with the
        // welcome text shown.
        assertTrue(SPManager.isFirst());
        assertEquals(R.id.navigation_sos, activity.navController.getCurrentDestination().getId());
        assertNotNull(findText(activity.getWindow().getDecorView(), string(R.string.welcome)));
    }
}

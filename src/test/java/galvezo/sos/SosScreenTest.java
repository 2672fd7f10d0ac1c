/*
 * Exercises MainActivity's SOS screen under Robolectric. A shared setup gives the device camera
 * "0", an enabled GPS provider whose last fix is 40.5,-3.25, two saved contacts and SMS-on-SOS,
 * and it records every MediaPlayer that is made. Each test then sets permissions and SPManager
 * settings, starts the screen with startMain, and drives it with touches, clicks and idle, which
 * moves the clock so timed work runs. Results are read from the sent texts, toasts, dialogs, torch
 * state, the siren player and the started intents.
 */
package galvezo.sos;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.SEND_SMS;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import galvezo.sos.Database.CarerDAO;
import galvezo.sos.Utils.ConstantUtils;
import galvezo.sos.Utils.SPManager;

public class SosScreenTest extends AppTest {

    /**
     * Every player the screen creates, in creation order; the tests take the last one as the
     * siren.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private CameraManager cameras;
    private LocationManager locations;

    @Before
    public void setUpDevice() {
        // Registered before any activity starts, so the siren's player is caught when it is made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Camera id "0" is the id that every torch assertion below reads back.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The location texts carry this fix: 40.5 and -3.25 become the "40.5,-3.25" tail of the
        // map link checked in holdingSosRaisesTheAlarm.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-3.25);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Contacts are saved as code, dash, number, and texts go to "+" plus code and number, so
        // "34-612345678" is sent to "+34612345678".
        saveContact(1, "Ana", "34-612345678");
        saveContact(2, "Ben", "1-5551234567");
        // This is on for every test, so releasingEarlyCancels and the no-SEND_SMS test show that
        // nothing is sent for some other reason.
        SPManager.setSendMsgWhenSOS(true);
    }

    @Test
    public void holdingSosRaisesTheAlarm() {
        grant(SEND_SMS, CAMERA, ACCESS_FINE_LOCATION);
        SPManager.setSOSMsg("Help me");
        SPManager.setFlashlight(true);
        SPManager.setSendLocWhenSOS(true);
        MainActivity activity = startMain();

        // ACTION_DOWN starts the hold. This test never sets a hold length, so the 3000 ms wait
        // covers the default three-second hold that StorageTest checks.
        touch(activity.findViewById(R.id.sosB), ACTION_DOWN);
        idle(3000);

        assertTrue(SPManager.isSOSOn());
        // There is one text per contact, in the order the contacts were saved, each written as
        // number, a space, then the message.
        assertEquals(List.of("+34612345678 Help me", "+15551234567 Help me"), sent);
        assertEquals(string(R.string.sosSent), ShadowToast.getTextOfLatestToast());
        // The shadow reports the length of the last vibration, here a 100 ms buzz.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The newest player is the siren, and it must be playing and looping so it sounds until it
        // is turned off.
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertTrue(players.get(players.size() - 1).isLooping());
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // Another 60 ms must carry the torch past the end of the first dot.
        idle(60);
        assertFalse("Morse: the first dot lasts one unit", shadowOf(cameras).getTorchMode("0"));

        // Cleared so that the location texts that follow are counted alone.
        sent.clear();
        idle(5000);
        String link = ConstantUtils.GOOGLEMAPURLPREFIX + "40.5,-3.25";
        // The four texts are two per contact: Ana's time line and map link at 0 and 1, then Ben's
        // at 2 and 3.
        assertEquals(4, sent.size());
        assertTrue(sent.get(0).startsWith("+34612345678 " + string(R.string.myLocation)));
        assertEquals("+34612345678 " + link, sent.get(1));
        assertEquals("+15551234567 " + link, sent.get(3));
        // The list is not cleared this time, so it keeps the first round's 4 texts, and the repeat
        // adds another 4 to reach 8.
        idle(25000);
        assertEquals("location is sent again at 30 s", 8, sent.size());
    }

    @Test
    public void releasingEarlyCancels() {
        grant(SEND_SMS);
        MainActivity activity = startMain();
        touch(activity.findViewById(R.id.sosB), ACTION_DOWN);
        // 2000 ms is short of the three-second hold, so lifting the finger here must stop the
        // countdown.
        idle(2000);
        touch(activity.findViewById(R.id.sosB), ACTION_UP);
        // The extra 5 s gives any leftover timer time to fire, and none may send.
        idle(5000);

        assertFalse(SPManager.isSOSOn());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void withoutSmsPermissionSosStillRaisesButSendsNothing() {
        // Nothing is granted here, so SEND_SMS is missing: the alarm still turns on, but a
        // permission-denied toast appears instead of the texts.
        MainActivity activity = startMain();
        touch(activity.findViewById(R.id.sosB), ACTION_DOWN);
        idle(3000);

        assertTrue(SPManager.isSOSOn());
        assertTrue(sent.isEmpty());
        assertEquals(string(R.string.permissionDenied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turningSosOffSendsTheSafeMessageAndAsksForAReviewTheFifthTime() {
        grant(SEND_SMS);
        SPManager.setSafeMsg("All good");
        // Four prompts have been counted; the turn-off below is the fifth, which must ask for a
        // review.
        for (int i = 0; i < 4; i++)
            SPManager.increasePromptCounter();
        // SOS is already on when the screen starts, so a click on the button offers to turn it
        // off.
        SPManager.setIsSOSOn(true);
        MainActivity activity = startMain();
        main.pause().resume();
        assertNull("no turn-off dialog unasked on resume", latestDialog());

        activity.findViewById(R.id.sosB).performClick();
        assertEquals(string(R.string.offSOSConfirm), dialogMessage());
        // The negative button keeps SOS on and sends help again. No SOS message is set, so the
        // default message string is sent.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("send help again", List.of("+34612345678 " + string(R.string.defaultSOSMsg), "+15551234567 " + string(R.string.defaultSOSMsg)), sent);
        assertTrue(SPManager.isSOSOn());

        sent.clear();
        activity.findViewById(R.id.sosB).performClick();
        // The positive button turns SOS off and texts the safe message to each contact; as the
        // fifth prompt, it is followed by the review request.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(SPManager.isSOSOn());
        assertEquals(List.of("+34612345678 All good", "+15551234567 All good"), sent);
        assertEquals(string(R.string.askReview), dialogMessage());
    }

    @Test
    public void turnOffWithoutContactsOnlyCancelsOrTurnsOffAndTheSeventhAsksForCoffee() {
        // With both contacts gone, the turn-off dialog offers no sending: its positive button is
        // hidden and the negative one only cancels.
        CarerDAO.deleteContact(1);
        CarerDAO.deleteContact(2);
        grant(CAMERA);
        SPManager.setFlashlight(true);
        // Six prompts have been counted; the seventh, here the turn-off, wraps the counter to 0
        // and asks for a donation instead of a review.
        for (int i = 0; i < 6; i++)
            SPManager.increasePromptCounter();
        SPManager.setIsSOSOn(true);
        MainActivity activity = startMain();

        activity.findViewById(R.id.sosB).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(string(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The neutral button turns SOS off without texting anyone.
        clickDialog(DialogInterface.BUTTON_NEUTRAL);

        assertFalse(SPManager.isSOSOn());
        assertEquals(string(R.string.sosOff), ShadowToast.getTextOfLatestToast());
        assertEquals(0, SPManager.getPromptCounter());
        assertEquals(string(R.string.usefulDonate), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("no store here: no purchase is reported", string(R.string.sosOff), ShadowToast.getTextOfLatestToast());
        // After 10 ms, the button's private radius field, read by reflection, must be 0; renaming
        // that field breaks this test.
        idle(10);
        assertEquals("the ripple stops", 0f, (float) ReflectionHelpers.getField(activity.findViewById(R.id.sosB), "radius"), 0f);

        // The flashlight setting is still on, so a new hold after turning off shows that the torch
        // state was reset.
        touch(activity.findViewById(R.id.sosB), ACTION_DOWN);
        idle(3000);
        assertTrue("a second SOS flashes the torch again", shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void sosControlsToggleSirenTorchAndLocationRefresh() {
        grant(CAMERA, ACCESS_FINE_LOCATION);
        SPManager.setSendLocWhenSOS(true);
        // SOS starts on with location sending, so the time line and the address are shown as soon
        // as the screen starts.
        SPManager.setIsSOSOn(true);
        Address found = new Address(Locale.US);
        found.setAddressLine(0, "1 Main Street");
        // The screen shows this queued address, and its first line is checked below.
        Addresses.found.add(found);
        MainActivity activity = startMain();
        TextView time = activity.findViewById(R.id.locationTime);
        TextView address = activity.findViewById(R.id.location);
        assertTrue(time.getText().toString().startsWith(string(R.string.myLocation)));
        assertEquals("1 Main Street", address.getText().toString());
        MediaPlayer siren = players.get(players.size() - 1);
        assertTrue(siren.isPlaying());

        // The siren button turns the siren setting off and releases the player, which leaves it in
        // the END state.
        activity.findViewById(R.id.sirenButton).performClick();
        assertFalse(SPManager.isSirenOn());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(siren).getState());

        activity.findViewById(R.id.torchButton).performClick();
        // idle(0) runs work that is already due without moving the clock.
        idle(0);
        assertTrue(SPManager.isFlashLightOn());
        assertTrue(shadowOf(cameras).getTorchMode("0"));

        // With no fix and no address, a refresh shows notFound, which makes any refresh visible.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Addresses.found.clear();
        // The first click turns the periodic refresh off, so 10 s pass without notFound; the
        // second click turns it on, and the refresh runs at once.
        activity.findViewById(R.id.gpsB).performClick();
        idle(10000);
        assertFalse("refresh is off", string(R.string.notFound).contentEquals(address.getText()));
        activity.findViewById(R.id.gpsB).performClick();
        idle(0);
        assertEquals(string(R.string.notFound), address.getText().toString());
    }

    @Test
    public void sosControlsAskForWhatIsMissing() {
        SPManager.setSendLocWhenSOS(true);
        SPManager.setIsSOSOn(true);
        // GPS is off and nothing is granted, so each control must ask for what it needs.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = startMain();
        // 20 s lets the location refresh run several times while GPS stays off.
        idle(20000);
        assertEquals("one GPS dialog, not one per refresh", 1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());

        // Without CAMERA, the torch button requests it and leaves the flashlight setting off.
        activity.findViewById(R.id.torchButton).performClick();
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(SPManager.isFlashLightOn());

        assertEquals(string(R.string.gpsOnMsg), dialogMessage());
        // Accepting the GPS dialog opens the location settings screen; the torch click's
        // permission request is also among the started intents.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(Settings.ACTION_LOCATION_SOURCE_SETTINGS, PackageManager.ACTION_REQUEST_PERMISSIONS), startedActions());
    }

    @Test
    public void holdingACallButtonCallsItsNumber() {
        grant(CALL_PHONE);
        // The police number is set before start, and holding pB for the three-second hold calls
        // "tel:" plus that number.
        SPManager.setPoliceNo("091");
        MainActivity activity = startMain();

        touch(activity.findViewById(R.id.pB), ACTION_DOWN);
        idle(3000);

        // getNextStartedActivity takes the call off the list, so an empty remainder means nothing
        // else was started.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:091", call.getDataString());
        assertTrue("a hold places one call", startedActions().isEmpty());
    }

    @Test
    public void callButtonsWithoutPermissionAskInstead() {
        MainActivity activity = startMain();

        // Holding aB without CALL_PHONE shows the denied toast and requests the permission instead
        // of calling.
        touch(activity.findViewById(R.id.aB), ACTION_DOWN);
        idle(3000);

        assertEquals(string(R.string.permissionDenied), ShadowToast.getTextOfLatestToast());
        assertEquals(CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("no call", List.of(PackageManager.ACTION_REQUEST_PERMISSIONS), startedActions());
    }
}

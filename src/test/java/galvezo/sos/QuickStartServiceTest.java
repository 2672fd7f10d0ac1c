/*
 * Tests the quick-start service, which listens to the volume keys through a media session: two
 * volume-up presses more than three seconds apart raise SOS, which MainActivity then carries out
 * by texting each stored contact. Before each test the service is created and started at maximum
 * music volume, and its session and volume provider are read by reflection.
 */
package galvezo.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.VolumeProvider;
import android.support.v4.media.session.MediaSessionCompat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import galvezo.sos.Utils.SPManager;

public class QuickStartServiceTest extends AppTest {

    private ServiceController<QuickActivateBackgroundService> controller;
    private QuickActivateBackgroundService service;
    private VolumeProvider volumeKeys;

    @Before
    public void startService() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The presses are tested at maximum music volume, so the volume is raised there before the
        // service starts.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        controller = Robolectric.buildService(QuickActivateBackgroundService.class).create().startCommand(0, 1);
        service = controller.get();
        // The volume keys reach the provider that the service gave its media session.
        volumeKeys = ReflectionHelpers.getField(session().getMediaSession(), "mVolumeProvider");
    }

    private MediaSessionCompat session() {
        // Reads the private fields volumeController and mMediaSession by name, so renaming either
        // one breaks these tests.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "volumeController"), "mMediaSession");
    }

    @Test
    public void aSecondStartKeepsOneMediaSession() {
        MediaSessionCompat session = session();
        controller.startCommand(0, 2);
        assertSame(session, session());
        assertTrue(session.isActive());
    }

    @Test
    public void volumeUpAtMaxTwiceMoreThanThreeSecondsApartRaisesSos() {
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        volumeKeys.onAdjustVolume(1);
        // The first press opens a three-second window and announces it in a toast made of two
        // strings around the number 3.
        assertEquals(string(R.string.activateStart) + " 3 " + string(R.string.activateEnd), ShadowToast.getTextOfLatestToast());
        // At 3.5 s, past the window, the second press sets the resume flag and opens MainActivity,
        // in a new task as a start from a service requires.
        idle(3500);
        volumeKeys.onAdjustVolume(1);
        assertTrue(SPManager.sosOnResume());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        grant(android.Manifest.permission.SEND_SMS);
        saveContact(1, "Ana", "34-612345678");
        saveContact(2, "Ben", "1-555-123-4567");
        SPManager.setSendMsgWhenSOS(true);
        startMain();
        assertTrue(SPManager.isSOSOn());
        assertFalse(SPManager.sosOnResume());
        // Numbers are sent as plus, code and the rest with only the first dash removed, so
        // "1-555-123-4567" becomes "+1555-123-4567".
        assertEquals(List.of("+34612345678 " + string(R.string.defaultSOSMsg), "+1555-123-4567 " + string(R.string.defaultSOSMsg)), sent);
    }

    @Test
    public void aSecondPressWithinThreeSecondsDoesNothingAndTheWindowCloses() {
        volumeKeys.onAdjustVolume(1);
        // At 2 s the second press is inside the window and is ignored; by 4.5 s the window has
        // closed, and the next press starts a new one instead of raising SOS.
        idle(2000);
        volumeKeys.onAdjustVolume(1);
        assertFalse(SPManager.sosOnResume());

        idle(2500);
        ShadowToast.reset();
        volumeKeys.onAdjustVolume(1);
        assertEquals("a new window opens", string(R.string.activateStart) + " 3 " + string(R.string.activateEnd), ShadowToast.getTextOfLatestToast());
        assertTrue(startedActions().isEmpty());
    }
}

/*
 * Runs as a foreground service whose notification tells the user to hold the volume-up key at
 * maximum volume for HOLDACTIVATETIME seconds. onStartCommand posts that notification, then
 * creates and activates a CustomVolumeKeyController. The controller opens a media session with a
 * remote volume provider, so volume key presses reach onAdjustVolume. Raise presses at maximum
 * volume share lastHitTimeStamp: the first press opens a timed window, and a later press after the
 * hold time stores the SOS-on-resume flag and launches MainActivity. onDestroy releases the media
 * session.
 */
package galvezo.sos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.media.VolumeProviderCompat;

import galvezo.sos.Utils.SPManager;

//Foreground service that keeps running in the background
//The notification keeps Android from killing the service
public class QuickActivateBackgroundService extends Service {

    // Start the notification on this Channel
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    private NotificationManager mNotificationManager;
    /**
     * startForeground needs a non-zero id. The same id is reused on every start command, so the
     * notification is replaced rather than duplicated.
     */
    public final int NOTIFICATION_ID = 99;

    private CustomVolumeKeyController volumeController;

    /**
     * Hold time in seconds. The notification text, the toast and both timing checks in
     * onAdjustVolume all read it.
     */
    final private int HOLDACTIVATETIME = 3;

    public QuickActivateBackgroundService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();
         // Tapping the notification opens MainActivity.
         final PendingIntent pIntent= PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getText(R.string.quickStartTitle)).setSmallIcon(R.drawable.sos).setContentIntent(pIntent).setStyle(new NotificationCompat.BigTextStyle().bigText(getText(R.string.activateStart)+" "+HOLDACTIVATETIME+" "+getText(R.string.activateEnd))).build();
        // The service is made foreground before the key controller starts, so the key listener
        // only runs while the notification is shown.
        startForeground(NOTIFICATION_ID, notification);
        // Intercept the volume up button and start an action when it is held at max volume for a few seconds
        // A later start command reuses the controller and its media session.
        if (volumeController == null)
            volumeController =new CustomVolumeKeyController(getBaseContext());
        volumeController.setActive(true);
        // START_STICKY lets the system restart the service after killing it, possibly with a null
        // intent. The intent is never read here, so that case works the same.
        return START_STICKY;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26. On older versions NotificationCompat
        // ignores CHANNEL_ID. Creating a channel that already exists with the same id leaves it in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        volumeController.destroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind. The service runs only through startService.
        return null;
    }

    /**
     * A class to handle the custom volume listener
     */
    class CustomVolumeKeyController {
        private final Context mContext;
        private MediaSessionCompat mMediaSession;
        /**
         * Zero means no hold window is open. Otherwise it holds the wall-clock time of the first
         * raise press at maximum volume.
         */
        private long lastHitTimeStamp = 0;

        public CustomVolumeKeyController(Context context) {
            this.mContext = context;
        }

        private void createMediaSession() {
            mMediaSession = new MediaSessionCompat(mContext, "MediaSessionCompat");
            // The flags mark the session as one that takes media buttons and transport controls.
            mMediaSession.setFlags(
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // A PLAYING state makes the system treat this session as the current media target,
            // which it needs before it routes volume keys here.
            mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0)
                    .build());
            // Remote playback sends volume key changes to the provider's onAdjustVolume instead of
            // straight to the music stream. It must be set before the session is activated.
            mMediaSession.setPlaybackToRemote(getVolumeProvider());
            mMediaSession.setActive(true);
        }


        private VolumeProviderCompat getVolumeProvider() {
            AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The maximum is read once, when the session is created, and every later press is
            // compared against this value.
            int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            return new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, maxVolume, currentVolume) {
                @Override
                public void onAdjustVolume(int direction) {
                    // With relative control the direction is +1 for a raise and -1 for a lower. A
                    // direction of 0 changes nothing and only resyncs the volume below.
                    if (direction == 1) {
                        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        // The hold is timed only once the stream is already at maximum and no SOS
                        // is running. Below maximum a press just raises the volume.
                        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == maxVolume && !SPManager.isSOSOn()) {
                            if (lastHitTimeStamp == 0) {
                                lastHitTimeStamp = System.currentTimeMillis();
                                // The reset runs on this thread's looper (HOLDACTIVATETIME+1)
                                // seconds later, which is 4000 ms with the value 3. A press that
                                // arrives more than 3000 ms but less than 4000 ms after the first
                                // one therefore triggers; otherwise the window closes and the next
                                // press opens a new one.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        lastHitTimeStamp = 0;
                                    }
                                }, (HOLDACTIVATETIME+1) * 1000);

                                // The hint toast is not shown while the SOS-on-resume flag is
                                // already set.
                                if (!SPManager.sosOnResume()) {
                                    Toast.makeText(mContext, getText(R.string.activateStart)+" "+HOLDACTIVATETIME+" "+getText(R.string.activateEnd), Toast.LENGTH_LONG).show();
                            }
                            } else if (System.currentTimeMillis() - lastHitTimeStamp > HOLDACTIVATETIME * 1000) {
                                // Example: first press at t=0, press at t=3500 ms; 3500 > 3000, so
                                // the window closes and the SOS launch follows.
                                lastHitTimeStamp = 0;
                                    // The flag is stored before startActivity, so it is already
                                    // saved when MainActivity starts.
                                    SPManager.setSOSOnResume(true);
                                    // A service is not an Activity context, so starting an
                                    // activity from it needs FLAG_ACTIVITY_NEW_TASK.
                                    Intent startIntent = new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(startIntent);
                            }
                        }
                    } else if (direction == -1) {
                        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                    // Reports the real stream volume back to the provider after every call,
                    // whatever the direction, so the system volume UI matches the stream.
                    setCurrentVolume(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
            };
        }

        /**
         * When no session exists yet, any call creates one, and createMediaSession always
         * activates it whatever the argument.
         */
        public void setActive(boolean active) {
            if (mMediaSession != null) {
                mMediaSession.setActive(active);
            } else {
                createMediaSession();
            }
        }

        public void destroy() {
            if (mMediaSession != null) {
                // The field keeps the released session object, so setActive after destroy would
                // call it rather than build a new one.
                mMediaSession.release();
            }
        }
    }

}

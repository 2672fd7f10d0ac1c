/*
 * Runs the home screen of an emergency app. A timed hold on the SOS button turns on alarm mode,
 * which texts the saved contacts and drives a looping siren, a Morse-pattern torch and a repeating
 * location refresh. Timed holds on three other buttons place phone calls to stored numbers. All
 * four hold buttons share isLongPress and startTime, and a runnable on clickHandler polls each
 * hold every 10 ms until its ring fills. The onSOS flag is mirrored into SPManager, and every
 * change to it or to a siren, torch or location setting ends in updateSirenFlashGPSStatus, which
 * brings the buttons, audio, torch loop and location loop in line. onPause cancels the hold
 * polling and the location loop, and onResume restarts the location loop and restores SOS mode.
 */
package galvezo.sos;

import static android.content.Context.CAMERA_SERVICE;
import static android.content.Context.VIBRATOR_SERVICE;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.elconfidencial.bubbleshowcase.BubbleShowCase;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseListener;

import galvezo.sos.Database.CarerDAO;
import galvezo.sos.Database.Contact;
import galvezo.sos.Utils.ConstantUtils;
import galvezo.sos.Utils.MyLocation;
import galvezo.sos.Utils.RippleViewButton;
import galvezo.sos.Utils.SPManager;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class HomeFragment extends Fragment {
    TextView locationTimeTV, addressTV;
    RippleViewButton sosB;
    CircularProgressIndicator sosProgress, fProgress, pProgress, aProgress;
    ImageButton fireTruckB, policeB, ambulanceB, gpsB, sirenB, torchB;
    AudioManager audioManager;
    /**
     * Static, so one player outlives any single fragment instance; playAudio releases the previous
     * one through stopAudio before creating another.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * isLongPress and startTime are shared by the SOS, fire truck, police and ambulance buttons,
     * and a startTime of 0 marks a hold that was released or has already fired. onSOS mirrors
     * SPManager.isSOSOn. gpsOn gates the location refresh loop. flashLightOn records that the
     * Morse torch loop has been started, so updateSirenFlashGPSStatus does not restart it on every
     * call.
     */
    boolean isLongPress = false, onSOS = false, gpsOn = false, flashLightOn = false;
    double startTime = 0;
    MyLocation myLocation;
    /**
     * Durations in units of oneTimeUnit, read in order by flashLightTimerRunnable: entries at even
     * indexes are lit spans and entries at odd indexes are dark gaps. A 1 lasts 60 ms, a 3 lasts
     * 180 ms and a 7 lasts 420 ms.
     */
    int[] sosMorseCode = {1, 3, 1, 3, 1, 7, 3, 3, 3, 3, 3, 7, 1, 3, 1, 3, 1};
    /**
     * Index of the next entry in sosMorseCode; its parity decides whether the torch goes on or
     * off.
     */
    int morseCodeCounter = 0;

    /**
     * Milliseconds per Morse unit.
     */
    final int oneTimeUnit = 60;

    /**
     * camManager drives the torch on API 23 and above. mCamera and parameters drive it on older
     * versions, and mCamera stays open from turnFlashlightOn until turnFlashlightOff releases it.
     */
    CameraManager camManager;
    Camera mCamera;
    Camera.Parameters parameters;
    /**
     * Both handlers are built with the no-argument constructor, so they post to the looper of the
     * thread that creates the fragment. clickHandler carries the hold polling, and timerHandler
     * carries the torch, location and delayed location-message runnables.
     */
    private Handler clickHandler = new Handler();
    private Handler timerHandler = new Handler();

    /**
     * Used by the donation dialog in turnOffSOS to start a purchase; its callbacks are set in
     * setupBillingFunctions.
     */
    private BillingProcessor bp;

    /**
     * The GPS dialog last shown, so that the location refresh shows no second one on top of it.
     */
    private AlertDialog gpsDialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, group, false);

        setupBillingFunctions();

        setupViewsAndHandler(view);

        if (SPManager.isFirst()) {
            showTutorial();
        }
        audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        return view;
    }

    private void setupViewsAndHandler(View view) {
        locationTimeTV = view.findViewById(R.id.locationTime);
        sosB = view.findViewById(R.id.sosB);
        sosProgress = view.findViewById(R.id.sosProgress);
        fireTruckB = view.findViewById(R.id.fB);
        fProgress = view.findViewById(R.id.fProgress);
        policeB = view.findViewById(R.id.pB);
        pProgress = view.findViewById(R.id.pProgress);
        ambulanceB = view.findViewById(R.id.aB);
        aProgress = view.findViewById(R.id.aProgress);
        addressTV = view.findViewById(R.id.location);
        sirenB = view.findViewById(R.id.sirenButton);
        torchB = view.findViewById(R.id.torchButton);
        gpsB = view.findViewById(R.id.gpsB);

        // Each ring's maximum is the hold duration in milliseconds, so a stored duration of 3
        // gives 3000 and the ring fills after 3000 ms of holding.
        sosProgress.setProgress(0, SPManager.getHoldDur() * 1000);
        fProgress.setProgress(0, SPManager.getHoldDur() * 1000);
        pProgress.setProgress(0, SPManager.getHoldDur() * 1000);
        aProgress.setProgress(0, SPManager.getHoldDur() * 1000);
        sosB.setAttributes(SPManager.getHoldDur() * 1000, Color.RED);

        // A press starts sosClickRunnable at once, and a release cancels it and empties the ring.
        // Both are ignored while SOS is on. Returning false lets the event reach the button's own
        // handling, which is how the click listener below receives taps.
        sosB.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == ACTION_DOWN) {
                    if (!onSOS) {
                        sosProgress.setShouldDrawDot(true);
                        isLongPress = true;
                        startTime = System.currentTimeMillis();
                        clickHandler.postDelayed(sosClickRunnable, 0);
                    }
                } else if (event.getAction() == ACTION_UP) {
                    if (!onSOS) {
                        sosProgress.setShouldDrawDot(false);
                        startTime = 0;
                        isLongPress = false;
                        clickHandler.removeCallbacks(sosClickRunnable);
                        sosProgress.setProgress(0, SPManager.getHoldDur() * 1000);
                    }
                }
                return false;
            }

        });

        // Acts only while SOS is on, by opening the turn-off dialog. The performClick made by
        // activateSOS arrives while onSOS is still false and does nothing here.
        sosB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSOS) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getResources().getString(R.string.offSOS));
                    alertDialog.setMessage(getResources().getString(R.string.offSOSConfirm));
                    alertDialog.setIcon(getActivity().getResources().getDrawable(R.drawable.sos));

                    // With at least one contact and messaging enabled, the dialog offers three
                    // choices: turn off and send the safe message, send help again, or just turn
                    // off. Otherwise it offers cancel and just turn off.
                    if (CarerDAO.countContact() > 0 && SPManager.sendMsgWhenSOSOn()) {
                        alertDialog.setPositiveButton(getResources().getString(R.string.offAndSend), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // SOS goes off before the permission check, so it is turned off
                                // even when the safe message cannot be sent.
                                turnOffSOS();
                                if (ConstantUtils.HasPermission(Manifest.permission.SEND_SMS, getActivity())) {
                                    sendSafeMsg();
                                    Toast.makeText(getContext(), getResources().getString(R.string.safeMsgSent), Toast.LENGTH_LONG).show();

                                } else {
                                    Toast.makeText(getContext(), getResources().getString(R.string.permissionDenied), Toast.LENGTH_LONG).show();

                                }
                            }
                        });
                        alertDialog.setNegativeButton(getResources().getString(R.string.sendHelpAgain), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (ConstantUtils.HasPermission(Manifest.permission.SEND_SMS, getActivity())) {
                                    // Checked again at the moment of the tap, so nothing is sent
                                    // if the contacts or the setting changed while the dialog was
                                    // open. This choice leaves SOS on.
                                    if (CarerDAO.countContact() > 0 && SPManager.sendMsgWhenSOSOn()) {
                                        sendSOSMsg();
                                        Toast.makeText(getContext(), getResources().getString(R.string.sosSent), Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    Toast.makeText(getContext(), getResources().getString(R.string.permissionDenied), Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    } else {

                        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                    alertDialog.setNeutralButton(getResources().getString(R.string.justTurnOff), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            turnOffSOS();
                            Toast.makeText(getContext(), getResources().getString(R.string.sosOff), Toast.LENGTH_LONG).show();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        // Flips the stored siren setting and reapplies it. The button is clickable only while SOS
        // is on, as set in updateSirenFlashGPSStatus.
        sirenB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPManager.setSiren(!SPManager.isSirenOn());
                updateSirenFlashGPSStatus();
            }
        });

        torchB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the camera permission the setting is left unchanged and the permission
                // is requested, so the user has to tap again once it is granted.
                if (ConstantUtils.HasPermission(Manifest.permission.CAMERA, getActivity())) {
                    SPManager.setFlashlight(!SPManager.isFlashLightOn());
                    updateSirenFlashGPSStatus();
                } else {
                    ConstantUtils.RequestPermission(Manifest.permission.CAMERA, HomeFragment.this);
                }
            }
        });

        // Works the same way as the SOS hold but is not gated by onSOS. Without CALL_PHONE, no
        // polling starts on press, and the release branch still resets the ring and flags.
        fireTruckB.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == ACTION_DOWN) {
                    if (ConstantUtils.HasPermission(Manifest.permission.CALL_PHONE, getActivity())) {
                        fProgress.setShouldDrawDot(true);
                        isLongPress = true;
                        startTime = System.currentTimeMillis();
                        clickHandler.postDelayed(fClickRunnable, 0);
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.permissionDenied), Toast.LENGTH_LONG).show();
                        ConstantUtils.RequestPermission(Manifest.permission.CALL_PHONE, HomeFragment.this);

                    }
                } else if (event.getAction() == ACTION_UP) {
                    fProgress.setShouldDrawDot(false);
                    isLongPress = false;
                    clickHandler.removeCallbacks(fClickRunnable);
                    fProgress.setProgress(0, SPManager.getHoldDur() * 1000);
                    startTime = 0;
                }
                return false;
            }

        });


        // Same hold-to-call flow as the fire truck button, driving pProgress and pClickRunnable.
        policeB.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == ACTION_DOWN) {
                    if (ConstantUtils.HasPermission(Manifest.permission.CALL_PHONE, getActivity())) {
                        pProgress.setShouldDrawDot(true);
                        isLongPress = true;
                        startTime = System.currentTimeMillis();
                        clickHandler.postDelayed(pClickRunnable, 0);
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.permissionDenied), Toast.LENGTH_LONG).show();
                        ConstantUtils.RequestPermission(Manifest.permission.CALL_PHONE, HomeFragment.this);
                    }
                } else if (event.getAction() == ACTION_UP) {
                    pProgress.setShouldDrawDot(false);
                    isLongPress = false;
                    clickHandler.removeCallbacks(pClickRunnable);
                    pProgress.setProgress(0, SPManager.getHoldDur() * 1000);
                    startTime = 0;
                }
                return false;
            }
        });

        // Same hold-to-call flow as the fire truck button, driving aProgress and aClickRunnable.
        ambulanceB.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == ACTION_DOWN) {
                    if (ConstantUtils.HasPermission(Manifest.permission.CALL_PHONE, getActivity())) {
                        aProgress.setShouldDrawDot(true);
                        isLongPress = true;
                        startTime = System.currentTimeMillis();
                        clickHandler.postDelayed(aClickRunnable, 0);
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.permissionDenied), Toast.LENGTH_LONG).show();
                        ConstantUtils.RequestPermission(Manifest.permission.CALL_PHONE, HomeFragment.this);
                    }
                } else if (event.getAction() == ACTION_UP) {
                    aProgress.setShouldDrawDot(false);
                    isLongPress = false;
                    clickHandler.removeCallbacks(aClickRunnable);
                    aProgress.setProgress(0, SPManager.getHoldDur() * 1000);
                    startTime = 0;
                }
                return false;
            }

        });

        gpsB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing to gpsOn while location sharing is disabled. Otherwise it requests
                // the location permission if it is missing, or flips gpsOn, and the status update
                // that follows starts or stops the refresh loop.
                if (SPManager.sendLocWhenSOSOn()) {
                    if (!ConstantUtils.HasPermission(Manifest.permission.ACCESS_FINE_LOCATION, getActivity())) {
                        ConstantUtils.RequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, getActivity());
                    } else {
                        gpsOn = !gpsOn;
                    }
                }
                updateSirenFlashGPSStatus();
            }
        });
        // Sets the starting look and clickability of the siren, torch and GPS buttons from onSOS
        // and the stored settings.
        updateSirenFlashGPSStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the location loop and any hold in progress. The Morse torch loop and the siren are
        // left running.
        timerHandler.removeCallbacks(updateLocationRunnable);
        clickHandler.removeCallbacks(sosClickRunnable);
        clickHandler.removeCallbacks(fClickRunnable);
        clickHandler.removeCallbacks(pClickRunnable);
        clickHandler.removeCallbacks(aClickRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateSirenFlashGPSStatus();

        // Removing the runnable before posting it keeps a second copy of the 10-second loop from
        // running alongside the first.
        timerHandler.removeCallbacks(updateLocationRunnable);
        if (gpsOn) {
            timerHandler.postDelayed(updateLocationRunnable, 0);
        }

        //Check if sos should be on
        if (SPManager.sosOnResume()) {
            // sosOnResume is a one-shot flag, cleared before SOS is activated. In the else branch,
            // onSOS is assigned from the stored state inside the condition, so a stored SOS is
            // re-entered; because isSOSOn is already true there, activateSOS skips the vibration
            // and the messages.
            SPManager.setSOSOnResume(false);
            activateSOS();
        } else if (onSOS = SPManager.isSOSOn()) {
            activateSOS();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Shows one toast per entry in grantResults, granted or denied; an empty array shows
        // nothing.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), getResources().getString(R.string.permissionGranted), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.permissionDenied), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Each run lights the torch when morseCodeCounter is even and darkens it when odd, then waits
     * for the entry at that index. For example, index 0 turns it on for 60 ms and index 1 turns it
     * off for 180 ms. After the run at index 16, the counter reads 17: that run turns the torch
     * off, resets the counter and waits 1000 ms before index 0 starts the next round.
     */
    private Runnable flashLightTimerRunnable = new Runnable() {
        public void run() {
            flashLightOn = true;
            if (morseCodeCounter % 2 == 0) {
                turnFlashlightOn();
            } else {
                turnFlashlightOff();
            }

            // The loop reposts itself only while SOS and the torch setting are both on; otherwise
            // it stops after this step, and updateSirenFlashGPSStatus darkens the torch.
            if (onSOS && SPManager.isFlashLightOn()) {
                if (morseCodeCounter < sosMorseCode.length) {
                    timerHandler.postDelayed(this, sosMorseCode[morseCodeCounter++] * oneTimeUnit);
                } else {
                    morseCodeCounter = 0;
                    timerHandler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Refreshes the shown location every 10 seconds, regardless of onSOS, until removed by onPause
     * or updateSirenFlashGPSStatus. Only the first part of the location pair is shown.
     */
    private Runnable updateLocationRunnable = new Runnable() {
        public void run() {
            updateLocationView(ConstantUtils.getLocationDetail(getActivity()).first);
            timerHandler.postDelayed(this, 10000);
        }
    };

    /**
     * The ring's progress is the milliseconds elapsed since the press. Polling continues every 10
     * ms until progress reaches the maximum, for example 3000 for a 3-second hold. The startTime
     * check keeps a poll that runs after the release reset from firing. On firing, startTime is
     * cleared and nothing is reposted, so SOS activates once per hold.
     */
    private Runnable sosClickRunnable = new Runnable() {
        @Override
        public void run() {
            if (isLongPress) {
                double currentTime = System.currentTimeMillis();
                sosProgress.setCurrentProgress(currentTime - startTime);
                if (sosProgress.getProgress() >= sosProgress.getMaxProgress() && startTime != 0) {
                    activateSOS();
                    startTime = 0;
                } else {
                    clickHandler.postDelayed(this, 10);
                }
            }
        }
    };

    /**
     * Used by a completed hold and by onResume. The stored SOS flag, not onSOS, decides whether
     * this is a fresh activation.
     */
    void activateSOS() {
        // While SOS is already on, a click would open the turn-off dialog, so none is made then.
        if (!onSOS)
            sosB.performClick();
        sosB.stopSirenAnimation();
        sosB.startSirenAnimation();

        // Vibration and the SOS messages happen only when the stored flag is still off, so
        // restoring SOS from storage does not message the contacts again.
        if (!SPManager.isSOSOn()) {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(100);
            if (ConstantUtils.HasPermission(Manifest.permission.SEND_SMS, getActivity())) {
                if (CarerDAO.countContact() > 0 && SPManager.sendMsgWhenSOSOn()) {
                    sendSOSMsg();
                    Toast.makeText(getContext(), getResources().getString(R.string.sosSent), Toast.LENGTH_LONG).show();

                }
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.permissionDenied), Toast.LENGTH_LONG).show();
            }

        }
        onSOS = true;
        // Turning SOS on also starts the location loop when location sharing is enabled. The state
        // is saved before updateSirenFlashGPSStatus starts the siren and torch.
        if (SPManager.sendLocWhenSOSOn()) {
            gpsOn = true;
        }
        SPManager.setIsSOSOn(onSOS);
        updateSirenFlashGPSStatus();
    }

    /**
     * Empties the ring, stops the siren animation, saves SOS as off, and lets
     * updateSirenFlashGPSStatus stop the siren and torch. gpsOn is left as it was, so the location
     * loop keeps running.
     */
    void turnOffSOS() {
        sosProgress.setShouldDrawDot(false);
        sosProgress.setProgress(0, SPManager.getHoldDur() * 1000);
        sosB.stopSirenAnimation();
        onSOS = false;
        SPManager.setIsSOSOn(onSOS);
        updateSirenFlashGPSStatus();

        // The counter is raised on every turn-off. A value of exactly 5 shows the review request
        // if no review is recorded, and a value of 0 after the increase shows the donation request
        // instead.
        SPManager.increasePromptCounter();

        if (SPManager.getPromptCounter() == 5 && !SPManager.alreadyReview()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.thankYouTitle))
                    .setMessage(getResources().getString(R.string.askReview))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.review),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SPManager.setReview(true);
                                    final String appPackageName = getActivity().getPackageName();
                                    // Tries the store app link first; if no activity handles it,
                                    // ActivityNotFoundException falls back to the web page for the
                                    // same package.
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                                    }
                                }
                            })
                    .setNegativeButton(getActivity().getResources().getString(R.string.nextTime), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (SPManager.getPromptCounter() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.thankYouTitle))
                    .setMessage(getResources().getString(R.string.usefulDonate))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.sure),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Starts the purchase flow; the result arrives in
                                    // onProductPurchased or onBillingError in
                                    // setupBillingFunctions.
                                    bp.purchase(getActivity(), ConstantUtils.BUYCOFFEEKEY);
                                }
                            })
                    .setNegativeButton(getActivity().getResources().getString(R.string.nextTime), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Same polling as sosClickRunnable. When the ring fills, it vibrates, places a direct call to
     * the stored fire truck number, and empties the ring while the finger may still be down. The
     * cleared startTime and the absence of a repost mean one call per hold.
     */
    private Runnable fClickRunnable = new Runnable() {
        @Override
        public void run() {
            if (isLongPress) {
                double currentTime = System.currentTimeMillis();
                fProgress.setCurrentProgress(currentTime - startTime);
                if (fProgress.getProgress() >= fProgress.getMaxProgress() && startTime != 0) {
                    Vibrator vibrator = (Vibrator) getActivity().getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(100);
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + SPManager.getFireTruckNo()));
                    startActivity(intent);
                    fProgress.setProgress(0, SPManager.getHoldDur() * 1000);
                    startTime = 0;
                } else {
                    clickHandler.postDelayed(this, 10);
                }
            }
        }
    };

    /**
     * Same as fClickRunnable, but it calls the stored police number and drives pProgress.
     */
    private Runnable pClickRunnable = new Runnable() {
        @Override
        public void run() {
            if (isLongPress) {
                double currentTime = System.currentTimeMillis();
                pProgress.setCurrentProgress(currentTime - startTime);
                if (pProgress.getProgress() >= pProgress.getMaxProgress() && startTime != 0) {
                    Vibrator vibrator = (Vibrator) getActivity().getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(100);
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + SPManager.getPoliceNo()));
                    startActivity(intent);
                    pProgress.setProgress(0, SPManager.getHoldDur() * 1000);
                    startTime = 0;
                } else {
                    clickHandler.postDelayed(this, 10);
                }
            }
        }
    };

    /**
     * Same as fClickRunnable, but it calls the stored ambulance number and drives aProgress.
     */
    private Runnable aClickRunnable = new Runnable() {
        @Override
        public void run() {
            if (isLongPress) {
                double currentTime = System.currentTimeMillis();
                aProgress.setCurrentProgress(currentTime - startTime);
                if (aProgress.getProgress() >= aProgress.getMaxProgress() && startTime != 0) {
                    Vibrator vibrator = (Vibrator) getActivity().getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(100);
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + SPManager.getAmbulanceNo()));
                    startActivity(intent);
                    aProgress.setProgress(0, SPManager.getHoldDur() * 1000);
                    startTime = 0;
                } else {
                    clickHandler.postDelayed(this, 10);
                }
            }
        }
    };

    /**
     * A new processor is created each time the view is created, and initialize is called before it
     * is used. A toast warns when the in-app billing service is unavailable.
     */
    void setupBillingFunctions() {
        bp = new BillingProcessor(getActivity(), "YOUR_PLAY_LICENSE_KEY", "YOUR_MERCHANT_ID", new BillingProcessor.IBillingHandler() {
            @Override
            public void onBillingInitialized() {
            }

            @Override
            public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
                // The product is consumed right after purchase, so the same donation can be bought
                // again.
                if (bp.isPurchased(ConstantUtils.BUYCOFFEEKEY)) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.coffeeThanks), Toast.LENGTH_LONG).show();
                    bp.consumePurchase(ConstantUtils.BUYCOFFEEKEY);
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {
            }

            @Override
            public void onBillingError(int errorCode, @Nullable Throwable error) {
                // Shows only the numeric code; the Throwable is not shown.
                Toast.makeText(getActivity(), "Billing Error: " + Integer.toString(errorCode), Toast.LENGTH_LONG).show();
            }
        });
        bp.initialize();

        if (!BillingProcessor.isIabServiceAvailable(getActivity())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.inAppUnavailable), Toast.LENGTH_LONG).show();
        }
    }

    void sendSOSMsg() {
        // An empty stored message is replaced by the default SOS text.
        String msg = SPManager.getSOSMsg();
        if (msg.equals("")) {
            msg = getResources().getString(R.string.defaultSOSMsg);
        }

        List<Contact> contactList = CarerDAO.contactList();
        for (Contact contact : contactList) {
            // Stored phones have the form "code-number", and the first dash is dropped after a
            // leading "+". For example, "1-5550100" becomes "+15550100" and "1-555-0100" becomes
            // "+1555-0100". A phone with no dash throws at index 1.
            ConstantUtils.sendSMS("+" + contact.getPhone().split("-")[0] + contact.getPhone().split("-", 2)[1], msg, getActivity());
        }
        // Also schedules the delayed location messages when both settings allow them.
        sendLocationMsg();
    }

    /**
     * Requires both location sharing and messaging to be enabled. The runnable texts each contact
     * twice, first with the first part of the location pair and then with the second, and sends
     * nothing when the first part is empty. It is posted for 5 s and again for 30 s, so contacts
     * get two location updates. Nothing is scheduled if GPS is off at call time; the GPS dialog
     * appears instead.
     */
    void sendLocationMsg() {
        if (SPManager.sendLocWhenSOSOn() && SPManager.sendMsgWhenSOSOn()) {
            Runnable sendLocationRunnable = new Runnable() {
                public void run() {
                    Pair<String, String> pair = ConstantUtils.getLocationDetail(getActivity());
                    // Updates the screen before sending. An empty location shows the not-found
                    // text there.
                    updateLocationView(pair.first);

                    if (!pair.first.equals("")) {
                        List<Contact> contactList = CarerDAO.contactList();
                        String phone;
                        for (Contact contact : contactList) {
                            // Same "code-number" to "+codenumber" conversion as in sendSOSMsg.
                            phone = "+" + contact.getPhone().split("-")[0] + contact.getPhone().split("-", 2)[1];
                            ConstantUtils.sendSMS(phone, pair.first, getActivity());
                            ConstantUtils.sendSMS(phone, pair.second, getActivity());
                        }
                    }
                }
            };
            if (gpsStatusCheckAndPopUpDialog()) {
                timerHandler.postDelayed(sendLocationRunnable, 5000);
                timerHandler.postDelayed(sendLocationRunnable, 30000);
            }

        }
    }

    /**
     * Same as sendSOSMsg but with the stored safe message or its default, and with no location
     * messages afterwards.
     */
    void sendSafeMsg() {
        String msg = SPManager.getSafeMsg();
        if (msg.equals("")) {
            msg = getResources().getString(R.string.defaultSafeMsg);
        }

        List<Contact> contactList = CarerDAO.contactList();
        for (Contact contact : contactList) {
            ConstantUtils.sendSMS("+" + contact.getPhone().split("-")[0] + contact.getPhone().split("-", 2)[1], msg, getActivity());
        }
    }

    /**
     * A non-empty addr is treated as lines: the first goes to locationTimeTV and the second to
     * addressTV, so an addr with only one line throws at index 1. While GPS is off, the dialog is
     * shown and the views are left unchanged. With location sharing disabled, the not-found text
     * is shown.
     */
    void updateLocationView(String addr) {
        if (SPManager.sendLocWhenSOSOn()) {
            if (gpsStatusCheckAndPopUpDialog()) {
                if (addr.equals("")) {
                    addressTV.setText(getString(R.string.notFound));
                } else {
                    locationTimeTV.setText(addr.split("\n")[0]);
                    System.out.println(addr.split("\n")[1]);
                    try {
                        // Encodes with the platform default charset and decodes as UTF-8. On
                        // Android the default is UTF-8, so the text comes back unchanged.
                        addressTV.setText(new String(addr.split("\n")[1].getBytes(), "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            addressTV.setText(getString(R.string.notFound));
        }
    }

    /**
     * Returns true only when the fragment is attached and the GPS provider is enabled. A call made
     * while GPS is off shows the dialog, including calls from the 10-second location refresh,
     * unless it is already showing.
     */
    public boolean gpsStatusCheckAndPopUpDialog() {
        if (getActivity() != null) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (gpsDialog != null && gpsDialog.isShowing()) {
                    return false;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.gpsOn))
                        .setMessage(getResources().getString(R.string.gpsOnMsg))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The method still returns false for this call, so the
                                        // caller's action is skipped; a later call sees GPS once
                                        // it is on.
                                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.locationUpdate), Toast.LENGTH_LONG).show();
                                    }
                                })
                        .setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // Kept so the isShowing check above can stop a second dialog from being stacked.
                gpsDialog = builder.create();
                gpsDialog.show();

                return false;
            } else {
                return true;
            }
        } else
            return false;
    }

    /**
     * Brings the siren, torch and GPS buttons and their effects in line with onSOS and the stored
     * settings. It is called after every change to any of them, and it can be called repeatedly.
     */
    void updateSirenFlashGPSStatus() {
        if (onSOS) {
            sirenB.setActivated(true);
            sirenB.setClickable(true);
            if (SPManager.isSirenOn()) {
                // playAudio stops the previous player first, so each call here with the siren on
                // restarts the siren from the beginning.
                playAudio(R.raw.sirensound, true);
                try {
                    // Requests volume index 100 on the music stream and shows the volume panel.
                    // Any exception is printed and ignored.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 100, AudioManager.FLAG_SHOW_UI);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Alpha 255 marks a feature as on, 80 marks it as available but off, and 0 hides
                // the button while SOS is off.
                sirenB.setImageAlpha(255);
            } else {
                stopAudio();
                sirenB.setImageAlpha(80);
            }

            torchB.setActivated(true);
            torchB.setClickable(true);
            if (SPManager.isFlashLightOn()) {
                torchB.setImageAlpha(255);
                // The flashLightOn check keeps repeated calls from restarting the Morse loop. A
                // start darkens the torch, resets the counter, drops any pending run and posts
                // index 0 at once.
                if (!flashLightOn) {
                    turnFlashlightOff();
                    morseCodeCounter = 0;
                    timerHandler.removeCallbacks(flashLightTimerRunnable);
                    timerHandler.postDelayed(flashLightTimerRunnable, 0);
                }
            } else {
                // Clearing the flag lets the next enable start the Morse loop from the beginning.
                flashLightOn = false;
                timerHandler.removeCallbacks(flashLightTimerRunnable);
                turnFlashlightOff();
                torchB.setImageAlpha(80);
            }

        } else { //not onSOS

            stopAudio();
            sirenB.setImageAlpha(0);
            sirenB.setActivated(false);
            sirenB.setClickable(false);

            flashLightOn = false;
            timerHandler.removeCallbacks(flashLightTimerRunnable);
            turnFlashlightOff();
            torchB.setImageAlpha(0);
            torchB.setActivated(false);
            torchB.setClickable(false);
        }
        // The GPS button depends only on the location sharing setting, not on onSOS. While gpsOn
        // is set, each call restarts the loop, which triggers an immediate refresh.
        if (SPManager.sendLocWhenSOSOn()) {
            gpsB.setActivated(true);
            gpsB.setClickable(true);
            timerHandler.removeCallbacks(updateLocationRunnable);
            if (gpsOn) {
                gpsB.setImageAlpha(255);
                timerHandler.postDelayed(updateLocationRunnable, 0);
            } else
                gpsB.setImageAlpha(80);
        } else {
            gpsB.setActivated(false);
            gpsB.setClickable(false);
            gpsB.setImageAlpha(0);
        }
    }

    /**
     * Does nothing without the camera permission. On API 23 and above, it sets torch mode on the
     * first listed camera id, and any exception, including an empty id list, is printed. On older
     * versions it opens the camera, sets torch mode and keeps mCamera open. A failure there turns
     * the stored torch setting off, shows a toast and reapplies the status, which stops the Morse
     * loop.
     */
    void turnFlashlightOn() {
        if (ConstantUtils.HasPermission(Manifest.permission.CAMERA, getActivity())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    camManager = (CameraManager) getContext().getSystemService(CAMERA_SERVICE);
                    if (camManager != null) {
                        String cameraId = camManager.getCameraIdList()[0];
                        camManager.setTorchMode(cameraId, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mCamera = Camera.open();
                    parameters = mCamera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(parameters);
                    mCamera.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                    SPManager.setFlashlight(false);
                    Toast.makeText(getContext(), getResources().getString(R.string.noTorch), Toast.LENGTH_LONG).show();
                    updateSirenFlashGPSStatus();
                }
            }
        }
    }

    /**
     * Releases the camera and sets mCamera to null on the older path, so the next turnFlashlightOn
     * opens a fresh one. A failure there turns the stored torch setting off without reapplying the
     * status.
     */
    void turnFlashlightOff() {
        if (ConstantUtils.HasPermission(Manifest.permission.CAMERA, getActivity())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    camManager = (CameraManager) getContext().getSystemService(CAMERA_SERVICE);
                    if (camManager != null) {
                        String cameraId = camManager.getCameraIdList()[0];
                        camManager.setTorchMode(cameraId, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Reuse the camera still held from turnFlashlightOn
                    if (mCamera == null) {
                        mCamera = Camera.open();
                    }
                    parameters = mCamera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(parameters);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    SPManager.setFlashlight(false);
                }
            }
        }
    }

    /**
     * Releases any previous player before creating a new one, then starts playback and sets
     * looping as asked.
     */
    void playAudio(int resID, boolean loop) {
        stopAudio();
        mediaPlayer = MediaPlayer.create(getContext(), R.raw.sirensound);
        mediaPlayer.start();
        mediaPlayer.setLooping(loop);
    }

    /**
     * Does nothing when no player exists. The field is set to null after release, so calling this
     * twice is harmless.
     */
    void stopAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Shows a welcome bubble. Closing it shows a second bubble, and closing that one navigates
     * MainActivity's navController to the contacts destination. Each bubble gets its own random
     * background color.
     */
    private void showTutorial() {
        BubbleShowCaseBuilder bubbleShowCaseBuilder = new BubbleShowCaseBuilder(getActivity())
                .title(getString(R.string.app_name))
                .description(getString(R.string.welcome))
                .backgroundColor(ConstantUtils.getRandomMinimalColor(255))
                .textColor(Color.WHITE)
                .titleTextSize(26)
                .descriptionTextSize(18)
                .listener(new BubbleShowCaseListener() {
                    @Override
                    public void onTargetClick(BubbleShowCase bubbleShowCaseObject) {

                    }

                    @Override
                    public void onCloseActionImageClick(BubbleShowCase bubbleShowCaseObject) {
                        bubbleShowCaseObject.dismiss();

                        new BubbleShowCaseBuilder(getActivity())
                                .title(getString(R.string.tutTitle1))
                                .description(getString(R.string.tut1))
                                .arrowPosition(BubbleShowCase.ArrowPosition.TOP)
                                .backgroundColor(ConstantUtils.getRandomMinimalColor(255))
                                .textColor(Color.WHITE)
                                .titleTextSize(26)
                                .descriptionTextSize(18)
                                .listener(new BubbleShowCaseListener() {
                                    @Override
                                    public void onTargetClick(BubbleShowCase bubbleShowCaseObject) {

                                    }

                                    @Override
                                    public void onCloseActionImageClick(BubbleShowCase bubbleShowCaseObject) {
                                        bubbleShowCaseObject.dismiss();
                                        ((MainActivity) getActivity()).navController.navigate(R.id.navigation_contacts);
                                    }

                                    @Override
                                    public void onBubbleClick(BubbleShowCase bubbleShowCaseObject) {

                                    }

                                    @Override
                                    public void onBackgroundDimClick(BubbleShowCase bubbleShowCaseObject) {
                                    }
                                }).show();
                    }

                    @Override
                    public void onBubbleClick(BubbleShowCase bubbleShowCaseObject) {
                    }

                    @Override
                    public void onBackgroundDimClick(BubbleShowCase bubbleShowCaseObject) {
                    }
                });
        bubbleShowCaseBuilder.show();
    }

}

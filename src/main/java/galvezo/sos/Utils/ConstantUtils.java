/*
 * Static helpers shared by the app's screens: runtime permission requests and checks, random dark
 * colors, sending one SMS, formatting timestamps and building a location message.
 * getLocationDetail ties several of them together. It asks MyLocation for coordinates,
 * reverse-geocodes them into one address line, stamps the text with MilliSecToDate, and pairs it
 * with a map link built from GOOGLEMAPURLPREFIX. sendSMS keeps its two status receivers in static
 * fields, so each call replaces the ones from the call before. SPManager reads the prompt-counter
 * limit defined here.
 */
package galvezo.sos.Utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.Pair;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import galvezo.sos.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ConstantUtils {

    public static final String CONTACTNAME_KEY = "name_key";
    public static final String CONTACTNO_KEY = "no_key";
    public static final String CONTACTID_KEY = "contact_key";
    public static final String CONTACTCOLOR_KEY = "color_key";

    /**
     * Not read anywhere; HomeFragment asks for a review when the prompt counter is 5.
     */
    public static final int ASKREVIEWNO = 4;
    /**
     * SPManager.increasePromptCounter sets the counter back to 0 as soon as it reaches this value,
     * so the stored count cycles through 0 to 6.
     */
    public static final int COUNTERRESETNO = 7;

    /**
     * Hold the receivers registered by the latest sendSMS call, so that the same objects can be
     * passed to unregisterReceiver.
     */
    private static BroadcastReceiver sentReceiver;
    private static BroadcastReceiver deliveredReceiver;

    public static final String MERCHANT_ID = "YOUR_MERCHANT_ID";//your original merchant in google console
    public static String BUYCOFFEEKEY = "galvezo.sos.buycoffee";

    /**
     * getLocationDetail appends "latitude,longitude"; for example, 10.5 and -20.25 give this
     * prefix followed by 10.5,-20.25.
     */
    public static final String GOOGLEMAPURLPREFIX = "http://maps.google.com/?q=";

    //    Request Permission
    public static void RequestPermission(String permission, Activity activity) {
        // The request code is always 1, so the activity's onRequestPermissionsResult receives 1
        // whichever permission was asked for.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
    }

    public static void RequestPermission(String permission, Fragment fragment) {
        // The result goes to the fragment's own onRequestPermissionsResult, again with request
        // code 1.
        fragment.requestPermissions(new String[]{permission}, 1);
    }

    //    Check if app has permission
    public static boolean HasPermission(String permission, Activity activity) {
        // A missing activity counts as not granted.
        if (activity == null)
            return false;
        // Below API 23 permissions are granted at install time, so this branch returns true for
        // every permission without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        } else
            return true;
    }

    /**
     * Draws random RGB values until their perceived brightness, using luma weights 0.299, 0.587
     * and 0.114, is at most 180; alpha is passed through unchanged. For example, 200,200,200
     * scores 200 and is drawn again, while 255,0,0 scores about 76 and is kept.
     */
    public static int getRandomMinimalColor(int alpha) {
        Random rand = new Random();
        int r = rand.nextInt(256);
        int g = rand.nextInt(256);
        int b = rand.nextInt(256);
        double bright = r * 0.299 + g * 0.587 + b * 0.114;
        while (bright > 180) {//brightness check
            r = rand.nextInt(256);
            g = rand.nextInt(256);
            b = rand.nextInt(256);
            bright = r * 0.299 + g * 0.587 + b * 0.114;
        }

        return Color.argb(alpha, r, g, b);
    }

    /**
     * Sends one text through the default SmsManager and attaches broadcasts with the actions
     * SMS_SENT and SMS_DELIVERED, which the receivers below listen for. The receivers log the
     * result code; a cancelled delivery also shows a toast.
     */
    public static void sendSMS(String phoneNumber, String message, final Activity activity) {
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // The same action and request code 0 make repeated calls get back one matching
        // PendingIntent rather than a new one each time.
        PendingIntent sentPI = PendingIntent.getBroadcast(activity, 0,
                new Intent(SENT), 0);//send broadcast when sms is sent

        PendingIntent deliveredPI = PendingIntent.getBroadcast(activity, 0,
                new Intent(DELIVERED), 0);//send broadcast when sms is delivered

        //---when the SMS has been sent---
        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Result codes that are not listed here are ignored.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        System.out.println("SMS sent");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        System.out.println("Generic failure");
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        System.out.println("No service");
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        System.out.println("Null PDU");
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        System.out.println("Radio Off");
                        break;
                }
            }
        };
        activity.registerReceiver(sentReceiver, new IntentFilter(SENT));

        //---when the SMS has been delivered---
        deliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        System.out.println("SMS delivered");
                        break;
                    case Activity.RESULT_CANCELED:
                        System.out.println("SMS not delivered");
                        Toast.makeText(activity, activity.getResources().getString(R.string.sosSent), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        activity.registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED));

        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);

        // Any exception from unregistering is swallowed, so a receiver that is no longer
        // registered does not end the call with an error.
        try {
            activity.unregisterReceiver(sentReceiver);
        } catch (Exception e) {
        }
        try {
            activity.unregisterReceiver(deliveredReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Formats an epoch-millisecond time as day, short month name and year, then a 12-hour clock
     * with seconds and an AM/PM marker, in the default locale and time zone.
     */
    public static String MilliSecToDate(long milliSeconds) {
        // Create a DateFormatter
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy - hh:mm:ss a");
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Returns the message text and the map link as a pair. The pair stays empty when activity is
     * null, when geocoding throws IOException, or when no address is found and both coordinates
     * are exactly 0.
     */
    public static Pair<String, String> getLocationDetail(Activity activity) {
        Pair<String, String> locAddressPair = new Pair<>("", "");
        if (activity != null) {
            MyLocation myLocation = new MyLocation(activity);
            myLocation.findLocation();

            // The Geocoder uses the activity's configuration locale, so the address line comes
            // back in that locale's language.
            Geocoder geocoder = new Geocoder(activity, activity.getResources().getConfiguration().locale);
            try {
                // Only one match is requested, and only its first address line is used.
                List<Address> addressList = geocoder.getFromLocation(
                        myLocation.getLatitude(), myLocation.getLongitude(), 1);
                if (!addressList.isEmpty()) {
                    String address = new String(addressList.get(0).getAddressLine(0).getBytes(), "utf-8");
                    locAddressPair = new Pair<>(
                            activity.getString(R.string.myLocation)
                                    + " " + MilliSecToDate(new Date().getTime())
                                    + "\n" + new String(address.getBytes(), "utf-8"),
                            GOOGLEMAPURLPREFIX + myLocation.getLatitude() + "," + myLocation.getLongitude()
                    );
                } else {
                    // When coordinates are known but no address was found, the text ends with a
                    // newline and a space in place of the address, and the link is still built.
                    if (myLocation.getLatitude() == 0 && myLocation.getLongitude() == 0)
                        locAddressPair = new Pair<>("", "");
                    else
                        locAddressPair = new Pair<>(
                                activity.getString(R.string.myLocation)
                                        + " " + MilliSecToDate(new Date().getTime())
                                        + "\n ",
                                GOOGLEMAPURLPREFIX + myLocation.getLatitude() + "," + myLocation.getLongitude()
                        );
                }
            } catch (IOException e) {
                // The pair keeps its empty initial value.
                e.printStackTrace();
            }
        }
        return locAddressPair;
    }


    public static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
}

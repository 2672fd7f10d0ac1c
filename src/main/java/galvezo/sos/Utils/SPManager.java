/*
 * Static wrapper around one private SharedPreferences file that holds the app's SOS settings,
 * emergency numbers and review-prompt state. setupSharedPreferencesManager must run first, as
 * BaseActivity.onCreate does; until then the static fields are null and every accessor throws.
 * Each getter reads one key with a fixed default. Each setter writes through the single shared
 * Editor and applies at once, so the next read in the same process sees the new value while the
 * disk write happens in the background.
 */
package galvezo.sos.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPManager {
    /**
     * Both are assigned only in setupSharedPreferencesManager, and every setter reuses that one
     * editor instead of creating a new one for each write.
     */
    private static SharedPreferences PREFERENCES;
    private static SharedPreferences.Editor EDITOR;

    //    Shared preference file
    private static final String SOS_SP = "sosSP";

    //    Shared preference key
    private static final String ISFIRST_KEY = "isfirst_key";
    private static final String ONSOS_KEY = "on_SOS";
    private static final String SOSONRESUME_KEY = "sosOnResume_key";
    private static final String QUICKSTART_KEY = "quickStart_key";
    private static final String SHOULDSENDMSG_KEY = "send_sos";
    private static final String SHOULDSENDLOC_KEY = "send_loc";

    private static final String SOSMSG_KEY = "sosmsg_key";
    private static final String SAFEMSG_KEY = "safemsg_key";
    private static final String FLASHLIGHT_KEY = "flashlight_key";

    private static final String SIREN_KEY = "siren_key";
    private static final String HOLDDURATION_KEY = "holddur_key";

    private static final String POLICE_KEY = "policeNo_key";
    private static final String FIRETRUCK_KEY = "firetruckNo_key";
    private static final String AMBULANCE_KEY = "ambulanceNo_key";

    private static final String PROMPTCOUNTER_KEY = "promptcounter_key";
    private static final String REVIEW_KEY = "review_key";

    //    Setup preferences and editor
    public static void setupSharedPreferencesManager(Context context) {
        PREFERENCES = context.getSharedPreferences(
                SOS_SP, Context.MODE_PRIVATE);
        EDITOR = PREFERENCES.edit();
    }

    //    Setter and getter
    public static boolean isFirst() {
        // Defaults to true, so a fresh install reads as a first run until setIsFirst(false) is
        // stored.
        return PREFERENCES.getBoolean(ISFIRST_KEY, true);
    }

    public static void setIsFirst(boolean flag) {
        EDITOR.putBoolean(ISFIRST_KEY, flag);
        EDITOR.apply();
    }

    public static boolean isSOSOn() {
        return PREFERENCES.getBoolean(ONSOS_KEY, false);
    }

    public static void setIsSOSOn(boolean flag) {
        EDITOR.putBoolean(ONSOS_KEY, flag);
        EDITOR.apply();
    }

    public static boolean sosOnResume() {
        return PREFERENCES.getBoolean(SOSONRESUME_KEY, false);
    }

    public static void setSOSOnResume(boolean flag) {
        EDITOR.putBoolean(SOSONRESUME_KEY, flag);
        EDITOR.apply();
    }

    public static boolean shouldQuickStart() {
        // Quick start and the siren default to on; the other flags default to off.
        return PREFERENCES.getBoolean(QUICKSTART_KEY, true);
    }

    public static void setShouldQuickStart(boolean flag) {
        EDITOR.putBoolean(QUICKSTART_KEY, flag);
        EDITOR.apply();
    }

    public static boolean sendMsgWhenSOSOn() {
        return PREFERENCES.getBoolean(SHOULDSENDMSG_KEY, false);
    }

    public static void setSendMsgWhenSOS(boolean val) {
        EDITOR.putBoolean(SHOULDSENDMSG_KEY, val);
        EDITOR.apply();
    }

    public static boolean sendLocWhenSOSOn() {
        return PREFERENCES.getBoolean(SHOULDSENDLOC_KEY, false);
    }

    public static void setSendLocWhenSOS(boolean val) {
        EDITOR.putBoolean(SHOULDSENDLOC_KEY, val);
        EDITOR.apply();
    }

    public static String getSOSMsg() {
        // Both messages default to an empty string when they have never been set.
        return PREFERENCES.getString(SOSMSG_KEY, "");
    }

    public static void setSOSMsg(String msg) {
        EDITOR.putString(SOSMSG_KEY, msg);
        EDITOR.apply();
    }

    public static String getSafeMsg() {
        return PREFERENCES.getString(SAFEMSG_KEY, "");

    }

    public static void setSafeMsg(String msg) {
        EDITOR.putString(SAFEMSG_KEY, msg);
        EDITOR.apply();
    }

    public static boolean isFlashLightOn() {
        return PREFERENCES.getBoolean(FLASHLIGHT_KEY, false);
    }

    public static void setFlashlight(boolean val) {
        EDITOR.putBoolean(FLASHLIGHT_KEY, val);
        EDITOR.apply();
    }

    public static boolean isSirenOn() {
        return PREFERENCES.getBoolean(SIREN_KEY, true);
    }

    public static void setSiren(boolean val) {
        EDITOR.putBoolean(SIREN_KEY, val);
        EDITOR.apply();
    }

    public static int getHoldDur() {
        // The hold duration defaults to 3 when it has never been set.
        return PREFERENCES.getInt(HOLDDURATION_KEY, 3);
    }

    public static void setHoldDur(int sec) {
        EDITOR.putInt(HOLDDURATION_KEY, sec);
        EDITOR.apply();
    }

    public static String getPoliceNo(){
        // The police, fire truck and ambulance numbers each default to "000" until a setter stores
        // another value.
        return PREFERENCES.getString(POLICE_KEY,"000");
    }

    public static void setPoliceNo(String no) {
        EDITOR.putString(POLICE_KEY, no);
        EDITOR.apply();
    }

    public static String getFireTruckNo(){
        return PREFERENCES.getString(FIRETRUCK_KEY,"000");
    }

    public static void setFireTruckNo(String no) {
        EDITOR.putString(FIRETRUCK_KEY, no);
        EDITOR.apply();
    }

    public static String getAmbulanceNo(){
        return PREFERENCES.getString(AMBULANCE_KEY,"000");
    }

    public static void setAmbulanceNo(String no) {
        EDITOR.putString(AMBULANCE_KEY, no);
        EDITOR.apply();
    }

    public static int getPromptCounter() {
        return PREFERENCES.getInt(PROMPTCOUNTER_KEY, 0);
    }

    public static void increasePromptCounter() {
        // Increments, then wraps. With the counter at 6 this writes 7, and the re-read sees 7
        // because apply updates memory at once, so 0 is written. The stored value is therefore
        // never left at COUNTERRESETNO.
        EDITOR.putInt(PROMPTCOUNTER_KEY, getPromptCounter() + 1);
        EDITOR.apply();
        if(getPromptCounter() == ConstantUtils.COUNTERRESETNO) {
            EDITOR.putInt(PROMPTCOUNTER_KEY, 0);
            EDITOR.apply();
        }
    }

    public static boolean alreadyReview(){
        // Stays false until setReview(true) is stored.
        return PREFERENCES.getBoolean(REVIEW_KEY,false);
    }

    public static void setReview(boolean val) {
        EDITOR.putBoolean(REVIEW_KEY, val);
        EDITOR.apply();
    }
}

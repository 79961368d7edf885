package com.jalnono.android.app.jin.talk.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * This device's id, phone number and country; the country dial codes; the runtime-permission
 * requests with their callbacks; and the music sleep-timer choices.
 */
public class CountryCodes {

    /** Called once with the user's answer to a permission request. */
    public interface CountryCode {
        void onResult(boolean accepted);
    }

    /** ISO country code to dial code, in ISO order (the order the country spinner shows). */
    public static final Map<String, String> countryCodes = new LinkedHashMap<String, String>();

    static {
        // Each entry is two letters followed by its "+" code, and entries are separated by single
        // spaces. Codes are shared: CA and US are both +1, and KZ and RU are both +7, so a dial
        // code does not identify one country.
        String table = "AD+376 AE+971 AF+93 AL+355 AM+374 AO+244 AR+54 AT+43 AU+61 AZ+994 BA+387 BD+880 "
                + "BE+32 BF+226 BG+359 BH+973 BI+257 BJ+229 BN+673 BO+591 BR+55 BT+975 BW+267 BY+375 "
                + "BZ+501 CA+1 CD+243 CF+236 CG+242 CH+41 CI+225 CL+56 CM+237 CN+86 CO+57 CR+506 CU+53 "
                + "CV+238 CY+357 CZ+420 DE+49 DJ+253 DK+45 DZ+213 EC+593 EE+372 EG+20 ER+291 ES+34 "
                + "ET+251 FI+358 FJ+679 FR+33 GA+241 GB+44 GE+995 GH+233 GM+220 GN+224 GQ+240 GR+30 "
                + "GT+502 GW+245 GY+592 HK+852 HN+504 HR+385 HT+509 HU+36 ID+62 IE+353 IL+972 IN+91 "
                + "IQ+964 IR+98 IS+354 IT+39 JO+962 JP+81 KE+254 KG+996 KH+855 KM+269 KP+850 KR+82 "
                + "KW+965 KZ+7 LA+856 LB+961 LI+423 LK+94 LR+231 LS+266 LT+370 LU+352 LV+371 LY+218 "
                + "MA+212 MC+377 MD+373 ME+382 MG+261 MK+389 ML+223 MM+95 MN+976 MO+853 MR+222 MT+356 "
                + "MU+230 MV+960 MW+265 MX+52 MY+60 MZ+258 NA+264 NE+227 NG+234 NI+505 NL+31 NO+47 "
                + "NP+977 NZ+64 OM+968 PA+507 PE+51 PG+675 PH+63 PK+92 PL+48 PS+970 PT+351 PY+595 "
                + "QA+974 RO+40 RS+381 RU+7 RW+250 SA+966 SB+677 SC+248 SD+249 SE+46 SG+65 SI+386 "
                + "SK+421 SL+232 SM+378 SN+221 SO+252 SR+597 SS+211 SV+503 SY+963 SZ+268 TD+235 TG+228 "
                + "TH+66 TJ+992 TL+670 TM+993 TN+216 TO+676 TR+90 TW+886 TZ+255 UA+380 UG+256 US+1 "
                + "UY+598 UZ+998 VE+58 VN+84 YE+967 ZA+27 ZM+260 ZW+263";
        for (String entry : table.split(" ")) {
            // Assumes two-letter keys. A repeated key would keep its first position but take the
            // later code.
            countryCodes.put(entry.substring(0, 2), entry.substring(2));
        }
    }

    /**
     * Sleep-timer choices of the music player ("MUSIC_TIMER_SET"). Entry 0 means off; every entry
     * starts with a number, 30 meaning minutes and any other number hours.
     */
    public static final List<String> musicTimerOptions = Collections.unmodifiableList(Arrays.asList(
            "0 (off)", "30 min", "1 hour", "2 hours", "3 hours"));

    /**
     * Keyed by group, which is also the request code. A second request for the same group before
     * the answer replaces the first callback, which then never hears back.
     */
    private static final HashMap<Integer, CountryCode> pendingRequests = new HashMap<Integer, CountryCode>();

    /** A random id made on first use and kept in preferences ("DEVICE_ID"). */
    public static synchronized String getDeviceId(Context context) {
        // Synchronized so that two first callers cannot each store a different id.
        String deviceId = AppPrefs.getPref(context, "DEVICE_ID");
        if (deviceId == null) {
            // A new id is made whenever the stored one is gone, for example after app data is
            // cleared.
            deviceId = UUID.randomUUID().toString();
            AppPrefs.putString(context, "DEVICE_ID", deviceId);
        }
        return deviceId;
    }

    /**
     * The SIM's line number; where the phone doesn't tell it, the number typed at registration
     * ("MY_PHONE_NUMBER", in international form), or "".
     */
    public static String getPhoneNumber(Context context) {
        try {
            // Throws SecurityException without phone permission, and is null or empty on many
            // SIMs.
            String number = telephony(context).getLine1Number();
            if (number != null && !number.isEmpty()) {
                return number;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return AppPrefs.getPref(context, "MY_PHONE_NUMBER", "");
    }

    /** The SIM's ISO country ("KR"), or the locale's when there is no SIM. */
    public static String getSimCountryCode(Context context) {
        // The SIM gives lower case such as "kr". It is upper-cased to match the table keys.
        String iso = telephony(context).getSimCountryIso();
        if (iso == null || iso.isEmpty()) {
            // The locale's country may itself be "", and getCountryCode then finds no entry.
            iso = Locale.getDefault().getCountry();
        }
        return iso.toUpperCase(Locale.US);
    }

    /** The dial code of this phone's country ("+82"). */
    public static String getCountryCode(Context context) {
        // Null when the country is not in the table.
        return countryCodes.get(getSimCountryCode(context));
    }

    /** The index of an ISO country code in countryCodes; 0 when it is not there. */
    public static int getPosition(String iso) {
        // The index matches the spinner because LinkedHashMap keeps insertion order.
        int position = new ArrayList<String>(countryCodes.keySet()).indexOf(iso);
        // An unknown country selects the first entry, "AD".
        return position < 0 ? 0 : position;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Permission groups: 1 a video chat (camera and microphone), 2 the phone book, 3 the
     * voice recognizer's microphone, 12 the location.
     */
    private static String[] permissionsOf(int group) {
        if (group == 1) {
            return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        } else if (group == 2) {
            return new String[]{Manifest.permission.READ_CONTACTS};
        } else if (group == 3) {
            return new String[]{Manifest.permission.RECORD_AUDIO};
        } else if (group == 12) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        // An unknown group asks for nothing, so requestPermission returns true at once.
        return new String[0];
    }

    /**
     * True when the group's permissions are already held. Otherwise asks for the missing ones
     * (the context is the asking Activity) and returns false; the callback then hears the answer
     * once, from handlePermissionResult.
     */
    public static boolean requestPermission(Context context, int group, CountryCode callback) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissionsOf(group)) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Only permissions not yet granted are asked for. When none are missing, no callback is
        // stored or called.
        if (missing.isEmpty()) {
            return true;
        }
        synchronized (pendingRequests) {
            // Stored before asking, so even an immediate answer finds its callback.
            pendingRequests.put(group, callback);
        }
        // The group doubles as the request code that handlePermissionResult receives. The context
        // must be an Activity, or the cast fails.
        ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), group);
        return false;
    }

    /** The same request on behalf of a user (tag), e.g. the caller of a video chat. */
    public static boolean requestPermission(Context context, int group, String tag, CountryCode callback) {
        return requestPermission(context, group, callback);
    }

    /** Hands an Activity's permission result to the waiting callback, then forgets it. */
    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        CountryCode callback;
        synchronized (pendingRequests) {
            // Removed here, so each callback fires once and a repeated result for the same code is
            // ignored.
            callback = pendingRequests.remove(requestCode);
        }
        if (callback == null) {
            return;
        }
        // An empty result means the request was cancelled, which counts as refused. One denial
        // among several also refuses.
        boolean accepted = grantResults.length > 0;
        for (int result : grantResults) {
            accepted &= result == PackageManager.PERMISSION_GRANTED;
        }
        callback.onResult(accepted);
    }
}

/*
 * Maps the app's settings between default shared preferences and NotifySettings objects, using the
 * key and default constants declared here, which the activity and the registration service also
 * use. getSetting fills missing values with defaults. On its first call it also creates and stores
 * an app id built from a device-derived UUID plus an MD5 of the current timestamp. saveSettings
 * writes every NotifySettings field back. resetSettings restores the server and sound defaults and
 * removes the stored language.
 */
package com.garteto.notifyduino;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public class SettingsManager
{
    public static final String LANGUAGE_KEY = "language";
    public static final String DOMAIN_KEY = "server_domain_name";
    public static final String PORT_KEY = "server_port";
    public static final String GCM_TOKEN_KEY = "gcm_token";
    public static final String REGISTERED_KEY = "app_registered";
    public static final String APP_ID_KEY = "app_id";
    /**
     * An action name for the local broadcast, not a preference key.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sent_token_to_server";
    public static final String NOTIFICATION_SOUND_KEY = "notification_sound";
    public static final String LAST_REGISTRATION_ERROR = "last_registration_error";

    public static final String DEFAULT_DOMAIN = "www.app-server.example";
    /**
     * Ports are stored as text. getSetting parses them back into an int.
     */
    public static final String DEFAULT_PORT = "80";//Port
    public static final String DEFAULT_LANGUAGE = "ru";
    public static final String DEFAULT_APP_ID = "";
    public static final String DEFAULT_NOTIFICATION_SOUND = "content://settings/system/notification_sound";
    public static final String DEFAULT_GCM_TOKEN = "";
    public static final boolean DEFAULT_REGISTERED = false;

    final static String SETTINGS_FILE_NAME = "NotifySettings";


    static void saveSettings(NotifySettings settings, Context ctx)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(DOMAIN_KEY, settings.getServerDomain());
        editor.putString(LANGUAGE_KEY, settings.getLanguage());
        //App id too
        editor.putString(APP_ID_KEY, settings.getAppId());
        //GCM token too
        editor.putString(GCM_TOKEN_KEY, settings.getGcmToken());
        int serverPort = settings.getServerPort();
        try
        {
            // An int port such as 8080 is stored as "8080", the form getSetting reads back with
            // getString.
            editor.putString(PORT_KEY, String.valueOf(serverPort));
        } catch (Exception e)
        {
            editor.putString(PORT_KEY, DEFAULT_PORT);
        }

        // Overwrites the registration flag, so a NotifySettings loaded before
        // RegistrationIntentService set the flag would store false again.
        editor.putBoolean(REGISTERED_KEY, settings.appIsRegistered());

        editor.apply();
    }

    static void resetSettings(Context ctx)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(DOMAIN_KEY, DEFAULT_DOMAIN);
        // Removing the key, rather than storing a value, makes getSetting report DEFAULT_LANGUAGE
        // and makes RegistrationActivity skip its locale override.
        editor.remove(LANGUAGE_KEY);
        editor.putString(PORT_KEY, DEFAULT_PORT);
        editor.putString(NOTIFICATION_SOUND_KEY, DEFAULT_NOTIFICATION_SOUND);
        // The app id, GCM token and registration flag are kept across a reset.
        editor.apply();
    }

    //вернуть текущие настройки (или значения по умолчанию)
    static NotifySettings getSetting(Context ctx)
    {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        NotifySettings settings = new NotifySettings();
        // The id is created only once. apply() updates the in-memory preferences at once, so the
        // read below already sees the new value.
        if (!sharedPref.contains(APP_ID_KEY))
        {
            //попробуем создать
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(APP_ID_KEY, getUniqueAppID());
            editor.apply();
        }

        String appId = sharedPref.getString(APP_ID_KEY, DEFAULT_APP_ID);
        String gcmToken = sharedPref.getString(GCM_TOKEN_KEY, DEFAULT_GCM_TOKEN);
        String domain_name = sharedPref.getString(DOMAIN_KEY, DEFAULT_DOMAIN);
        String server_port = sharedPref.getString(PORT_KEY, DEFAULT_PORT);
        String language = sharedPref.getString(LANGUAGE_KEY, DEFAULT_LANGUAGE);
        Boolean app_regged = sharedPref.getBoolean(REGISTERED_KEY, DEFAULT_REGISTERED);


        settings.setAppId(appId);
        settings.setGcmToken(gcmToken);
        settings.setServerDomain(domain_name);
        settings.setAppRegistered(app_regged);
        try
        {
            // A stored port that does not parse, such as "abc", falls back to 80.
            int port = Integer.parseInt(server_port);
            settings.setServerPort(port);
        } catch (NumberFormatException e)
        {
            settings.setServerPort(Integer.parseInt(DEFAULT_PORT));
        }
        settings.setLanguage(language);

        return settings;

    }

    private static String getUniqueAppID()
    {
        // The pattern covers two-digit year through seconds plus the RFC 822 zone offset, so ids
        // generated within the same second share this part.
        DateFormat df = new SimpleDateFormat("yyMMddHHmmssZ");
        String date = df.format(Calendar.getInstance().getTime());
        // The result has the form "<uuid>-<32 lowercase hex digits>".
        return getUniquePsuedoID() + "-" + md5(date);
    }

    // Builds an ID from device build info and the serial number,
    // falling back to a fixed serial if it can't be read
    private static String getUniquePsuedoID()
    {
        // Each term is one digit, the length of a build string mod 10; a 12-character MODEL gives
        // "2". Together with the "35" prefix, the string is always nine characters long.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

        String serial;
        String uniqueId;

        try
        {
            // Reads Build.SERIAL through reflection. Any failure, including a null value, switches
            // to the fixed "serial" text.
            serial = Build.class.getField("SERIAL").get(null).toString();
            // The two int hash codes are widened to long, so the sign is extended: a negative hash
            // fills the top 32 bits of its half with ones.
            uniqueId = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e)
        {
            serial = "serial";
            uniqueId = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }

        return uniqueId;
    }

    private static String md5(String s)
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
            // The bytes come from the platform default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
            {
                // Masking turns the signed byte into 0 to 255, so -1 becomes "ff", and %02x pads
                // 10 to "0a". The 16 MD5 bytes therefore give 32 hex characters.
                String str = String.format("%02x", 0xFF & messageDigest[i]);
                hexString.append(str);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return "";
        }
    }
}

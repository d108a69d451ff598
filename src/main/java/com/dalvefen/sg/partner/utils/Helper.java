package com.dalvefen.sg.partner.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dalvefen.sg.common.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class Helper {

    /**
     * The preferences file is named after this class's full name.
     */
    private final static String PREFERENCE_NAME = Helper.class.getName();

    /**
     * LastUsed is stored as key in shared preference. It stores the device info in Json format.
     */
    private static final String LAST_USED = "LastUsed";

    private Helper() {
    }

    public static void setLastUsedDevice(Context ctx, DeviceInfo dev) {
        ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString(LAST_USED, new Gson().toJson(dev)).commit();
    }

    /**
     * Returns null when nothing is stored under LAST_USED; otherwise parses the stored JSON with
     * Gson.
     */
    public static DeviceInfo getLastUsedDevice(Context ctx) {

        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String devInfo = prefs.getString(LAST_USED, null);

        return devInfo != null ? new Gson().fromJson(devInfo, DeviceInfo.class) : null;
    }

    public static void forgetLastUsedDevice(Context ctx) {

        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null value makes the editor remove the key, so getLastUsedDevice returns null
        // afterwards. commit() writes synchronously.
        editor.putString(LAST_USED, null);
        editor.commit();
    }

    /**
     * 输入电话号码获取联系人
     */
    public static String getContactNameFromNumber(Context context, String number) {
        String contactName = null;

        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = cr
                .query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null,
                        null, null);
        // Returns the display name of the first matching row. Returns null when nothing matches or
        // the query gives no cursor.
        if (cursor != null) {
            if (cursor.moveToFirst())
                contactName = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return contactName;


    }


    /**
     * 输入电话号码获取联系人ID
     */
    public static String getContactIdFromNumber(Context context, String number) {
        String contactId = null;

        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = cr
                .query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
                        null, null, null);
        // Returns the contact ID of the first matching row. Returns null when nothing matches or
        // the query gives no cursor.
        if (cursor != null) {
            if (cursor.moveToFirst())
                contactId = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return contactId;
    }

    /**
     * 判断是否有网络连接
     */
    public static boolean isInternetConnected(Context context) {
        boolean connected = false;
        // A null context returns false. Only connected Wi-Fi, WiMAX or mobile networks count;
        // other network types are ignored.
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected() || ni
                        .getType() == ConnectivityManager.TYPE_WIMAX && ni.isConnected() || ni
                        .getType() == ConnectivityManager.TYPE_MOBILE && ni.isConnected()) {
                    connected = true;
                    break;
                }
            }
        }
        return connected;
    }


    /**
     * Reads the stream to its end but does not close it. Any failure, including a read error, is
     * logged and returns an empty string.
     */
    public static String md5(InputStream inputStream) throws IOException {
        String value = "";
        char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
                'd', 'e', 'f'};

        try {
            byte[] buffer = new byte[4096];
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");

            int len;
            while ((len = inputStream.read(buffer)) != -1)
                messagedigest.update(buffer, 0, len);

            byte[] bytes = messagedigest.digest();

            StringBuilder hex = new StringBuilder(2 * bytes.length);
            for (byte b : bytes) {
                // Masking before the shift keeps the sign-extended byte in 0..15. For example,
                // 0xAB gives 'a' then 'b', so a 16-byte digest becomes 32 lowercase hex chars.
                hex.append(HEX_DIGITS[(b & 0xF0) >> 4]).
                        append(HEX_DIGITS[b & 0x0F]);
            }
            value = hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * make string only have max 30 characters
     */

    public static String truncateTo30Chars(String tobeTruncated) {
        // Null and empty strings pass through unchanged. Length counts UTF-16 chars, so a 45-char
        // string becomes its first 30.
        if (!TextUtils.isEmpty(tobeTruncated) && tobeTruncated.length() > 30) {
            return tobeTruncated.substring(0, 30);
        } else {
            return tobeTruncated;
        }
    }

    /**
     * Whole seconds of an RFC 2445 duration, e.g. "P5400S" and "PT1H30M" both give 5400.
     */
    public static long parseDurationSeconds(String duration) {
        long seconds = 0;
        long number = 0;
        for (int i = 0; i < duration.length(); i++) {
            char c = duration.charAt(i);
            if (c >= '0' && c <= '9') {
                number = number * 10 + (c - '0');
                continue;
            }
            if (c == 'W') {
                seconds += TimeUnit.DAYS.toSeconds(number * 7);
            } else if (c == 'D') {
                seconds += TimeUnit.DAYS.toSeconds(number);
            } else if (c == 'H') {
                seconds += TimeUnit.HOURS.toSeconds(number);
            } else if (c == 'M') {
                seconds += TimeUnit.MINUTES.toSeconds(number);
            } else if (c == 'S') {
                seconds += number;
            }
            number = 0;
        }
        return seconds;
    }
}

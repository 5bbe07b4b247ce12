/*
 * Reads and writes values held by an external content provider: API settings, the last parameter,
 * the last key-event time, offline config, a power-channel parameter and login status. URIs that
 * hold many entries go through queryMap, which turns each cursor row into a key/value pair from
 * its first two columns. URIs that hold one value are read from column 0 of the first row. Writes
 * go through ContentResolver.update with ContentValues. Read failures are swallowed and come back
 * as null or an empty map, so callers must handle absent values.
 */
package app.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.adverts.net.StringUtils;
import cn.drarito.framework.base.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AuthProvider {
    public static final String API_URI = "content://cn.drarito.auth.provider/api";
    public static final String LAST_KEYEVENT_TIME_URI = "content://cn.drarito.auth.provider/last_keyevent_time";
    public static final String LAST_PARM_URI = "content://cn.drarito.auth.provider/last_parm";
    public static final String OFFLINE_CONFIG_URI = "content://cn.drarito.auth.provider/offline_config";
    public static final String POWER_CHANNEL_PARM_URI = "content://cn.drarito.auth.provider/power_channel_parm";
    public static final String STATUS_URI = "content://cn.drarito.auth.provider/status";

    /**
     * Returns a synchronized map built from every row, with column 0 as key and column 1 as value;
     * a later row with the same key replaces the earlier one. An exception during the query or
     * iteration is caught, and the entries read so far are returned, possibly none.
     */
    public static Map<String, String> queryMap(Context context, String uri) {
        Map<String, String> map = Collections.synchronizedMap(new HashMap());
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
            while (cursor.moveToNext()) {
                map.put(cursor.getString(0), cursor.getString(1));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return map;
    }

    /**
     * Backs getServicesConfig, buildUserTokenQuery and buildUserAgent; each of those calls issues
     * its own provider query.
     */
    public static Map<String, String> getApiMap(Context context) {
        return queryMap(context, API_URI);
    }

    /**
     * Null when the key is absent or the query failed.
     */
    public static String getServicesConfig(Context context) {
        return (String) getApiMap(context).get("cn.drarito.api.config.parm.KEY_SERVICES");
    }

    /**
     * Splits on a literal pipe (escaped because split takes a regex) and returns index 1, so
     * "a|b|c" gives "b". A value with no pipe, or a null parameter, throws inside the try and
     * yields null.
     */
    public static String getLastParmSecondField(Context context) {
        String[] results = null;
        String parm = getLastParm(context);
        try {
            results = parm.split("\\|");
            return results[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the text before the first pipe, so "a|b" gives "a" and "abc" gives "abc"; a null
     * parameter yields null.
     */
    public static String getLastParmFirstField(Context context) {
        String[] results = null;
        String parm = getLastParm(context);
        try {
            results = parm.split("\\|");
            return results[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for a null context, an empty cursor or a failed query. The Throwable branch
     * closes the cursor and then rethrows, so errors are not swallowed there.
     */
    public static String getLastParm(Context context) {
        String str = null;
        Cursor cursor = null;
        if (context != null) {
            Uri uri = Uri.parse(LAST_PARM_URI);
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor.moveToNext()) {
                    str = cursor.getString(0);
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                } else if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                throw th;
            }
        }
        return str;
    }

    /**
     * Returns the stored text unparsed, in the same format that saveLastKeyeventTime wrote through
     * updateValue.
     */
    public static String getLastKeyeventTime(Context context) {
        String time = null;
        Cursor cursor = null;
        if (context != null) {
            Uri uri = Uri.parse(LAST_KEYEVENT_TIME_URI);
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor.moveToNext()) {
                    time = cursor.getString(0);
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                } else if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                throw th;
            }
        }
        return time;
    }

    public static Map<String, String> getOfflineConfigMap(Context context) {
        return queryMap(context, OFFLINE_CONFIG_URI);
    }

    /**
     * Copies every entry into one ContentValues and sends a single update with no selection. eps
     * must not be null; a null context makes this a no-op.
     */
    public static void saveOfflineConfig(Context context, Map<String, String> eps) {
        if (context != null) {
            Uri uri = Uri.parse(OFFLINE_CONFIG_URI);
            ContentValues values = new ContentValues();
            for (String key : eps.keySet()) {
                values.put(key, (String) eps.get(key));
            }
            context.getContentResolver().update(uri, values, null, null);
        }
    }

    /**
     * Clears keys by writing an empty string for each one in a single update, not by deleting
     * them.
     */
    public static void clearOfflineConfig(Context context, Set<String> keys) {
        if (context != null) {
            Uri uri = Uri.parse(OFFLINE_CONFIG_URI);
            ContentValues values = new ContentValues();
            for (String key : keys) {
                values.put(key, "");
            }
            context.getContentResolver().update(uri, values, null, null);
        }
    }

    /**
     * Same split as getLastParmSecondField, applied to the power-channel value: "x|y" gives "y",
     * and a value with no pipe gives null.
     */
    public static String getPowerChannelSecondField(Context context) {
        String[] results = null;
        String parm = getPowerChannelParm(context);
        try {
            results = parm.split("\\|");
            return results[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the text before the first pipe of the power-channel value, or null when that value
     * is null.
     */
    public static String getPowerChannelFirstField(Context context) {
        String[] results = null;
        String parm = getPowerChannelParm(context);
        try {
            results = parm.split("\\|");
            return results[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same single-value read pattern as getLastParm, against the power-channel URI.
     */
    public static String getPowerChannelParm(Context context) {
        String str = null;
        Cursor cursor = null;
        if (context != null) {
            Uri uri = Uri.parse(POWER_CHANNEL_PARM_URI);
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor.moveToNext()) {
                    str = cursor.getString(0);
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                } else if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                throw th;
            }
        }
        return str;
    }

    /**
     * Returns null unless the API map holds both the token and the check-key entries. The key part
     * is appended only when it is not blank. For example, token "a b" and key "k" give
     * "usertoken=a+b&key=k", because URLEncoder encodes a space as "+". UTF-8 is always available
     * on the Java platform, so the encoding catches do not run in practice.
     */
    public static String buildUserTokenQuery(Context context) {
        Map<String, String> apiMap = getApiMap(context);
        if (apiMap.isEmpty() || !apiMap.containsKey("cn.drarito.api.config.auth.USER_TOKEN") || !apiMap.containsKey("cn.drarito.api.config.auth.CHECK_KEY")) {
            return null;
        }
        StringBuilder query = new StringBuilder();
        try {
            query.append("usertoken=");
            query.append(URLEncoder.encode((String) apiMap.get("cn.drarito.api.config.auth.USER_TOKEN"), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String checkKey = (String) apiMap.get("cn.drarito.api.config.auth.CHECK_KEY");
        if (!StringUtils.isBlank(checkKey)) {
            try {
                query.append("&key=");
                query.append(URLEncoder.encode(checkKey, "UTF-8"));
            } catch (UnsupportedEncodingException e2) {
            }
        }
        return query.toString();
    }

    /**
     * Produces "itv|android|<netType>|<versionName>|<userId>". A missing user id is formatted by
     * %s as the text "null".
     */
    public static String buildUserAgent(Context context, String netType) {
        String userId = (String) getApiMap(context).get("cn.drarito.api.config.auth.USER_ID");
        if (StringUtils.equalsTrimmedIgnoreCase(userId, "ANONYMOUS")) {
            return String.format("itv|android|%s|%s|%s", new Object[]{netType, Utils.getVersionName(context), userId});
        }
        return String.format("itv|android|%s|%s|%s", new Object[]{netType, Utils.getVersionName(context), userId});
    }

    public static void saveLastKeyeventTime(Context context, String time) {
        updateValue(context, LAST_KEYEVENT_TIME_URI, time);
    }

    /**
     * Stores the value under a "value" column. Any exception, a null context included, is printed
     * and dropped, so callers get no failure signal.
     */
    public static void updateValue(Context context, String uri, String value) {
        try {
            ContentValues values = new ContentValues();
            values.put("value", value);
            context.getContentResolver().update(Uri.parse(uri), values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses column 0 of the first row as an int and maps it through AuthStatus.fromCode. A
     * missing row, a null cursor or non-numeric text leaves result at 0, which maps to UNKNOWN.
     */
    public static AuthStatus getStatus(Context context) {
        int result = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse(STATUS_URI), null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                result = Integer.valueOf(cursor.getString(0)).intValue();
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return AuthStatus.fromCode(result);
    }
}

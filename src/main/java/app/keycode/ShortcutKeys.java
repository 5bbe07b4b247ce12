/*
 * Builds a table from KeyCodeMapper constants to intents once, at construction, and starts the
 * matching intent when dispatchShortcut gets a key-down event. The VOD, channel, community,
 * full-screen and channel up/down entries exist only when the config flag is "1" or the app's own
 * package name contains TV_PACKAGE. Favorite, my-TV, settings and apps are always considered.
 * Entries built from TV_PACKAGE's launch intent are left out when getLaunchIntentForPackage
 * returns null.
 */
package app.keycode;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;

import app.adverts.net.StringUtils;
import app.device.AuthProvider;
import app.storage.FileUtils;

import java.util.Properties;

public class ShortcutKeys {
    public final static String TAG = "itvapp.ShortcutKey";

    public final static String TV_PACKAGE = "cn.drarito.client.tv";

    /**
     * Keyed by KeyCodeMapper constants; a key with no entry, KEY_NONE included, returns null from
     * get.
     */
    public SparseArray<Intent> shortcuts;

    public ShortcutKeys(Context context) {
        shortcuts = new SparseArray<Intent>();

        boolean shortcutEnable = false;

        Properties stbConfig = FileUtils.loadStbConfig();
        if (stbConfig != null) {
            try {
                // Only the exact string "1" turns on the extra shortcuts; a missing key or any
                // other value leaves them off.
                shortcutEnable = "1".equals((String) stbConfig.get("shortcut_flag"));
            } catch (Exception e) {
            }
        }

        if (shortcutEnable || context.getPackageName().contains(TV_PACKAGE)) {
            // A TV_PACKAGE shortcut is skipped when that package is not installed, since
            // getLaunchIntentForPackage returns null then.
            Intent vod = context.getPackageManager().getLaunchIntentForPackage(TV_PACKAGE);
            if (vod != null) {
                vod.putExtra("TAB", "VOD");
                shortcuts.put(KeyCodeMapper.KEY_VOD, vod);
            }

            Intent channel = context.getPackageManager().getLaunchIntentForPackage(TV_PACKAGE);
            if (channel != null) {
                channel.putExtra("TAB", "CHANNEL");
                shortcuts.put(KeyCodeMapper.KEY_CHANNEL, channel);
            }

            Intent community = new Intent();
            community.setComponent(new ComponentName("cn.drarito.launcher.tv", "cn.drarito.launcher.tv.activity.WebActivity"));
            community.putExtra("url", "Community");
            shortcuts.put(KeyCodeMapper.KEY_COMMUNITY, community);

            if (context != null) {
                String userId = resolveUserId(context);
                // Full-screen and channel up/down share one intent object, so its extras apply to
                // all three. They are added only when a user id resolves.
                if (!StringUtils.isBlank((userId))) {
                    Intent epg = context.getPackageManager().getLaunchIntentForPackage(TV_PACKAGE);
                    if (epg != null) {
                        epg.putExtra("id", userId);
                        epg.putExtra("isNewLauncher", true);
                        shortcuts.put(KeyCodeMapper.KEY_FULLSCREEN, epg);
                        shortcuts.put(KeyCodeMapper.KEY_CHANNEL_DOWN, epg);
                        shortcuts.put(KeyCodeMapper.KEY_CHANNEL_UP, epg);
                    }
                }
            }
        }

        Intent fav = context.getPackageManager().getLaunchIntentForPackage(TV_PACKAGE);
        if (fav != null) {
            fav.putExtra("TAB", "FAV");
            shortcuts.put(KeyCodeMapper.KEY_FAVORITE, fav);
        }

        Intent mytv = context.getPackageManager().getLaunchIntentForPackage(TV_PACKAGE);
        if (mytv != null) {
            mytv.putExtra("TAB", "MYTV");
            shortcuts.put(KeyCodeMapper.KEY_MYTV, mytv);
        }

        Intent setting = new Intent(Settings.ACTION_SETTINGS);
        shortcuts.put(KeyCodeMapper.KEY_SETTING, setting);

        Intent apps = new Intent();
        apps.setComponent(new ComponentName("cn.drarito.launcher.tv", "cn.drarito.launcher.tv.activity.ApplicationActivity"));
        shortcuts.put(KeyCodeMapper.KEY_APPS, apps);
    }

    /**
     * Prefers the getLastParmFirstField value, then the power-channel value, and returns null when
     * both are blank.
     */
    private String resolveUserId(Context context) {
        String userId = AuthProvider.getLastParmFirstField(context);
        String aPowerChannelPlay = AuthProvider.getPowerChannelFirstField(context);
        if (!StringUtils.isBlank(userId)) {
            return userId;
        } else if (!StringUtils.isBlank(aPowerChannelPlay)) {
            return aPowerChannelPlay;
        }

        return null;
    }

    public boolean dispatchShortcut(Context context, KeyEvent keyEvent) {
        int shortcutKey = KeyCodeMapper.mapKeyEvent(keyEvent);

        // Logs every event passed in, key-up events included, before the lookup.
        Log.d(TAG, keyEvent.toString());
        Intent intent = shortcuts.get(shortcutKey);
        if (intent != null) {
            // The community shortcut needs a non-blank URL under this API key; without one, or if
            // the lookup throws, the key is reported as not handled.
            if (KeyCodeMapper.KEY_COMMUNITY == shortcutKey) {
                try {
                    String communityUrl = AuthProvider.getApiMap(context).get("cn.drarito.api.config.domain.SMART_COMMUNITY_URL");
                    if (StringUtils.isBlank(communityUrl)) {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }

            // Returns true only after starting an activity; false means no shortcut handled the
            // key.
            context.startActivity(intent);
            return true;
        }

        return false;
    }
}

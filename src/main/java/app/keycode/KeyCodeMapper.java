/*
 * Translates Android key codes into the app's own key constants. loadKeyCodes reads optional
 * per-function key codes from the config returned by FileUtils.loadStbConfig into static fields.
 * mapKeyCode checks those fields first and then a fixed table of platform codes. For most
 * functions the table entry is dropped once a key is configured, so that function answers only to
 * the configured key. The fields are shared static state: overrides apply only after loadKeyCodes
 * has run, and later loads overwrite only the keys the config supplies.
 */
package app.keycode;

import android.os.Build;
import android.view.KeyEvent;

import app.storage.FileUtils;

import java.util.Properties;

public class KeyCodeMapper {

    // ITV的空键值
    public static final int KEY_NONE = -1;

    // ITV支持的键值
    public static final int KEY_CHANNEL = 1;

    public static final int KEY_VOD = 2;

    public static final int KEY_VOLUME = 3;

    public static final int KEY_UP = 4;

    public static final int KEY_DOWN = 5;

    public static final int KEY_EPG = 6;

    public static final int KEY_MENU = 7;

    public static final int KEY_SETTING = 8;

    public static final int KEY_MYTV = 9;

    public static final int KEY_APPS = 10;

    public static final int KEY_FAVORITE = 11;

    public static final int KEY_OK = 12;

    public static final int KEY_LEFT = 13;

    public static final int KEY_RIGHT = 14;

    public static final int KEY_F4 = 15;

    public static final int KEY_F1 = 16;

    public static final int KEY_F2 = 17;

    public static final int KEY_CHANNEL_UP = 18;

    public static final int KEY_CHANNEL_DOWN = 19;

    public static final int KEY_DIGIT = 20;

    public static final int KEY_POWER = 21;

    public static final int KEY_INPUT = 22;

    public static final int KEY_FULLSCREEN = 23;

    public static final int KEY_PRE_CHANNEL = 24;

    public static final int KEY_COMMUNITY = 25;

    /**
     * -1 equals KEY_NONE and marks a function with no configured key; the table compares against
     * KEY_NONE to decide whether its built-in code still applies.
     */
    public static int keyCodeEpg = -1;

    public static int keyCodeMenu = -1;

    public static int keyCodeChannel = -1;

    public static int keyCodeVod = -1;

    public static int keyCodeFull = -1;

    public static int keyCodeChannelUp = -1;

    public static int keyCodeChannelDown = -1;

    public static int keyCodeCommunity = -1;

    public static int keyCodeApps = -1;

    public static int keyCodeMytv = -1;

    public static int keyCodeFavorite = -1;

    public static int keyCodeSetting = -1;

    public static int keyCodePreChannel = -1;

    public static boolean loaded =  false;

    //实现数字键 7 8 9 10 11 12 13 14 15 16 数字键也改为我们自定义的键值

    public static int mapKeyCode(int keyCode) {

        // Configured codes are tested in the order below and win over the table, so when two
        // fields hold the same code the earlier one decides; for example, keyCodeEpg and
        // keyCodeMenu both set to 200 give KEY_EPG.
        int ret = KEY_NONE;

        if (keyCode == keyCodeEpg) {
            return KEY_EPG;
        } else if (keyCode == keyCodeMenu) {
            return KEY_MENU;
        } else if (keyCode == keyCodeChannel) {
            return KEY_CHANNEL;
        } else if (keyCode == keyCodePreChannel) {
            return KEY_PRE_CHANNEL;
        } else if (keyCode == keyCodeVod) {
            return KEY_VOD;
        } else if (keyCode == keyCodeFull) {
            return KEY_FULLSCREEN;
        } else if (keyCode == keyCodeChannelUp) {
            return KEY_CHANNEL_UP;
        } else if (keyCode == keyCodeChannelDown) {
            return KEY_CHANNEL_DOWN;
        } else if (keyCode == keyCodeCommunity) {
            return KEY_COMMUNITY;
        } else if (keyCode == keyCodeApps) {
            return KEY_APPS;
        } else if (keyCode == keyCodeMytv) {
            return KEY_MYTV;
        } else if (keyCode == keyCodeFavorite) {
            return KEY_FAVORITE;
        } else if (keyCode == keyCodeSetting) {
            return KEY_SETTING;
        }

        // Guarded entries give way to configured keys. With keycode_menu set to 200, code 200
        // gives KEY_MENU and KEYCODE_MENU gives KEY_NONE; with it unset, KEYCODE_MENU gives
        // KEY_MENU. Unguarded entries always apply, and unlisted codes give KEY_NONE.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                ret = KEY_OK;
                break;
            case KeyEvent.KEYCODE_DEL:
                // DEL acts as previous-channel only while no dedicated key is configured.
                ret = (keyCodePreChannel == KEY_NONE ? KEY_PRE_CHANNEL : KEY_NONE);
                break;
            case KeyEvent.KEYCODE_MENU:
                ret = (keyCodeMenu == KEY_NONE ? KEY_MENU : KEY_NONE);
                break;
            case KeyEvent.KEYCODE_F1:
                ret = KEY_F1;
                break;
            // When Build.BRAND equals the string below, ignoring case, this key gives KEY_EPG even
            // if keyCodeEpg is set; on other brands it is a community key, like F6.
            case KeyEvent.KEYCODE_TV_CONTENTS_MENU:
                if ("provision".equalsIgnoreCase(Build.BRAND)) {
                    ret = KEY_EPG;
                } else {
                    ret = (keyCodeCommunity == KEY_NONE ? KEY_COMMUNITY : KEY_NONE);
                }
                break;
            case KeyEvent.KEYCODE_SETTINGS:
                ret = (keyCodeSetting == KEY_NONE ? KEY_SETTING : KEY_NONE);
                break;
            case KeyEvent.KEYCODE_TV_POWER:
            // Page down doubles as power, and page up below doubles as input.
            case KeyEvent.KEYCODE_PAGE_DOWN:
                ret = KEY_POWER;
                break;
            // All ten digits collapse to KEY_DIGIT, so the result does not carry the digit itself.
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
    		    ret = KEY_DIGIT;
    		    break;
            case KeyEvent.KEYCODE_DPAD_UP:
                ret = KEY_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                ret = KEY_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                ret = KEY_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                ret = KEY_RIGHT;
                break;
            // Centre and Enter both give KEY_OK.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                ret = KEY_OK;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                ret = KEY_VOLUME;
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_AVR_INPUT:
                ret = KEY_INPUT;
                break;
            case KeyEvent.KEYCODE_F4:
                // F4 and WINDOW both give way to keyCodeFull, but they give different results:
                // KEY_F4 and KEY_FULLSCREEN.
                ret = (keyCodeFull == KEY_NONE ? KEY_F4 : KEY_NONE);
                break;
            case KeyEvent.KEYCODE_F5:
                // F5 yields KEY_F2, while KEYCODE_F2 itself is not listed and gives KEY_NONE.
                ret = KEY_F2;
                break;
            case KeyEvent.KEYCODE_F6:
                // Community key beside TV_CONTENTS_MENU; both drop out once keyCodeCommunity is
                // set, except on the brand matched above.
                ret = (keyCodeCommunity == KEY_NONE ? KEY_COMMUNITY : KEY_NONE);
                break;
            case KeyEvent.KEYCODE_INFO:
                ret = (keyCodeFavorite == KEY_NONE ? KEY_FAVORITE : KEY_NONE);
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP:
                ret = (keyCodeChannelUp == KEY_NONE ? KEY_CHANNEL_UP : KEY_NONE);
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                ret = (keyCodeChannelDown == KEY_NONE ? KEY_CHANNEL_DOWN : KEY_NONE);
                break;
            case KeyEvent.KEYCODE_TV:
                ret = (keyCodeApps == KEY_NONE ? KEY_APPS : KEY_NONE);
                break;
            case KeyEvent.KEYCODE_WINDOW:
                ret = (keyCodeFull == KEY_NONE ? KEY_FULLSCREEN : KEY_NONE);
                break;
            case KeyEvent.KEYCODE_GUIDE:
                ret = (keyCodeMytv == KEY_NONE ? KEY_MYTV : KEY_NONE);
                break;
            case KeyEvent.KEYCODE_PROG_RED:
                ret = (keyCodeEpg == KEY_NONE ? KEY_EPG : KEY_NONE);
                break;
            case KeyEvent.KEYCODE_PROG_GREEN:
                ret = (keyCodeChannel == KEY_NONE ? KEY_CHANNEL : KEY_NONE);
                break;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                ret = (keyCodeVod == KEY_NONE ? KEY_VOD : KEY_NONE);
                break;
            case KeyEvent.KEYCODE_PROG_BLUE:
                // Blue and KEYCODE_SETTINGS both give KEY_SETTING, and both give way to
                // keyCodeSetting.
                ret = (keyCodeSetting == KEY_NONE ? KEY_SETTING : KEY_NONE);
                break;
            default:
                ret = KEY_NONE;
                break;
        }

        return ret;
    }

    public static int mapKeyEvent(KeyEvent keyEvent) {
        // Maps key-down events only; auto-repeat events are also ACTION_DOWN, so a held key maps
        // once per repeat.
        return mapKeyEventAction(keyEvent, KeyEvent.ACTION_DOWN);
    }

    public static int mapKeyEventAction(KeyEvent keyEvent, int action) {
        // Any other action, such as ACTION_UP, gives KEY_NONE before the code is examined.
        if (keyEvent.getAction() != action) {
            return KEY_NONE;
        }

        return mapKeyCode(keyEvent.getKeyCode());
    }
    
    /**
     * Parses each entry on its own. A missing key makes get return null and parseInt throw, a
     * non-string value fails the cast, and a non-number fails parsing; each failure is swallowed
     * and keeps that field's earlier value. A null config changes nothing.
     */
    public static void loadKeyCodes() {
        Properties stbConfig = FileUtils.loadStbConfig();
        if (stbConfig != null) {
            try {
                keyCodeEpg = Integer.parseInt((String) stbConfig.get("keycode_epg"));
            } catch (Exception e) {
            }
            try {
                keyCodeMenu = Integer.parseInt((String) stbConfig.get("keycode_menu"));
            } catch (Exception e) {
            }
            try {
                keyCodeChannel = Integer.parseInt((String) stbConfig.get("keycode_channel"));
            } catch (Exception e) {
            }
            try {
                keyCodePreChannel = Integer.parseInt((String) stbConfig.get("keycode_pre_channel"));
            } catch (Exception e) {
            }
            try {
                keyCodeVod = Integer.parseInt((String) stbConfig.get("keycode_vod"));
            } catch (Exception e) {
            }
            try {
                keyCodeFull = Integer.parseInt((String) stbConfig.get("keycode_full"));
            } catch (Exception e) {
            }
            try {
                keyCodeChannelUp = Integer.parseInt((String) stbConfig.get("keycode_channel_up"));
            } catch (Exception e) {
            }
            try {
                keyCodeChannelDown = Integer.parseInt((String) stbConfig.get("keycode_channel_down"));
            } catch (Exception e) {
            }
            try {
                keyCodeCommunity = Integer.parseInt((String) stbConfig.get("keycode_community"));
            } catch (Exception e) {
            }
            try {
                keyCodeApps = Integer.parseInt((String) stbConfig.get("keycode_apps"));
            } catch (Exception e) {
            }
            try {
                keyCodeMytv = Integer.parseInt((String) stbConfig.get("keycode_mytv"));
            } catch (Exception e) {
            }
            try {
                keyCodeFavorite = Integer.parseInt((String) stbConfig.get("keycode_favorite"));
            } catch (Exception e) {
            }
            try {
                keyCodeSetting = Integer.parseInt((String) stbConfig.get("keycode_setting"));
            } catch (Exception e) {
            }
        }
    }
    
}

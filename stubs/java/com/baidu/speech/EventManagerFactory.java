/*
 * Stand-in for the Baidu speech SDK (com.baidu.speech), which no package registry serves. Only
 * the members this app calls are here.
 */
package com.baidu.speech;

import android.content.Context;

/**
 * Creates the event manager for a recogniser; the app asks only for "asr".
 */
public class EventManagerFactory {

    public static EventManager create(Context context, String name) {
        return new EventManager();
    }
}

/*
 * Stand-in for the Baidu speech SDK (com.baidu.speech), which no package registry serves. Only
 * the members this app calls are here. It records no audio: what was "heard" is the text of the
 * system property baidu.speech.heard, read when recognition stops (a test or the start sets it,
 * e.g. -Dbaidu.speech.heard=CCTV1 or System.setProperty).
 */
package com.baidu.speech;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes commands through send ("asr.start", "asr.stop", "asr.cancel") and reports to the
 * registered listeners on the main thread. After a start, a stop delivers the heard text as an
 * "asr.partial" event with result_type final_result and best_result, then "asr.finish" with
 * error 0. With nothing heard only "asr.finish" comes, with a non-zero error. A cancel drops the
 * session without events.
 */
public class EventManager {

    private static final String HEARD_PROPERTY = "baidu.speech.heard";

    /** Reported in "asr.finish" when the property holds no text. */
    private static final int ERROR_NOTHING_HEARD = 1;

    private final List<EventListener> listeners = new ArrayList<EventListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean listening = false;

    public void registerListener(EventListener listener) {
        listeners.add(listener);
    }

    public void send(String name, String params, byte[] data, int offset, int length) {
        if ("asr.start".equals(name)) {
            listening = true;
        } else if ("asr.cancel".equals(name)) {
            listening = false;
        } else if ("asr.stop".equals(name)) {
            if (!listening) {
                return;
            }
            listening = false;
            String heard = System.getProperty(HEARD_PROPERTY);
            try {
                if (heard != null && heard.length() > 0) {
                    JSONObject partial = new JSONObject();
                    partial.put("result_type", "final_result");
                    partial.put("best_result", heard);
                    post("asr.partial", partial.toString());
                    post("asr.finish", new JSONObject().put("error", 0).toString());
                } else {
                    post("asr.finish", new JSONObject().put("error", ERROR_NOTHING_HEARD).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void post(final String name, final String params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : new ArrayList<EventListener>(listeners)) {
                    listener.onEvent(name, params, null, 0, 0);
                }
            }
        });
    }
}

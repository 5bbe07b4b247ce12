/*
 * Stand-in for the Baidu speech SDK (com.baidu.speech), which no package registry serves. Only
 * the members this app calls are here.
 */
package com.baidu.speech;

/**
 * Receives the recogniser's events: the event name, its JSON parameters and optional data.
 */
public interface EventListener {

    void onEvent(String name, String params, byte[] data, int offset, int length);
}

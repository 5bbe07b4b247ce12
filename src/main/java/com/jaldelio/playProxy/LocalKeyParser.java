/*
 * Declares three native methods that return key values as strings or as bytes; none of them has a
 * Java body.
 */
package com.jaldelio.playProxy;

public class LocalKeyParser {
    public native String getKeyHttps();
    public native String getKeyHttp();
    public native byte[] getKey();
}

/*
 * Names three connection states: MQTT, LOCAL and NONE.
 */
package app.launcher.data;

public enum ConnectionType {
      MQTT, LOCAL, NONE
}

/*
 * Callback contract for discovery and connection events: servers found, devices found or lost,
 * incoming JSON messages and errors.
 */
package app.smart.remote;

import org.json.JSONObject;

public interface Listener {

	public void onServerFound(ServerInfo server);

	public void onError(Exception exception);

	public void onDeviceFound(Connection device);

	public void onMessage(JSONObject json);

	public void onDeviceLost(Connection device);

	/**
	 * No-op versions of every callback, so a listener can extend this and override only the events
	 * it handles.
	 */
	abstract class ListenerAdapter implements Listener {

		public void onServerFound(ServerInfo server) {
		}

		public void onError(Exception exception) {
		}

		public void onDeviceFound(Connection device) {
		}

		public void onMessage(JSONObject json) {
		}

		public void onDeviceLost(Connection device) {
		}
	}
}

/*
 * Server-side channel that keeps every accepted Connection in a synchronized set. send copies the
 * set to an array and sends to each connection through the inherited sendTo, which shares one send
 * thread. close shuts down the inherited state, then closes each connection, and each close posts
 * onDeviceLost.
 */
package app.smart.remote;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import app.base.DebugMode;

public class ServerChannel extends ApiChannel {
	
	public Set<Connection> connections = Collections.synchronizedSet(new HashSet<Connection>());
	
	public ServerChannel(Context context) {
		super();
		this.context = context;
	}
	
	private void logMessage(String text) {
		if(DebugMode.isDebug()) {
			System.out.println("ServerChannel:" + text);
		}
	}
	
	@Override
	public void close() {
		super.close();
		// Closing a copy lets the live set be cleared first instead of being iterated while it
		// changes.
		Set<Connection> set = new HashSet<Connection>(connections);
		connections.clear();
		for(Connection connection : set) {
			try {
				connection.close();
				logMessage("disConnect " + connection.getId() + "," + connection.getIp() + ":"+ connection.getPort());
			} catch(Exception e) {
			}
		}
	}
	
	@Override
	public Set<Connection> getConnections() {
		return connections;
	}
	
	@Override
	public void send(JSONObject jsonObject) {
		if(jsonObject == null || connections.isEmpty())
			return;
		// The array snapshot lets connections change during sending; sendTo skips any no longer
		// connected.
		for(Connection connection : connections.toArray(new Connection[0])) {
			try {
				sendTo(jsonObject, connection);
			} catch (Exception e) {
			}
		}
	}
	
	public void addConnection(Connection connection) {
		// Null or unconnected connections are ignored, so only live ones are added.
		if(connection == null || !connection.isConnected())
			return;
		connections.add(connection);
		logMessage("addConnect " + connection.getId() + "," + connection.getIp() + ":"+ connection.getPort());
	}
}

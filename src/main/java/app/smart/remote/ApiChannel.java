/*
 * Client-side message channel for one Connection. Outgoing JSON goes through sendTo, which lazily
 * starts a "SmartApi Send" HandlerThread and posts a SendTask that frames and writes the packet
 * off the caller's thread. Incoming JSON arrives from ReadThread through dispatchMessage and is
 * handed to listeners on SmartApi.mainHandler. ServerChannel reuses this send path for many
 * connections. close tears down both the connection and the send thread.
 */
package app.smart.remote;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class ApiChannel {
	
	public HandlerThread handlerThread = null;
	public Handler handler = null;
	public Connection connection = null;
	
	public Context context = null;
	
	public ApiChannel() {
		super();
	}
	
	/**
	 * Ignores a null message, a null host or a negative port without error; otherwise the connect
	 * runs on a new ConnectThread, so this returns at once.
	 */
	public static void connect(ServerInfo message) {
		if(message == null)
			return;
		if(message.getHost() == null || message.getPort() < 0)
			return;
		new ConnectThread(message).start();
	}
	
	public void close() {
		if(connection != null) {
			connection.close();
			connection = null;
		}
		if(handler != null) {
			// Quitting the looper drops any SendTasks still queued.
			handlerThread.quit();
			handlerThread = null;
			handler = null;
		}
	}
	
	public Set<Connection> getConnections() {
		Set<Connection> connectionSet = new HashSet<Connection>();
		// The set holds null when no connection is attached.
		connectionSet.add(connection);
		return connectionSet;
	}
	
	public void dispatchMessage(JSONObject jsonObject) {
		if(jsonObject == null)
			return;
		SmartApi.mainHandler.post(new NotifyTask(jsonObject));
	}
	
	public void send(JSONObject jsonObject) {
		sendTo(jsonObject, connection);
	}
	
	public final void sendTo(JSONObject jsonObject, Connection connection) {
		if(jsonObject == null || connection == null || !connection.isConnected())
			return;
		
		// handler is assigned on the new thread once its looper is ready, so the caller can reach
		// the block below before it exists.
		if(handlerThread == null) {
			handlerThread = new HandlerThread("SmartApi Send") {
				@Override
				public void onLooperPrepared() {
					handler = new Handler(getLooper());
					synchronized(ApiChannel.this) {
						ApiChannel.this.notifyAll();
					}
				}
			};
			handlerThread.start();
		}
		synchronized (ApiChannel.this) {
			// Checked under the lock that onLooperPrepared notifies with, so the notify cannot
			// come between the check and the wait.
			if(handler == null) {
				try {
					ApiChannel.this.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		handler.post(new SendTask(jsonObject, connection));
	}
	
	public static class SendTask implements Runnable {
		
		public JSONObject json;
		public Connection connection;
		
		public SendTask(JSONObject jsonObject, Connection connection) {
			json = jsonObject;
			this.connection = connection;
		}
		
		@Override
		public void run() {
			try {
				// 组成数据包
				byte[] packet = PacketUtils.buildPacket(json);
				// A null packet from PacketUtils.buildPacket sends nothing.
				if(packet != null) {
                    OutputStream os = connection.getOutputStream();
                    os.write(packet);
                    os.flush();
				}
			} catch (Exception e) {
				// Any write failure closes the connection, which posts onDeviceLost to listeners;
				// the task does not retry.
				connection.close();
			}
		}
	}
	
	public static class NotifyTask implements Runnable {
		
		public JSONObject json = null;
		
		public NotifyTask(JSONObject jsonObject) {
			json = jsonObject;
		}
		
		public void run() {
			// Runs on the main thread; each listener failure is swallowed so the rest still
			// receive the message.
			for(Listener listener : SmartApi.getListeners()) {
				try {
					listener.onMessage(json);
				} catch (Exception e) {
				}
			}
		}
	}
}

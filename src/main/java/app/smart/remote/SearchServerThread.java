/*
 * Answers UDP discovery requests on the shared search port with a reply describing this device,
 * built once in the constructor. startServer binds the socket and starts the thread. run then
 * loops on receive and replies to each "search" request until stopped. stopServer closes the
 * socket to break the blocking receive and waits until run has done its cleanup. The stopped flag,
 * socket, context and response are shared between the caller's thread and this one.
 */
package app.smart.remote;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.DebugMode;

public class SearchServerThread extends Thread {

	/**
	 * Longer datagrams are truncated, so a request whose JSON exceeds 1020 bytes fails to parse
	 * and is ignored.
	 */
	public static final int BUFFER_SIZE = 1024;
	public byte[] receiveBuffer = new byte[BUFFER_SIZE];
	public DatagramSocket socket = null;
	public Context context = null;
	public byte[] response = null;
	/**
	 * Starts true so startServer can proceed; set true again by stopServer, by a failed start or
	 * by any error in run.
	 */
	public volatile boolean stopped = true;

	public SearchServerThread(String username, String password, String mcid,
			String loginServer, String localIp, int port, Context ctx) {

		try {
			context = ctx;
			JSONObject json = new JSONObject();
			json.put("a", "stb_info");
			json.put("username", username);
			json.put("password", password);
			json.put("mcid", mcid);
			json.put("ip", localIp);
			json.put("port", port);
			json.put("login_server", loginServer);
			// the password is masked in the logged copy
			JSONObject logged = new JSONObject(json.toString());
			if (logged.has("password")) {
				logged.put("password", "***");
			}
			log("ServerJSON:" + logged.toString());
			response = PacketUtils.buildPacket(json);
			log("ServerSearchManager init " + username + ",***,"
					+ loginServer + "," + localIp + ":" + port);
			setName("SmartApi ServerSearchThread");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the length prefix from the first four bytes of the buffer, then that many bytes of
	 * UTF-8 JSON. A negative length, or one running past the buffer, throws, and any failure
	 * returns null.
	 */
	public static JSONObject parsePacket(final DatagramPacket packet) {
		JSONObject json = null;
		try {
			byte[] jsonLengthBytes = new byte[4];
			System.arraycopy(packet.getData(), 0, jsonLengthBytes, 0, 4);
			int length = PacketUtils.bytesToInt(jsonLengthBytes);
			byte[] jsonContentsBytes = new byte[length];
			System.arraycopy(packet.getData(), 4, jsonContentsBytes, 0, length);
			String jsonStr = new String(jsonContentsBytes, "UTF-8");
			return new JSONObject(jsonStr);
		} catch (Exception e) {
		}
		return json;
	}

	private void log(String msg) {
		if (DebugMode.isDebug()) {
			System.out.println("ServerSearchManager:" + msg);
		}
		LogBuffer.getInstance().add("ServerSearchManager:" + msg);

		try {
			ContentValues values = new ContentValues();
			values.put("push_udp", PacketUtils.currentTimeString() + " " + msg);
			Uri uri = Uri.parse("content://cn.drarito.push.provider/push_udp");
			context.getContentResolver().insert(uri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isStopped() {
		return stopped;
	}

	public void startServer() {
		if (stopped == false) {
			return;
		}
		synchronized (this) {
			stopped = false;
			try {
				// Created unbound so address reuse can be enabled before binding, which lets
				// another socket share the search port.
				socket = new DatagramSocket(null);
				socket.setReuseAddress(true);
				socket.bind(new InetSocketAddress(SmartApi.SEARCH_PORT));
				start();
			} catch (Exception e) {
				if (socket != null) {
					socket.close();
				}
				socket = null;
				context = null;
				response = null;
				stopped = true;
				throw new RuntimeException(e);
			}
		}
	}

	public void stopServer() {
		if (stopped == true) {
			return;
		}
		synchronized (this) {
			stopped = true;
			if (socket != null) {
				// Closing the socket makes the blocking receive in run throw, which ends its loop.
				socket.close();
			}
			try {
				if (socket != null) {
					// wait releases this monitor so run can enter its final synchronized block,
					// whose notifyAll wakes this call.
					wait();
				}
			} catch (InterruptedException e) {

			}
			socket = null;
			context = null;
			response = null;
		}
	}

	public void run() {
		log("SearchServerRunnable start");
		while (stopped == false) {
			try {
				DatagramPacket packet = new DatagramPacket(receiveBuffer,
						BUFFER_SIZE);
				socket.setReceiveBufferSize(BUFFER_SIZE);
				socket.receive(packet);
				JSONObject json = parsePacket(packet);
				if (json != null) {
					String action = json.optString("a");
					if ("search".equals(action)) {
						String host = json.optString("ip");
						// The reply goes to the request's source address but to the port named in
						// its JSON. A missing port defaults to -1 and the request is skipped, as
						// it is for a blank ip.
						int port = json.optInt("port", -1);
						if (host != null && host.trim().length() != 0
								&& port >= 0) {
							InetAddress addr = packet.getAddress();
							DatagramPacket resp = new DatagramPacket(response,
									response.length, addr, port);
							socket.send(resp);
						}
					}
				}
			} catch (Throwable ex) {
				log("SearchServerRunnable Throwable " + ex);
				// Any error ends the loop, including the one caused by stopServer closing the
				// socket.
				if (stopped == false) {
					stopped = true;
				}
			}
		}
		synchronized (this) {
			if (socket != null) {
				socket.close();
			}
			notifyAll();

			socket = null;
			context = null;
			response = null;
		}
	}
}

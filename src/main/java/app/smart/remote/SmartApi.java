/*
 * Static hub that owns the service side of the remote protocol and all its shared state. start
 * creates the transport channel and the accept thread, then a search server that advertises the
 * accept thread's address. stop tears these down and clears the stored credentials.
 * startWithMonitor and stopWithMonitor wrap them with the running flag and a StatusCheckThread,
 * which calls restart when a piece dies or the local address changes. startSearch and stopSearch
 * run the discovery client side, independently of start and stop.
 */
package app.smart.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import app.base.DebugMode;

public class SmartApi {

	public static final String VERSION = "1.0";
	public static final String CHARSET = "UTF-8";
	public static final int SEARCH_PORT = 45231;
	/**
	 * Derived as SEARCH_PORT + 1, so 45232.
	 */
	public static int responsePort = SEARCH_PORT + 1;
	/**
	 * Guards startWithMonitor, stopWithMonitor, restart and StatusCheckThread's health check, so a
	 * restart never overlaps a monitored start or stop.
	 */
	public static Object lock = new Object();
	public static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Single add and remove calls are synchronized; iterating needs the set's own monitor held.
	 */
	public static Set<Listener> listeners = Collections
			.synchronizedSet(new HashSet<Listener>());
	public static SearchSender searchManager = null;
	public static SearchReceiver searchHelper = null;
	public static SearchServerThread serverThread = null;
	public static AcceptThread network = null;
	public static StatusCheckThread statusThread = null;
	public static ApiChannel transport = null;
	public static Context context = null;
	public static String username = null;
	public static String password = null;
	public static String mcid = null;
	public static String loginServer = null;
	/**
	 * Set by startWithMonitor and restart, and cleared only by stopWithMonitor; StatusCheckThread
	 * restarts only while it is true.
	 */
	public static volatile boolean running = false;

	/**
	 * Credentials are stored before the try so restart can reuse them even after a failed start.
	 * The accept thread must be listening before the search server is built, because its local ip
	 * and port go into the discovery reply. Any failure closes whatever was created and is only
	 * logged, never rethrown.
	 */
	public static void start(Context ctx, String username,
			String password, String mcid, String loginServer) {
		SmartApi.context = ctx;
		SmartApi.username = username;
		SmartApi.password = password;
		SmartApi.mcid = mcid;
		SmartApi.loginServer = loginServer;
		try {
			transport = new ServerChannel(ctx);
			network = new AcceptThread((ServerChannel) transport);
			network.startAccepting();
			serverThread = new SearchServerThread(username, password, mcid,
					loginServer, network.getLocalIp(), network.getLocalPort(),
					ctx);
			serverThread.startServer();
			log("SmartApi ServerStart OK");
		} catch (Throwable e) {
			e.printStackTrace();
			if (transport != null) {
				try {
					transport.close();
				} catch (Exception ex) {

				}
				transport = null;
			}
			if (network != null) {
				try {
					network.stopAccepting();
				} catch (Exception ex) {

				}
				network = null;
			}
			if (serverThread != null) {
				try {
					serverThread.stopServer();
				} catch (Exception ex) {
				}
				serverThread = null;
			}
			log("SmartApi ServerStart Error");
		}
	}

	/**
	 * Leaves running and the status thread alone, so a monitored instance may restart afterwards.
	 * Credentials are cleared, so restart must read them first.
	 */
	public static void stop() {
		if (transport != null) {
			try {
				transport.close();
			} catch (Exception ex) {

			}
			transport = null;
		}
		if (network != null) {
			try {
				network.stopAccepting();
			} catch (Exception ex) {

			}
			network = null;
		}
		if (serverThread != null) {
			try {
				serverThread.stopServer();
			} catch (Exception ex) {
			}
			serverThread = null;
		}
		SmartApi.context = null;
		SmartApi.username = null;
		SmartApi.password = null;
		SmartApi.mcid = null;
		SmartApi.loginServer = null;
		SmartApi.transport = null;
	}

	public static void addListener(Listener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public static void clearListeners() {
		listeners.clear();
	}

	public static void registerServer(ServerInfo server) {
		if (server == null) {
			throw new RuntimeException("Server is null");
		}
		ApiChannel.connect(server);
	}

	/**
	 * login_server is stored in extra, not in loginServer.
	 */
	public static void addManualServer(String label, String mcid, String ip,
			int port, String login_server) {
		ServerInfo server = new ServerInfo();
		server.label = label;
		server.mcid = mcid;
		server.host = ip;
		server.port = port;
		server.extra = login_server;
		registerServer(server);
	}

	public static void disconnect() {
		if (transport != null) {
			transport.close();
		}
	}

	public static Set<Listener> getListeners() {
		return listeners;
	}

	/**
	 * Never returns null: when there is no transport, a new empty set is returned.
	 */
	public static Set<Connection> getServers() {
		if (transport == null) {
			return new HashSet<Connection>();
		} else {
			return transport.getConnections();
		}
	}

	public static Context getContext() {
		return SmartApi.context;
	}

	public static String getLoginServer() {
		return SmartApi.loginServer;
	}

	public static String getMcid() {
		return SmartApi.mcid;
	}

	public static String getPassword() {
		return SmartApi.password;
	}

	public static String getUsername() {
		return SmartApi.username;
	}

	public static boolean isRunning() {
		return SmartApi.running;
	}

	public static void log(String msg) {
		if (DebugMode.isDebug()) {
			System.out.println("SmartApi:" + msg);
		}
		LogBuffer.getInstance().add("SmartApi:" + msg);
	}

	public static void removeListener(Listener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Reads the stored context and credentials before stop clears them, then starts again with
	 * them. Also sets running, so monitoring applies afterwards.
	 */
	public static void restart() {
		synchronized (SmartApi.lock) {
			try {
				SmartApi.running = true;
				Context ctx = SmartApi.getContext();
				String u = SmartApi.getUsername();
				String p = SmartApi.getPassword();
				String mcid = SmartApi.getMcid();
				String loginServer = SmartApi.getLoginServer();
				SmartApi.stop();
				SmartApi.start(ctx, u, p, mcid, loginServer);
				log("SmartApi.restartServer()");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static void sendMessage(JSONObject message) {
		if (message == null) {
			return;
		}
		if (transport != null) {
			transport.send(message);
		}
	}

	/**
	 * Closes any previous transport before replacing it.
	 */
	public static void setTransport(ApiChannel transport) {
		if (SmartApi.transport != null) {
			SmartApi.transport.close();
			SmartApi.transport = null;
		}
		SmartApi.transport = transport;
	}

	/**
	 * Builds a new sender and receiver only when one of them is missing. The receiver listens
	 * first so its port can be handed to the sender. On failure both are stopped and nulled, so
	 * the next call starts over.
	 */
	public static void startSearch(Context context) {
		Log.d("itvappremote", "SmartApi.startSearche()");
		try {
			if (searchManager == null || searchHelper == null) {
				searchManager = new SearchSender(context);
				searchHelper = new SearchReceiver();
				searchHelper.startListening();
				int port = searchHelper.getPort();
				searchManager.startSearch(port);
			}
		} catch (Exception e) {
			if (searchManager != null) {
				try {
					searchManager.stopSearch();
				} catch (Exception ex) {

				}
				searchManager = null;
			}
			if (searchHelper != null) {
				try {
					searchHelper.stopListening();
				} catch (Exception ex) {

				}
				searchHelper = null;
			}
		}
	}

	/**
	 * Does nothing when already running. The status thread is started even if start failed, so it
	 * can retry on its next check.
	 */
	public static void startWithMonitor(Context context, String localeUsername,
			String localePassword, String localeMcid, String loginServer) {
		synchronized (SmartApi.lock) {
			if (SmartApi.running) {
				return;
			}
			SmartApi.running = true;
			SmartApi.start(context, localeUsername, localePassword, localeMcid,
					loginServer);
			statusThread = new StatusCheckThread();
			statusThread.start();
		}
	}

	public static void stopSearch() {
		if (searchManager != null) {
			try {
				searchManager.stopSearch();
			} catch (Exception e) {
			}
			searchManager = null;
		}
		if (searchHelper != null) {
			try {
				searchHelper.stopListening();
			} catch (Exception e) {

			}
			searchHelper = null;
		}
	}

	public static void stopWithMonitor() {
		synchronized (SmartApi.lock) {
			if (SmartApi.running == false) {
				return;
			}
			// The monitor stops first so it cannot restart the service while stop runs.
			if (statusThread != null) {
				statusThread.stopChecking();
				statusThread = null;
			}
			SmartApi.running = false;
			SmartApi.stop();
		}
	}
}

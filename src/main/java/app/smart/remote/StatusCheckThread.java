/*
 * Daemon thread that checks every five seconds that the search server and accept thread are alive
 * and that the local IP is unchanged, and calls SmartApi.restart when they are not. stopChecking
 * ends the loop and wakes the wait early.
 */
package app.smart.remote;

import app.device.NetworkUtils;
import app.adverts.net.StringUtils;

public class StatusCheckThread extends Thread {
	public volatile boolean running = false;
	public String lastNetwork = null;

	public StatusCheckThread() {
		setName("SmartApi StatusCheckThread");
		lastNetwork = NetworkUtils.getLocalIp();
		setDaemon(true);
		running = true;
	}

	public void stopChecking() {
		synchronized (this) {
			running = false;
			notifyAll();
		}
	}

	public void run() {
		while (running) {
			try {
				boolean needRestartServerAndClient = false;

				synchronized (SmartApi.lock) {
					if (SmartApi.serverThread == null
							|| SmartApi.serverThread.isStopped()) {
						needRestartServerAndClient = true;
					}
					if (SmartApi.network == null || SmartApi.network.isStopped()) {
						needRestartServerAndClient = true;
					}
					// A changed or blank IP tears both pieces down at once and records the new
					// value. With a blank IP no restart follows, so the service stays down until
					// an address returns.
					String curNetwork = NetworkUtils.getLocalIp();
					if (!StringUtils.equalsTrimmedIgnoreCase(curNetwork,
							lastNetwork) || StringUtils.isBlank(curNetwork)) {
						needRestartServerAndClient = true;
						if (SmartApi.serverThread != null) {
							SmartApi.serverThread.stopServer();
							SmartApi.serverThread = null;
						}
						if (SmartApi.network != null) {
							SmartApi.network.stopAccepting();
							SmartApi.network = null;
						}
						this.lastNetwork = curNetwork;
					}
				}
				// restart is called after the lock is released; it takes the lock itself.
				if (SmartApi.isRunning() && needRestartServerAndClient&&
						!StringUtils.isBlank(NetworkUtils.getLocalIp())) {
					SmartApi.restart();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				synchronized (this) {
					try {
						wait(5000L);
					} catch (InterruptedException e) {

					}
				}
			}
		}
	}
}

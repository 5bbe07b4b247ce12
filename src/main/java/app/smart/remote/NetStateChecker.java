/*
 * Watches the local network and calls SmartApi.restart when it changes. run binds a ServerSocket
 * from port 12121 upward; a helper thread connects to it over the local IP, while a second thread
 * polls the local IP every second. The main thread accepts that loopback socket and blocks reading
 * it. start waits on this object until the helper's connect attempt clears connecting, and release
 * waits the same way before closing every socket. Restarts happen only while started is true, so
 * release suppresses them.
 */
package app.smart.remote;

import app.base.DebugMode;
import app.device.NetworkUtils;
import app.adverts.net.StringUtils;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetStateChecker extends Thread {

	/**
	 * True from start() until the self-connect attempt ends or run fails; start and release both
	 * wait on this object while it is set.
	 */
	public volatile boolean connecting = false;
	public volatile boolean started = false;

	public String localIp = null;
    public int port = 12121;

    public ServerSocket serverSocket = null;
    public Socket acceptSocket = null;
    public Socket connectSocket = null;
    public InputStream serverReadStream = null;

	private void log(String message) {
		if(DebugMode.isDebug()) {
			System.out.println("NetState:" + message);
		}
		LogBuffer.getInstance().add("NetState:" + message);
	}

	public void release() {
		synchronized (this) {
			try {
				// Waiting here keeps release from closing sockets that the startup connect is
				// still using.
				if(connecting)
    				wait();
			} catch(InterruptedException ex) {
			}
			log("release");
			started = false;
			try {
    			// Closing the stream and sockets wakes the blocking accept or read in run; with
    			// started now false, its catch does not restart.
    			if(serverReadStream != null)
        			serverReadStream.close();
			} catch (Exception e) {
			}
			try {
    			if(connectSocket != null)
        			connectSocket.close();
			} catch (Exception e) {
			}
			try {
    			if(acceptSocket != null)
    			    acceptSocket.close();
			} catch (Exception e) {
			}
			try {
			    if(serverSocket != null)
                    serverSocket.close();
            } catch (Exception e) {
            }
		}
	}

	@Override
	public void run() {
		setName("NSC Thread");
		try {
		    while(true) {
		        try {
		            serverSocket = new ServerSocket(port);
		            break;
		        } catch(Throwable e) {
		            // Any bind failure moves to the next port; reaching 65534 ends run through the
		            // catch below.
		            port++;
		            if(port >= 65534) {
		                throw new IllegalStateException("not port");
		            }
		        }
		    }

            localIp = NetworkUtils.getLocalIp();

            if(StringUtils.isBlank(localIp)) {
                throw new RuntimeException("get Local IP Error");
            }
		    new Thread(){
		        public void run() {
		            setName("NSC subThread");
		            boolean result = true;
		            try {
		                if(serverSocket != null) {
		                    connectSocket = new Socket();
		                    // Connects to this host's own listening port with a 3 second timeout;
		                    // a failure means the local address cannot be reached.
		                    connectSocket.connect(new InetSocketAddress(localIp, port), 3000);
		                }
		            } catch(Throwable e) {
		                // Both outcomes clear connecting and notify, which releases start() and
		                // any waiting release().
		                synchronized (NetStateChecker.this) {
                            connecting = false;
                            NetStateChecker.this.notifyAll();
                        }
		                result = false;
		            }
		            if(result) {
		                synchronized (NetStateChecker.this) {
		                    connecting = false;
		                    NetStateChecker.this.notifyAll();
		                }
		            }

		            // A failed self-connect during an active session triggers a restart.
		            if(started && !result) {
		                SmartApi.restart();
		            }

		            log("NSC subThread Die");
		        };
		    }.start();
		    new Thread(new Runnable() {

                @Override
                public void run() {
                    // Inside this Runnable, setName resolves to the enclosing NetStateChecker
                    // thread.
                    setName("IPCheckThread");
                    log("IPCheckThread run~");
                    while(started) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Compares the IP found when run began with the current one; a change
                        // leaves the loop, and the code below restarts while started.
                        if(!StringUtils.isBlank(localIp) && !localIp.equals(NetworkUtils.getLocalIp())) {
                            log("IPChange:" + localIp + "/" + NetworkUtils.getLocalIp());
                            break;
                        }
                    }
                    if(started) {
                        SmartApi.restart();
                    }
                }
            }).start();
		    log("acceptSocket.accept()");
            acceptSocket = serverSocket.accept();
            serverReadStream = acceptSocket.getInputStream();
            log("server ready");
            // Blocks until the loopback peer closes or release closes the stream.
            serverReadStream.read();
		} catch(Throwable e) {
			// Wakes start() if setup failed before the helper thread could do so.
			synchronized (this) {
				connecting = false;
				notifyAll();
			}
			if(started) {
			    SmartApi.restart();
			}
		}
	}

	@Override
	public void start() {
		synchronized (this) {
			try {
				// A startup still in progress is waited out first; the thread is then started only
				// if no session is active.
				if(connecting)
    				wait();
	    		if(!started) {
	    			connecting = true;
	    			started = true;
	    			super.start();
	    			// Blocks the caller until the self-connect attempt finishes or run fails,
	    			// since both paths notify.
	    			wait();
	    		}
			} catch(InterruptedException ex) {
			}
		}
	}
}

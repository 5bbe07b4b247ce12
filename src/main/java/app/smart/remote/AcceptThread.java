/*
 * Runs the server-side TCP accept loop. startAccepting binds a ServerSocket at
 * SmartApi.responsePort, records the local IP and bound port, and then starts this thread. Each
 * accepted socket becomes a Connection with its own ReadThread feeding the shared ServerChannel,
 * and listeners get onDeviceFound on the main handler. stopAccepting closes the socket to break
 * accept() and waits on this object until run has cleaned up and called notifyAll. Because a
 * Thread can be started only once, one instance serves a single accept session.
 */
package app.smart.remote;

import app.device.NetworkUtils;
import app.adverts.net.StringUtils;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

public class AcceptThread extends Thread {
	
	/**
	 * Starts true and is set false only inside startAccepting; any failure in the accept loop sets
	 * it back to true, which ends run.
	 */
	public volatile boolean stopped = true;
	
	public volatile ServerChannel channel = null;
	
	public ServerSocket serverSocket = null;

    public String localIp = null;
    public int localPort = 0;
	
	public AcceptThread(ServerChannel channel) {
		super();
		super.setName("SmartApi ConnentAcceptThread");
		this.channel = channel;
	}
	
	public String getLocalIp() {
	    return localIp;
	}
	
	public int getLocalPort() {
	    return localPort;
	}
	
	public boolean isStopped() {
		return stopped;
	}
	
	public void startAccepting() {
		if(!stopped)
			return;
		synchronized(this) {
			try {
				stopped = false;

				// 端口被占用时换下一个端口重试
				while(true) {
					try {
						serverSocket =  new ServerSocket(SmartApi.responsePort);
						break;
					} catch (BindException e) {
						if(SmartApi.responsePort >= 65534) {
							throw new RuntimeException(e);
						}
						SmartApi.responsePort++;
					}
				}

                localIp = NetworkUtils.getLocalIp();

				if(StringUtils.isBlank(localIp)) {
                    throw new RuntimeException("get Local IP Error");
                }

                // The actual bound port is read back from the socket, because the requested value
                // may have been bumped above.
                localPort = serverSocket.getLocalPort();

				super.start();
			} catch (Exception e) {
				try {
					if(serverSocket != null)
						serverSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				serverSocket = null;
				channel = null;
                localIp = null;
                localPort = 0;
				stopped = true;
				throw new RuntimeException(e);
			}
		}
	}
	
	public void stopAccepting() {
		if(stopped)
			return;
		synchronized(this) {
			// Closing while holding the lock makes accept() throw in run. Run's cleanup block
			// needs this same lock, so its notifyAll can come only after the wait below has
			// released it.
			stopped = true;
			try {
				if(serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if(serverSocket != null) {
					wait();
				}
			} catch (InterruptedException e) {
			}
			serverSocket = null;
			channel = null;
            localIp = null;
            localPort = 0;
		}
	}

	@Override
	public void run() {
		// 等待client连接
		while(!stopped) {
			try {
				// Blocks until a client connects or stopAccepting closes the socket.
				Socket socket = serverSocket.accept();
				Connection connection = new Connection();
				connection.setIp(socket.getInetAddress().getHostAddress());
				connection.setPort(socket.getPort());
				connection.setSocket(socket);
				// setSocket leaves the connection unconnected if its streams cannot be opened;
				// such sockets get no reader and no listener event.
				if(connection.isConnected()) {
					new ReadThread(channel, connection).start();
					channel.addConnection(connection);
					SmartApi.mainHandler.post(new AcceptNotifyTask(connection));
				}
			} catch (Exception e) {
				LogBuffer.getInstance().add("ConnentAcceptThread:" + e.getMessage());
				e.printStackTrace();
				// Any exception ends the loop, including the one raised when stopAccepting closes
				// the socket.
				if(!stopped) {
					stopped = true;
				}
			}
		}
		synchronized(this) {
			try {
			if(serverSocket != null) {
				serverSocket.close();
			}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Wakes stopAccepting, which waits while serverSocket was non-null.
			notifyAll();
			serverSocket = null;
			channel = null;
            localIp = null;
            localPort = 0;
		}
	}
	
	public class AcceptNotifyTask implements Runnable {
		public Connection connection;
		public AcceptNotifyTask(Connection connection) {
			this.connection = connection;
		}
		
		@Override
		public void run() {
			// Each listener runs in its own try, so one that throws does not stop the others from
			// being told.
			for(Listener listener : SmartApi.getListeners()) {
				try {
					listener.onDeviceFound(connection);
				} catch (Exception e) {
				}
			}
		}
	}
}

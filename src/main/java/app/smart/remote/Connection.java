/*
 * Holds one TCP socket with its input and output streams, plus the peer's id, address and port.
 * setSocket fills in the streams, and isConnected requires the socket and both streams. close
 * releases all three and tells listeners the device was lost. Reader, sender and accept code all
 * share one instance.
 */
package app.smart.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class Connection {
	
	public String id = null;
	public String ip = null;
	public int port = -1;
	public Socket socket = null;
	public OutputStream outputStream = null;
	public InputStream inputStream = null;
	public int localPort;
	
	public Connection() {
		super();
	}
	
	/**
	 * Synchronized and guarded by the socket check, so repeated or concurrent calls close the
	 * socket once and post onDeviceLost at most once per socket.
	 */
	public synchronized void close() {
		if(socket == null)
			return;
		// 关闭输出流
		OutputStream os = getOutputStream();
		// Each stream and the socket are closed in separate tries, so a failure on one still lets
		// the rest close.
		if(os != null) {
			try {
				os.close();
			} catch(Exception ex) {
			}
		}
		outputStream = null;
		// 关闭输入流
		InputStream iStream = getInputStream();
		if(iStream != null) {
			try {
				iStream.close();
			} catch(Exception ex) {
			}
		}
		inputStream = null;
		// 关闭Socket
		Socket socket = getSocket();
		if(socket != null) {
			try {
				socket.close();
			} catch(Exception ex) {
			}
		}
		this.socket = null;

		// Posted after the fields are cleared, so isConnected is already false when onDeviceLost
		// runs.
		SmartApi.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for(Listener listener : SmartApi.getListeners()) {
					try {
						listener.onDeviceLost(Connection.this);
					} catch (Exception e) {
					}
				}
			}
		});
	}
	
	public String getId() {
		return id;
	}
	
	public InputStream getInputStream() {
		return inputStream;
	}
	
	public String getIp() {
		return ip;
	}
	
	public OutputStream getOutputStream() {
		return outputStream;
	}
	
	public int getPort() {
		return port;
	}
	
	public Socket getSocket() {
		return socket;
	}

	public int getLocalPort() {
		return localPort;
	}

	public boolean isConnected() {
		return inputStream != null && outputStream != null && socket != null;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public void setSocket(Socket socket) {
		try {
			// The socket is assigned before the streams are fetched, so close on an IOException
			// below has a socket to close and reports the loss.
			this.socket = socket;
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
		} catch (IOException e) {
			close();
		}
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	@Override
	public String toString() {
		return ip + " : " + port;
	}
}

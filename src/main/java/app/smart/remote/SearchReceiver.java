/*
 * Listens for UDP discovery replies on port 45232 or the next free port. startListening binds the
 * socket and runs this object's run on a new Thread. run parses each datagram via
 * SearchServerThread.parsePacket and, for "stb_info" replies, builds a ServerInfo posted to
 * listeners as onServerFound. The running flag is inverted: true means idle and false means
 * listening. stopListening closes the socket and waits until run's cleanup notifies.
 */
package app.smart.remote;

import android.util.Log;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.json.JSONObject;

/**
 * 客户端接收服务器广播线程
 * 
 * 在客户端，启动一个udp线程，接收服务器发来的udp包，
 * 确定服务器ip地址
 */
public class SearchReceiver extends Thread {
	public static final int BUFFER_SIZE = 1024;
	public byte[] buffer = new byte[BUFFER_SIZE];
	public DatagramSocket socket = null;
	
	/**
	 * Bumped past busy ports by startListening and kept, so getPort reports the port actually
	 * bound.
	 */
	public int port = 45232;
	
	public volatile boolean running = true;
	
	public SearchReceiver() {
		setName("ClientReadSearchManager");
	}
	
	private boolean isBlank(String txt) {
		return txt == null || txt.isEmpty();
	}
	
	/**
	 * 获取监听的端口
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * 获取运行状态
	 */
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * 停止接收
	 */
	public void stopListening() {
		// 无需停止
		if(running)
			return;
		
		synchronized (this) {
			running = true;
			// Closing the socket makes receive throw in run, whose catch then sees a closed socket
			// and ends the loop.
			if (socket != null) {
				if(!socket.isClosed())
					socket.close();
				socket.disconnect();
            }
			
			try {
				if(socket != null) {
					wait();
				}
			} catch (InterruptedException e) {
			}
			socket = null;
		}
	}
	
	/**
	 * 开始接收
	 */
	public void startListening() {
		// 非初始化状态，无需start
		if(!running) {
			Log.d("itvappremote", "ClientReadSearchThread startRead() failed");
			return;
		}
		synchronized (this) {
			running = false;
			
			while(true) {
				try {
					socket = new DatagramSocket(port);
					// Wrapping this Runnable in a new Thread lets startListening run again after a
					// stop, which a second start() on this Thread would not allow.
					new Thread(this, getName()).start();
					return;
				} catch (BindException e) {
					port++;
				} catch (Exception e) {
					if (socket != null) {
                        socket.close();
                    }
					socket = null;
					running = true;
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	public void run() {
		Log.d("itvappremote", "ClientReadSearchThread run() success");
		while(!running) {
			try {
				DatagramPacket dgram = new DatagramPacket(buffer, buffer.length);
				socket.setReceiveBufferSize(BUFFER_SIZE);
				socket.receive(dgram);
				JSONObject jsonObject = SearchServerThread.parsePacket(dgram);
				
				if(jsonObject != null){
				    if("stb_info".equals(jsonObject.optString("a"))){
				        // "username" becomes label, "password" becomes loginServer, and
				        // "login_server" becomes extra. "mcid", "ip" and "port" map to the
				        // like-named fields, and lastSeen is the receive time.
				        ServerInfo item = new ServerInfo();
						item.lastSeen = System.currentTimeMillis();
						item.label = jsonObject.optString("username");
				        item.loginServer = jsonObject.optString("password");
			            item.mcid = jsonObject.optString("mcid");
			            item.host = jsonObject.optString("ip");
			            item.port = jsonObject.optInt("port");
			            String v = jsonObject.optString("v");
			            if(!isBlank(v)){
			                // "v" is parsed as a number and truncated, so "2.5" gives status 2; a
			                // non-numeric value throws and the datagram is dropped.
			                item.status = (int) Double.parseDouble(v);
			            }
			            item.extra = jsonObject.optString("login_server");
			            SmartApi.mainHandler.post(new ReceiveTask(item));
				    }
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Only a closed socket ends the loop; other errors, such as a bad packet, move on
				// to the next datagram.
				if(!running && socket.isClosed()) {
					running = true;
				}
			}
		}
		
		// 关闭socket
		synchronized (this) {
			if (socket != null) {
				if(!socket.isClosed())
					socket.close();
				socket.disconnect();
            }
			// Releases stopListening from its wait.
			notifyAll();
			socket = null;
		}
	}
	
	public static class ReceiveTask implements Runnable {
		public ServerInfo message = null;
		
		public ReceiveTask(ServerInfo info) {
			message = info;
		}
		
		public void run() {
			for(Listener listener : SmartApi.getListeners()) {
				try {
					listener.onServerFound(message);
				} catch (Exception e) {
				}
			}
		}
	}
}

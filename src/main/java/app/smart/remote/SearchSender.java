/*
 * Broadcasts a discovery request over UDP once a second. startSearch derives the broadcast address
 * from the Wi-Fi DHCP address and netmask through IpUtils, frames a JSON search message carrying
 * the caller's port, and starts this thread, which repeats the send until stopped. As in
 * SearchReceiver, running true means idle. stopSearch flips the flag and waits for run to clean up
 * and notify.
 */
package app.smart.remote;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

/**
 * 在客户端，启动一个udp线程，向广播地址的特定端口
 * 每秒发送一次搜索udp包。
 */
public class SearchSender extends Thread {
	
	public Context context = null;
	public DatagramSocket socket = null;
	public DatagramPacket packet = null;
	
	public volatile boolean running = true;
	
	/**
	 * 获取运行状态
	 */
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * 停止发送udp
	 */
	public void stopSearch() {
		// 无需停止
		if(running)
			return;
		
		synchronized(this) {
			running = true;
			
			// run notices running is true within its one-second sleep, then cleans up and notifies
			// the wait below.
			if(socket != null)
				socket.close();
			
			try {
				if(socket != null) {
					wait();
				}
			} catch (InterruptedException e) {
			}
			
			socket = null;
			packet = null;
			context = null;
		}
	}
	
	/**
	 * 开始发送udp
	 */
	public void startSearch(int port) {
		// 非初始化状态，无需start
		if(!running) {
			Log.d("itvappremote", "ClientSendSearchThread startRead() failed");
			return;
		}
		synchronized(this) {
			try {
				// Set before setup so a second caller returns early; every failure below puts it
				// back.
				running = false;
				
				// 目标广播地址
				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
				String localIp = Formatter.formatIpAddress(dhcpInfo.ipAddress);
				String netmask = Formatter.formatIpAddress(dhcpInfo.netmask);
				String broadAddress = IpUtils.broadcastAddress(localIp,  netmask);
				// A null or blank broadcast address is turned into an exception and handled by the
				// catch below.
				if(broadAddress == null || broadAddress.trim().length() == 0) {
					throw new NullPointerException("broadAddress is null");
				}
				InetAddress target = InetAddress.getByName(broadAddress);
				
				// 创建或打开用户发送和接收的Socket
				socket = new DatagramSocket();
				
				JSONObject content = new JSONObject();
				// The message carries action "search", this device's IP and the port passed in,
				// framed by PacketUtils.buildPacket.
				content.put("a", "search");
				content.put("ip", localIp);
				content.put("port", port);
				byte[] data = PacketUtils.buildPacket(content);
				// 创建UDP数据报包
				packet = new DatagramPacket(data, data.length, target, SmartApi.SEARCH_PORT);
				// A Thread can be started only once, so each SearchSender instance runs one search
				// session.
				super.start();
			} catch (Exception e) {
				if (socket != null) {
					socket.close();
                }
				socket = null;
				packet = null;
				context = null;
				Log.d("itvappremote", "ClientSendSearchThread startRead() failed" + e.getMessage());
				running = true;
				throw new RuntimeException(e);
			}
		}
	}
	
	public SearchSender(Context context) {
		super();
		this.context = context;
		this.setName("ClientSendSearchManager");
	}
	
	@Override
	public void run() {
		Log.d("itvappremote", "ClientSendSearchThread run() success");
		while (!running) {
			try {
				socket.send(packet);
			} catch (Exception e) {
				e.printStackTrace();
				// A send failure stops the loop.
				if(!running) {
					running = true;
				}
			}
			
			try { // 1S发送一次UDP请求广播
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		
		synchronized(this) {
			if(socket != null)
				socket.close();
			// Wakes stopSearch from its wait.
			notifyAll();
			socket = null;
			packet = null;
			context = null;
		}
	}
}

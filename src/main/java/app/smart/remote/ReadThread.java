/*
 * Reads length-prefixed JSON frames from one Connection and hands each decoded object to its
 * ApiChannel, looping until the connection closes.
 */
package app.smart.remote;

import java.io.DataInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class ReadThread extends Thread {
	
	public ApiChannel apiChannel = null;
	public Connection connection = null;
	
	public ReadThread(ApiChannel channel, Connection connection) {
		super();
		// throw null raises a NullPointerException, so a missing argument fails here rather than
		// inside run.
		if(channel == null)
			throw null;
		if(connection == null)
			throw null;
		this.apiChannel = channel;
		this.connection = connection;
		super.setName("SmartApi Read");
	}

	@Override
	public void run() {
		byte[] buf = new byte[4];
		byte[] dataBuf = new byte[2000];
		while(connection.isConnected()) {
			try {
				InputStream is = connection.getInputStream();
				if(is == null) {
					Thread.sleep(500);
					continue;
				}
				// readFully throws EOFException when the box closes the link, which closes the
				// connection below and ends the loop.
				DataInputStream dis = new DataInputStream(is);
				dis.readFully(buf, 0, 4);
				// The 4-byte header gives the body length, decoded by PacketUtils.bytesToInt.
				int dataLength = PacketUtils.bytesToInt(buf);
				// Bodies of 1 to 2000 bytes are decoded as UTF-8 JSON; a zero or negative length
				// reads only the header.
				if(dataLength > 0 && dataLength <= 2000) {
					dis.readFully(dataBuf, 0, dataLength);
					String contentTxt = new String(dataBuf, 0, dataLength, "UTF-8");
					JSONObject jsonObject = new JSONObject(contentTxt);
					apiChannel.dispatchMessage(jsonObject);
				} else if(dataLength > 2000) {
					// Oversized bodies are read and discarded in 2000-byte chunks so the next
					// header stays aligned; a length of 4500 reads 2000, 2000 and then 500 bytes.
					int remaining = dataLength;
					while(remaining > 0) {
						int n = Math.min(remaining, dataBuf.length);
						dis.readFully(dataBuf, 0, n);
						remaining -= n;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Bad JSON or a stream error closes the connection, which makes isConnected false
				// and ends the loop.
				connection.close();
			}
		}
	}
}

/*
 * Frames JSON messages for the network as a length prefix plus text, and converts between an int
 * and its 4-byte big-endian form; also gives a timestamp for log lines.
 */
package app.smart.remote;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PacketUtils {
	// packet layout: 4-byte big-endian length followed by the UTF-8 JSON text
	public static byte[] buildPacket(JSONObject json){
		byte[] data = null;
		if(json==null){
			return null;
		}
		try {
			json.put("v", SmartApi.VERSION);
			byte[] json_data = json.toString().getBytes(SmartApi.CHARSET);
			byte[] len_data = PacketUtils.intToBytes(json_data.length);
			data = new byte[len_data.length+json_data.length];
			System.arraycopy(len_data, 0, data, 0, len_data.length);
			System.arraycopy(json_data, 0, data, len_data.length, json_data.length);
		} catch (Exception e) {
		}
		return data;
	}
	public static String currentTimeString(){
		SimpleDateFormat format = new SimpleDateFormat("MMdd HH:mm:ss", Locale.CHINA);
		return format.format(new Date(System.currentTimeMillis()));
	}
	
	public static byte[] intToBytes(int data){
		byte[] r_data = new byte[4];
		r_data[0] = (byte)((data >> 24) & 0xff);
		r_data[1] = (byte)((data >> 16) & 0xff);
		r_data[2] = (byte)((data >> 8) & 0xff);
		r_data[3] = (byte)((data) & 0xff);
		return r_data;
	}
	
	/**
	 * Reverses intToBytes: {0,0,1,2} gives 258. Null or any length other than 4 yields 0.
	 */
	public static int bytesToInt(byte[] data){
		int value = 0;
		if(data==null||data.length!=4){
			return value;
		}
		for(int i=0;i<4;i++){
			int shift = (4-(i+1)) * 8;
			value += (data[i] & 0xff) << shift;
		}
		return value;
	}
}

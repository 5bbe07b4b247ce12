/*
 * Describes one discovered or manually added server. It is serializable and cloneable, sorted by
 * host and compared for equality by host and port.
 */
package app.smart.remote;

import java.io.Serializable;

public class ServerInfo implements Serializable, Comparable<ServerInfo>,Cloneable{

	public static final long serialVersionUID = 1L;
	public String host = null;
	public String label = null;
	public String loginServer = null;
	public String mcid = null;
	/**
	 * port and lastSeen start at -1 and status at 1 until set.
	 */
	public int port = -1;
	public String extra = null;
	public long lastSeen = -1L;
	public int status = 1;

	public int compareTo(ServerInfo that) {
		if (that == null) {
			return -1;
		}

		String thatHost = that.getHost();
		String thisHost = getHost();

		if (thatHost == null && thisHost == null) {
			return 0;
		} else if (thatHost == null) {
			return -1;
		} else if (thisHost == null) {
			return 1;
		} else {
			return thisHost.compareTo(thatHost);
		}
	}

	public String getHost() {
		return host;
	}

	public Object clone() {
		try {
			ServerInfo si = (ServerInfo)super.clone();
			si.host = "" + host;
			si.label = "" + label;
			si.loginServer = "" + loginServer;
			si.mcid = "" + mcid;
			si.port = port;
			si.extra = "" + extra;
			si.lastSeen = lastSeen;
			si.status = status;
			return si;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getExtra(){
		return extra;
	}
	
	/**
	 * Equal when toString matches, that is, the same host and port; label, mcid and the other
	 * fields are ignored.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof ServerInfo) {
			String thatStr = obj.toString();
			String thisStr = toString();
			return thisStr.equals(thatStr);
		}
		return false;
	}

	public String getMcid() {
		return mcid;
	}

	public String getLoginServer() {
		return loginServer;
	}

	public int getPort() {
		return port;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}

	public String getLabel() {
		return label;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String toString() {
		return host + " : " + port;
	}
}

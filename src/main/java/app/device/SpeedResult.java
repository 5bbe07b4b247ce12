/*
 * Holds the three millisecond timings that measureSpeed records. dnsTime is counted from its own
 * start mark. connectTime and firstByteTime are both counted from the mark taken before
 * connecting. A field stays 0 when its step was not reached.
 */
package app.device;

public class SpeedResult {

    /**
     * DNS 节点
     */
    public long dnsTime;
    /**
     * 连接节点
     */
    public long connectTime;

    /**
     * 首包节点
     */
    public long firstByteTime;

    public SpeedResult() {

    }

    public long getConnectTime() {
        return connectTime;
    }

    public long getDnsTime() {
        return dnsTime;
    }

    public long getFirstByteTime() {
        return firstByteTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public void setDnsTime(long dnsTime) {
        this.dnsTime = dnsTime;
    }

    public void setFirstByteTime(long firstByteTime) {
        this.firstByteTime = firstByteTime;
    }

    @Override
    public String toString() {

        return "ResultEntity [dnsTime=" + dnsTime + ", connectTime="
                + connectTime + ", firstByteTime=" + firstByteTime + "]";
    }
}

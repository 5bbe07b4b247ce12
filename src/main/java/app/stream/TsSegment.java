/*
 * One TS segment of a rendition: its seqId, byte size, duration, url and bitrate, plus optional
 * cached data and key arrays kept by reference.
 */
package app.stream;

//流化ts分片
public class TsSegment {
	public int seqId;
	public int size;
	public String url;
	public byte[] data; //缓存ts数据
	public int bitrate;
	public int duration; //持续时间
	public byte[] key;

	public TsSegment(int seqId, int size, int duration, String url, int bitrate, byte[] data, byte[] key) {
		this.bitrate = bitrate;
		this.seqId = seqId;
		this.duration = duration;
		this.size = size;
		this.url = url;

		this.key = key;
		this.data = data;
	}
}

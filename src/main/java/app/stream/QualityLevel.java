/*
 * Quality choices with integer codes: fixed and adaptive levels 0 to 3, Unavailable as 99, and
 * BitrateN as 100 plus N.
 */
package app.stream;

public enum QualityLevel {
	Level2Low(0), //流畅
	Level2High(1), //高质量
	RAWithLow(2), //自适应带流畅
	RAWithHigh(3), //自适应带高清
	Unavailable(99),
	Bitrate0(100),
	Bitrate1(101),
	Bitrate2(102),
	Bitrate3(103),
	Bitrate4(104),
	Bitrate5(105),
	Bitrate6(106),
	Bitrate7(107),
	Bitrate8(108),
	Bitrate9(109);

	public final int value;

	QualityLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}

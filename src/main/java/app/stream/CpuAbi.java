/*
 * Processor ABI choices with fixed integer codes, automatic being 0 and specific ABIs 1 through 7.
 */
package app.stream;

public enum CpuAbi {
    automatic(0),
    arm64_v8a(1),
    armeabi(2),
    armeabi_v7a(3),
    mips(4),
    mips64(5),
    x86(6),
    x86_64(7);

    public final int value;

    CpuAbi(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

/*
 * Piped input stream whose available() reports the public counter ba, which callers must keep
 * updated.
 */
package app.hls;

import java.io.IOException;
import java.io.PipedInputStream;

public class BufferedPipeStream extends PipedInputStream {
    public int ba = 0;

    // reports the tracked count instead of the pipe's buffered bytes
    public synchronized int available() throws IOException {
        return ba;
    }
}

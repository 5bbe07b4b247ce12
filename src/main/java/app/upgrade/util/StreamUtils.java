/*
 * Closes or releases many kinds of resources through one entry point. These include cursors, HTTP
 * connections, streams, readers, files, channels and processes. closeWithTag picks the release
 * action by runtime type and logs IOExceptions under a tag instead of throwing them. The other
 * methods supply a default tag or loop over several resources.
 */
package app.upgrade.util;

import android.database.Cursor;

import app.upgrade.log.UpgradeLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public class StreamUtils {

	/**
	 * Closes the given stream quietly, without the caller having to use
	 * try/catch for the close() method.
	 * <p>
	 * Note that a stream may be null.
	 * 
	 * @param anyStream
	 *            the stream which needs to be close.
	 */
	public static void closeQuietly(Object anyStream) {
		// A null tag makes closeWithTag fall back to its default tag.
		closeWithTag(null, anyStream);
	}

	/**
	 * Closes the stream quietly.
	 * 
	 * @param aTag
	 *            the tag used to indicate where the warning/error is coming
	 *            from.
	 * @param anyStream
	 *            can be any kinds of streams.
	 */
	public static void closeWithTag(String aTag, Object anyStream) {
		if (anyStream == null) {
			return;
		}

		// isNullOrEmpty also treats the literal "null" as missing, so that tag is replaced too.
		aTag = StringUtils.isNullOrEmpty(aTag) ? "itv.upgrade.FinallyUtil"
				: aTag;

		try {
			// The branches are tested in order and only the first match runs. An object of any
			// type not listed is silently left alone.
			if (anyStream instanceof Cursor) {
				final Cursor c = (Cursor) anyStream;
				c.close();

			} else if (anyStream instanceof HttpURLConnection) {
				final HttpURLConnection c = (HttpURLConnection) anyStream;
				c.disconnect();
			}

			else if (anyStream instanceof OutputStream) {
				final OutputStream os = (OutputStream) anyStream;
				try {
					// A failed flush is logged, and close is still attempted, so the resource is
					// released even when buffered data is lost.
					os.flush();
				} catch (IOException ie) {

					UpgradeLogger.logWarn(aTag, ie.getMessage());
					ie.printStackTrace();
				}
				os.close();

			}

			else if (anyStream instanceof InputStream) {
				((InputStream) anyStream).close();
			} else if (anyStream instanceof RandomAccessFile) {
				((RandomAccessFile) anyStream).close();
			} else if (anyStream instanceof BufferedReader) {
				((BufferedReader) anyStream).close();
			} else if (anyStream instanceof InputStreamReader) {
				((InputStreamReader) anyStream).close();
			} else if (anyStream instanceof FileInputStream) {
				((FileInputStream) anyStream).close();
			} else if (anyStream instanceof FileOutputStream) {
				((FileOutputStream) anyStream).close();
			} else if (anyStream instanceof FileChannel) {
				((FileChannel) anyStream).close();
			} else if (anyStream instanceof CipherInputStream) {
				((CipherInputStream) anyStream).close();
			} else if (anyStream instanceof CipherOutputStream) {
				((CipherOutputStream) anyStream).close();
			} else if (anyStream instanceof ByteArrayOutputStream) {
				((ByteArrayOutputStream) anyStream).close();
			} else if (anyStream instanceof Process) {
				((Process) anyStream).destroy();
			}
		} catch (IOException e) {
			// Close failures are logged and swallowed. Only IOException is caught, so runtime
			// exceptions still reach the caller.
			UpgradeLogger.logError(aTag, e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Closes not only one but a list of streams.
	 * 
	 * @param aTag
	 * @param streams
	 *            a list of streams.
	 */
	public static void closeAllWithTag(String aTag, Object... streams) {

		// Each resource is closed independently. One failing close does not stop the rest, and
		// null entries are skipped.
		for (Object stream : streams) {
			closeWithTag(aTag, stream);
		}
	}

	/**
	 * Closes all the streams.
	 * 
	 * @param streams
	 */
	public static void closeAll(Object... streams) {
		// Same as closeAllWithTag with a null tag, so every close logs under the default tag.
		String aTag = null;

		for (Object stream : streams) {
			closeWithTag(aTag, stream);
		}
	}
}

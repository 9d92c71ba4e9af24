/*
 * Reads sync responses within fixed size limits. Whole bodies are capped at 1 MiB, and push-event
 * streams are split into lines of at most 65,535 chars.
 */
package app.iso.gk.sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class SyncResponseReader {
	public static final int MAX_BYTES = 1024 * 1024;

	private SyncResponseReader() {}

	public static byte[] read(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
		byte[] buffer = new byte[8192];
		int remaining = MAX_BYTES;
		while (remaining > 0) {
			// Each read asks for no more than the bytes still allowed, so the output never grows
			// beyond MAX_BYTES.
			int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
			if (read < 0) return out.toByteArray();
			if (read == 0) {
				// A zero-length read is retried with a single-byte read, which either returns a
				// byte or reports end of stream instead of looping without progress.
				int value = input.read();
				if (value < 0) return out.toByteArray();
				out.write(value);
				remaining--;
				continue;
			}
			out.write(buffer, 0, read);
			remaining -= read;
		}
		// The limit is reached, so one more byte is probed. A body of exactly 1,048,576 bytes is
		// returned, while any byte beyond that throws.
		if (input.read() != -1) throw new IOException("Queue response too large");
		return out.toByteArray();
	}

	public static final class EventLines {
		public static final int MAX_CHARS = 64 * 1024 - 1;

		private final Reader reader;
		private boolean skipLf;

		public EventLines(Reader reader) {this.reader = reader;}

		public String readLine() throws IOException {
			StringBuilder line = new StringBuilder(256);
			while (true) {
				int value = reader.read();
				// A line ending in "\r" sets skipLf, so a following "\n" is dropped even on the
				// next call. That way "\r\n" counts as one line break.
				if (skipLf) {
					skipLf = false;
					if (value == '\n') continue;
				}
				// At end of stream, pending text is returned. If nothing is pending, null means
				// there are no more lines, even right after a final line break.
				if (value < 0) return line.length() == 0 ? null : line.toString();
				if (value == '\n') return line.toString();
				if (value == '\r') {
					skipLf = true;
					return line.toString();
				}
				if (line.length() == MAX_CHARS) throw new IOException("Push event too large");
				line.append((char) value);
			}
		}
	}
}

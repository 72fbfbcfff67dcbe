package cattura.utils.io.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.LongConsumer;

/**
 * An {@code OutputStream} that writes through to another and, after each write, hands its callback the
 * number of bytes written so far.
 */
public class ProgressTrackingOutputStream extends FilterOutputStream {
	private final LongConsumer _progressCallback;
	private long _bytesWritten;

	/**
	 * @param outputStream     the stream to write to
	 * @param progressCallback called with the total number of bytes written after each write
	 */
	public ProgressTrackingOutputStream(OutputStream outputStream, LongConsumer progressCallback) {
		super(outputStream);
		_progressCallback = progressCallback;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		_bytesWritten++;
		_progressCallback.accept(_bytesWritten);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		_bytesWritten += len;
		_progressCallback.accept(_bytesWritten);
	}
}

package cattura.publishing.opencast.vos;

import java.io.File;

/**
 * {@link UploadProgress} represents the current status of a file upload.
 */
public class UploadProgress
{
	private final File _file;
	private final long _bytesWritten;
	private final double _progress;

	/**
	 * Creates a new {@link UploadProgress} for the given {@link File} and the number of bytes
	 * of this file written so far.
	 * @param file         the {@link #getFile()} to which the progress belongs
	 * @param bytesWritten the number of {@link #getBytesWritten() bytes written}
	 *                     so far
	 */
	public UploadProgress(final File file, final long bytesWritten)
	{
		_file = file;
		_bytesWritten = bytesWritten;
		// Computed once from the file length at construction, e.g. 250 of 1000 bytes gives 0.25;
		// an empty file yields NaN or Infinity.
		_progress = (double)_bytesWritten / _file.length();
	}

	public File getFile()
	{
		return _file;
	}

	public long getBytesWritten()
	{
		return _bytesWritten;
	}

	public double getProgress()
	{
		return _progress;
	}
}

package com.ralnoro.iquery.execution.relational.offline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamConstants;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

/**
 * PhysicalFileSupport provides methods only for the paging of data into and out of a persisted file system. It contains
 * no additional logic.
 *
 */
public class PhysicalFileSupport {
	/** The physical file to save the file blocks to. */
	private File _file = null;

	/** Handle to the physical file interface */
	private RandomAccessFile _randomAccessFile = null;

	/** Handle to the physical file channel object */
	private FileChannel _fileChannel = null;

	/** Maintains ordered info about chunks in the physical file Uses 0 based block IDs */
	private PhysicalFileIndex _index = new PhysicalFileIndex();

	/** Log4j logger for this class. */
	private static final Logger _logger = Logger.getLogger(PhysicalFileSupport.class);

	/**
	 * Create a new PhysicalFileSupport and set the underlying file.
	 *
	 * @param file
	 *            the file handle to use.
	 * @throws FileNotFoundException
	 */
	public PhysicalFileSupport(File file) throws FileNotFoundException {
		setFile(file);
		createFile();
	}

	/**
	 * Create a new random access file based on the file specified.
	 *
	 * @throws FileNotFoundException
	 */
	private void createFile() throws FileNotFoundException {
		// Mode "rw" creates the file if it does not exist; the file's removal is left to whoever
		// supplied it.
		_randomAccessFile = new RandomAccessFile(getFile(), "rw");
		_fileChannel = _randomAccessFile.getChannel();

		if (_logger.isInfoEnabled()) {
			_logger.info(Integer.toHexString(hashCode()) + ": Created new physical file support for "
					+ getFile().getAbsolutePath());
		}
	}

	/**
	 * Get the physical file.
	 *
	 * @return the physical file to save the file blocks to.
	 */
	public File getFile() {
		return _file;
	}

	/**
	 * Set the physical file to save the memory blocks to.
	 *
	 * @param file
	 *            the physical file to set.
	 */
	public void setFile(File file) {
		_file = file;
	}

	/**
	 * Write a memory buffer at the current position of the physical file
	 *
	 * @param memoryBuffer
	 *            in question.
	 * @throws IOException
	 */
	public void writeMemoryBuffer(MemoryBuffer memoryBuffer) throws IOException {
		// create a byte stream to write out the memory buffer into its serialized form
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		// write the memory buffer as a serialized byte stream
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

		// A fixed stream protocol keeps blocks readable by any ObjectInputStream in this JVM.
		objectOutputStream.useProtocolVersion(ObjectStreamConstants.PROTOCOL_VERSION_2);

		// get the file position prior to write to it
		long startPosition = _fileChannel.position();

		// serialize the memory buffer into the byte stream
		objectOutputStream.writeObject(memoryBuffer);

		// write the byte stream to the physical file
		_fileChannel.write(ByteBuffer.wrap(byteArrayOutputStream.toByteArray()));

		// get the file position now that it has been altered by the write
		long endPosition = _fileChannel.position();

		// record the location of the serialized memory buffer in the index
		_index.addChunk(startPosition, endPosition);

		if (_logger.isInfoEnabled()) {
			_logger.info(Integer.toHexString(hashCode()) + ": Wrote buffer to file at positions " + startPosition
					+ " to " + endPosition);
		}
	}

	/**
	 * Read a memory buffer from the physical file and rebuild the MemoryBuffer instance
	 *
	 * @return a memory buffer instance.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public MemoryBuffer readMemoryBuffer(int blockIndex) throws IOException, ClassNotFoundException {
		if (_logger.isInfoEnabled()) {
			_logger.info(Integer.toHexString(hashCode()) + ": Reading block #" + blockIndex + " to memory");
		}

		// Create a new ByteBuffer of required size and read in from file, starting at position indicated in index
		ByteBuffer byteBuffer = ByteBuffer.allocate(_index.getChunkSize(blockIndex));
		// A single positional read is assumed to fill the buffer, and it does not move the
		// channel's write position.
		_fileChannel.read(byteBuffer, _index.getPosition(blockIndex));

		// use the bytes read from the file to create the byte stream so the serialized memory buffer can be read back
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteBuffer.array());

		// read the stream and create a new object input stream, which can be used to rebuild the memory buffer instance
		ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);

		return ((MemoryBuffer) objectInputStream.readObject());
	}

	/**
	 * Close the random access file.
	 *
	 * @throws IOException
	 */
	public void close() throws IOException {
		// Closing the random access file also closes its channel.
		_randomAccessFile.close();

		if (_logger.isDebugEnabled()) {
			_logger.debug(Integer.toHexString(hashCode()) + ": Closed temp file");
		}
	}

	/**
	 * Get the number of memory buffers recorded in the file index.
	 *
	 * @return (int) number of active memory buffers within the file.
	 */
	public int getMemoryBufferCount() {
		return _index.getChunkCount();
	}

	/**
	 * Clear the random access file. Note that clearing the file will reset the physical file index object and allow the
	 * file to be fully reused.
	 *
	 * @throws IOException
	 */
	public void clear() throws IOException {
		_index.clear();
		// Truncating to zero also moves the channel position back to 0, so new blocks are written
		// from the start of the file.
		_fileChannel.truncate(0);
	}
}

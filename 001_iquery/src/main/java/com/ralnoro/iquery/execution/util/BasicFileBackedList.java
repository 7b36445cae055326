package com.ralnoro.iquery.execution.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A list kept in a temporary file as serialized {@link Chunk}s of a fixed number of elements;
 * only one chunk is in memory at a time. Elements are appended at the end and can be read and
 * replaced anywhere; a changed chunk is written back when another chunk is needed. Elements
 * must be serializable.
 *
 * @param <E> the element type
 */
public class BasicFileBackedList<E> extends AbstractList<E> implements FileBackedListInterface<E> {

    /** Elements per chunk when none is given. */
    public static final int DEFAULT_CHUNK_SIZE = 1000;

    private static final Logger _logger = Logger.getLogger(BasicFileBackedList.class);

    private final int _chunkSize;
    private final File _file;
    private RandomAccessFile _randomAccessFile;
    /**
     * Indexed by chunk number, each entry is {file offset, byte length}. A null entry marks a
     * chunk that so far exists only in memory.
     */
    private final List<long[]> _chunkLocations = new ArrayList<long[]>();
    /**
     * The only chunk held in memory. Every other chunk must already be in the file.
     */
    private Chunk _currentChunk;
    private int _size;

    /**
     * Creates an empty list with chunks of {@link #DEFAULT_CHUNK_SIZE} elements.
     *
     * @throws IOException if the temporary file cannot be created
     */
    public BasicFileBackedList() throws IOException {
        this(DEFAULT_CHUNK_SIZE);
    }

    /**
     * Creates an empty list.
     *
     * @param chunkSize elements per chunk
     * @throws IOException if the temporary file cannot be created
     */
    public BasicFileBackedList(int chunkSize) throws IOException {
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("chunkSize " + chunkSize); //$NON-NLS-1$
        }
        _chunkSize = chunkSize;
        _file = File.createTempFile("iqfbl", ".tmp"); //$NON-NLS-1$ //$NON-NLS-2$
        // If close() is never called, the file is still removed when the JVM exits.
        _file.deleteOnExit();
        _randomAccessFile = new RandomAccessFile(_file, "rw"); //$NON-NLS-1$
    }

    /**
     * Returns the number of elements per chunk.
     *
     * @return the chunk size
     */
    public int getChunkSize() {
        return _chunkSize;
    }

    @Override
    public int size() {
        return _size;
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        checkIndex(index);
        // For example, with a chunk size of 1000, index 2500 is slot 500 of chunk 2.
        return (E) chunk(index / _chunkSize).get(index % _chunkSize);
    }

    @Override
    @SuppressWarnings("unchecked")
    public E set(int index, E element) {
        checkIndex(index);
        return (E) chunk(index / _chunkSize).set(index % _chunkSize, element);
    }

    /**
     * Appends an element; only the end of the list (<code>index == size()</code>) can take
     * new elements.
     *
     * @param index the index, which must be the size of the list
     * @param element the element
     */
    @Override
    public void add(int index, E element) {
        if (index != _size) {
            throw new UnsupportedOperationException("A file-backed list only grows at its end: index " + index + ", size " + _size); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // For example, with size 2000 and chunk size 1000, the element goes to chunk 2. That chunk
        // is new when only chunks 0 and 1 are recorded.
        int chunkNumber = _size / _chunkSize;
        Chunk chunk;
        if (chunkNumber == _chunkLocations.size() && (_currentChunk == null || _currentChunk.getNumber() != chunkNumber)) {
            // Only one chunk stays in memory, so the previous one must reach the file before it is
            // replaced. It is written even when clean if it has no location yet.
            saveCurrent();
            chunk = new Chunk(chunkNumber, _chunkSize);
            // The null slot lets performSave set this chunk's location and marks the chunk as
            // never written.
            _chunkLocations.add(null);
            _currentChunk = chunk;
        } else {
            // The last chunk still has room. It may have to be loaded back from the file first.
            chunk = chunk(chunkNumber);
        }
        chunk.add(element);
        _size++;
        // Lets AbstractList iterators detect appends made during iteration.
        modCount++;
    }

    /** {@inheritDoc} */
    public void close() throws IOException {
        // After close, size is 0, so get and set throw IndexOutOfBoundsException. Any file access
        // throws the "closed" IOException, wrapped in IllegalStateException.
        _currentChunk = null;
        _chunkLocations.clear();
        _size = 0;
        if (_randomAccessFile != null) {
            _randomAccessFile.close();
            _randomAccessFile = null;
        }
        // A failed delete is only logged and never thrown.
        if (_file.exists() && !_file.delete()) {
            _logger.warn("Could not delete " + _file); //$NON-NLS-1$
        }
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= _size) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + _size); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private Chunk chunk(int chunkNumber) {
        if (_currentChunk != null && _currentChunk.getNumber() == chunkNumber) {
            return _currentChunk;
        }
        saveCurrent();
        try {
            _currentChunk = performLoad(chunkNumber);
            _currentChunk.setClean();
        } catch (IOException e) {
            // List methods cannot throw checked exceptions, so read failures become
            // IllegalStateException.
            throw new IllegalStateException("Could not read chunk " + chunkNumber + " of " + _file, e); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Could not read chunk " + chunkNumber + " of " + _file, e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return _currentChunk;
    }

    private void saveCurrent() {
        // A clean chunk that already has a location is skipped, because its bytes in the file are
        // current.
        if (_currentChunk != null && (_currentChunk.isDirty() || _chunkLocations.get(_currentChunk.getNumber()) == null)) {
            try {
                performSave(_currentChunk);
                _currentChunk.setClean();
            } catch (IOException e) {
                throw new IllegalStateException("Could not write chunk " + _currentChunk.getNumber() + " of " + _file, e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * Writes a chunk at the end of the file and records where it is.
     *
     * @param chunk the chunk
     * @throws IOException if the file cannot be written
     */
    protected void performSave(Chunk chunk) throws IOException {
        ensureOpen();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each chunk gets its own stream header, so it can later be read alone by a fresh
        // ObjectInputStream.
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(chunk);
        out.close();
        // Writes always go to the end of the file. A rewritten chunk gets a new location, and its
        // old bytes remain unused, so the file only grows until close.
        long position = _randomAccessFile.length();
        _randomAccessFile.seek(position);
        _randomAccessFile.write(bytes.toByteArray());
        _chunkLocations.set(chunk.getNumber(), new long[] { position, bytes.size() });
        if (_logger.isDebugEnabled()) {
            _logger.debug("Wrote chunk " + chunk.getNumber() + " of " + _file + " at " + position); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * Reads a chunk back from the file. Subclasses may override this to fix up the elements
     * read (for example to restore references that are not written).
     *
     * @param newChunkNumber the number of the chunk
     * @return the chunk read
     * @throws IOException if the file cannot be read
     * @throws ClassNotFoundException if an element's class cannot be found
     */
    protected Chunk performLoad(int newChunkNumber) throws IOException, ClassNotFoundException {
        ensureOpen();
        long[] location = _chunkLocations.get(newChunkNumber);
        if (location == null) {
            throw new IOException("Chunk " + newChunkNumber + " was never written"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Relies on one chunk's serialized form fitting in a byte array, which holds at most
        // Integer.MAX_VALUE bytes.
        byte[] bytes = new byte[(int) location[1]];
        _randomAccessFile.seek(location[0]);
        _randomAccessFile.readFully(bytes);
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return (Chunk) in.readObject();
        } finally {
            in.close();
        }
    }

    private void ensureOpen() throws IOException {
        if (_randomAccessFile == null) {
            throw new IOException("The list is closed"); //$NON-NLS-1$
        }
    }
}

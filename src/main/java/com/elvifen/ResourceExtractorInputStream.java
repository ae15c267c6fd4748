package com.elvifen;

import java.io.IOException;
import java.io.InputStream;

/**
 * this is the object that gets returned as the inner file - in essence this is just an inputstream that wraps all
 * the read functionality so that they'll get terminated on the inner file size.
 */
public class ResourceExtractorInputStream extends InputStream{
	long _currentOffset = 0; // the current offset of this inner file.
    private final long _innerFileSize; // the size of this inner file.
    private final InputStream _mergedFileInputStream; // the inputstream that reads from the merged file.

    public ResourceExtractorInputStream(InputStream mergedFileInputStream, long innerFileSize) {
        _innerFileSize = innerFileSize;
        _mergedFileInputStream = mergedFileInputStream;
    }

    @Override
    public int read() throws IOException {
        // Stops at the inner file's size, even though the merged stream goes on into the next
        // entry's header.
        if (_currentOffset >= _innerFileSize) {
            return -1;
        }

        _currentOffset++;

        return _mergedFileInputStream.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int len) throws IOException {
        if (_currentOffset >= _innerFileSize) {
            return -1;
        }
        
        if (buffer == null || buffer.length == 0) {
            return 0;
        }

        // Caps the request at the bytes left in this entry, e.g. with 10 left and len 4096 only 10
        // are asked for.
        int allowedNumberToRead = Math.min(len, (int)(_innerFileSize - _currentOffset));

        if (allowedNumberToRead == 0) {
            return 0;
        }

        // The offset advances by what the underlying read returned, which may be fewer bytes than asked.
        int result = _mergedFileInputStream.read(buffer, offset, allowedNumberToRead);
        if (result > 0) {
            _currentOffset += result;
        }
        return result;
    }

    @Override
    public void close() throws IOException {
    	// Closing this wrapper also closes the merged stream it reads from.
    	super.close();
    	_mergedFileInputStream.close();
    }
}

package com.elvifen;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads entries of a merged file laid out back to back as [2-byte name length][name][8-byte
 * size][content], the format DataInputStream.readUTF and readLong expect.
 */
public class ResourcesExtractor {

	/**
	 * This is the object given to the {@link ResourcesExtractor} constructor.
	 */
	public static abstract class ExtractorInputStreamManager
	{
		/**
		 * Creates a new inputstream of the merged file, positioned at its start.
		 *
		 * @return returns a new inputstream.
		 * @throws Exception - if anything should break down in the process of creating a new inputstream
		 */
		abstract public InputStream getNewInputStream() throws Exception;

		/**
		 * return a new inputstream. it'll try to close the inputstream used, and then create a new one.
		 *
		 * @param inputStream - Inputstream to close before creating the new one
		 *
		 * @return the updated/new inputstream
		 * @throws Exception - if anything should break down in the process of creating a new inputstream
		 */
		public InputStream resetInputStream(InputStream inputStream) throws Exception {
			// Close failures are ignored, since the caller only needs the fresh stream.
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (IOException e) {}
			}

			return getNewInputStream();
		}

		/**
		 * Returns a reset inputStream skipped to positionInBytes, or null if something went wrong.
		 */
		public InputStream seek(InputStream inputStream, long positionInBytes) {
			// Reopening from the start makes positionInBytes absolute within the merged file; any
			// failure comes back as null instead of being thrown.
			try {
				inputStream = resetInputStream(inputStream);
				inputStream.skip(positionInBytes);
				return inputStream;
			}
			catch (Exception e) {
				return null;
			}
		}
	}

	private HashMap<String, FileInfo> _fileInfoMap;

	private final ExtractorInputStreamManager _extractorInputStreamManager;

	private InputStream _mergedFileInputStream;

	public ResourcesExtractor(ExtractorInputStreamManager extractorInputStreamManager) {
		_extractorInputStreamManager = extractorInputStreamManager;
	}

	public ResourcesExtractor(ExtractorInputStreamManager extractorInputStreamManager, HashMap<String, FileInfo> fileInfoMap) {
		setFileInfoMap(fileInfoMap);
		_extractorInputStreamManager = extractorInputStreamManager;
	}

	/** @return the {@link #_fileInfoMap} */
	public HashMap<String, FileInfo> getFileInfoMap() {
		// The map is built once and cached; on failure null is returned and the field stays unset,
		// so the next call tries again.
		if (_fileInfoMap == null) {
			try {
				if (_mergedFileInputStream == null) {
					_mergedFileInputStream = _extractorInputStreamManager.getNewInputStream();
				} else {
					// An earlier read may have moved or closed the stream, so it is reopened at
					// the start before the headers are parsed.
					_mergedFileInputStream = _extractorInputStreamManager.resetInputStream(_mergedFileInputStream);
				}
				// fetchFilesHashMap closes the stream when done; later reads reopen it through
				// seek.
				_fileInfoMap = fetchFilesHashMap(_mergedFileInputStream);
			} catch (Exception e) {
				return null;
			}
		}
		return _fileInfoMap;
	}

	/** @param _fileInfoMap sets the {@link #_fileInfoMap} */
	public void setFileInfoMap(HashMap<String, FileInfo> _fileInfoMap) {
		this._fileInfoMap = _fileInfoMap;
	}

	/**
	 * @param fileName name of the required file.
	 *
	 * @return Returns true if has a file by the name given in the parameter.
	 */
	public boolean hasInnerFile(String fileName) {
		HashMap<String, FileInfo> fileInfoMap = getFileInfoMap();
		if (fileInfoMap == null) {
			return false;
		}

		if (fileInfoMap.get(fileName) != null) {
			return true;
		}
		return false;
	}


	/**
	 * Returns the InputStream using the same inputstream from last reading, meaning
	 * that if you called getInputStream with A and then with B, the second call will
	 * probably break the reading of the first one.
	 * <br>
	 * If you wish to read two streams in parallel use {@link #getNewInputStream(String)}
	 *
	 * @param innerFileName The name of the inner file whose stream you want.
	 *
	 * @return The inputstream of the file with the name from @param innerFileName
	 */
	public ResourceExtractorInputStream getInputStream(String innerFileName) {
		HashMap<String, FileInfo> fileInfoMap = getFileInfoMap();
		if (fileInfoMap == null) {
			return null;
		}

		FileInfo fileInfo = fileInfoMap.get(innerFileName);
		if (fileInfo == null) {
			return null;
		}
		long offset = fileInfo.getOffsetToContent();

		// The shared stream is closed and reopened at this entry's content, so a stream returned
		// earlier by this method no longer reads its own entry.
		InputStream skippedBytesInputStream = _extractorInputStreamManager.seek(_mergedFileInputStream, offset);

		if (skippedBytesInputStream == null) {
			return null;
		}

		// Keeping the reopened stream lets the next call close it.
		_mergedFileInputStream = skippedBytesInputStream;

		long innerFileSize = fileInfo.getFileSize();

		return new ResourceExtractorInputStream(_mergedFileInputStream, innerFileSize);
	}

	/**
	 * Returns a new InputStream of the inner file with the name from @param innerFileName using
	 * a new instance of the merged file.
	 * <br>
	 * This is good for using if you wish to open two streams of different files for reading
	 * in parallel.
	 *
	 * @param innerFileName The name of the inner file whose stream you want.
	 *
	 * @return A new inputstream of the file with the name from @param innerFileName.
	 * @throws Exception - if anything should break down in the process of creating a new inputstream
	 */
	public ResourceExtractorInputStream getNewInputStream(String innerFileName) throws Exception {
		HashMap<String, FileInfo> fileInfoMap = getFileInfoMap();
		if (fileInfoMap == null) {
			return null;
		}
		FileInfo fileInfo = fileInfoMap.get(innerFileName);
		if (fileInfo == null) {
			return null;
		}

		long offset = fileInfo.getOffsetToContent();

		// This stream is not shared with _mergedFileInputStream, so it is unaffected by calls to
		// getInputStream.
		InputStream mergedFileInputStream = _extractorInputStreamManager.getNewInputStream();
		InputStream skippedBytesInputStream = _extractorInputStreamManager.seek(mergedFileInputStream, offset);

		long innerFileSize = fileInfo.getFileSize();

		return new ResourceExtractorInputStream(skippedBytesInputStream, innerFileSize);
	}

	/**
	 *
	 * @param inputStream the inputstream that was seeked to the start of the header
	 * @param fileInfo
	 * @throws IOException
	 */
	static public void skipInputStreamToFileContent(InputStream inputStream, FileInfo fileInfo) throws IOException {
		if (inputStream == null) {
			return;
		}

		// From the start of the header, the content begins after the header's size.
		inputStream.skip(fileInfo.getHeaderSize());
	}


	/**
	 * Returns null if the inputstream is null.
	 *
	 * @param inputStream The inputstream of the merged file to fetch the map of.
	 *
	 * @return A hashmap from file's name to their {@link FileInfo}.
	 */
	public static HashMap<String, FileInfo> fetchFilesHashMap(InputStream inputStream) {
		long start = System.currentTimeMillis();
		if (inputStream == null) {
			return null;
		}

		DataInputStream dataInputStream = null;

		HashMap<String, FileInfo> result = new HashMap<String, FileInfo>();

		try {
			dataInputStream = new DataInputStream(inputStream);
			// Offset of the current entry's header from the start of the merged file.
			long currentOffset = 0;
			// End of data normally surfaces as an EOFException from readUTF, which ends the loop
			// without an error.
			while (true) {
				// read the file name
				String fileName = dataInputStream.readUTF();

				// validity check in case we got to the end of the data, not sure if the exception will happen first.
				if (fileName == null || fileName.length() == 0) {
					break;
				}

				// The size is an 8-byte long that follows the name.
				long fileSize = dataInputStream.readLong();
				// This is to make sure that no matter the size to skip - we skip it.
				long currentBytesToSkip = fileSize;
				// skipBytes takes an int and may skip fewer bytes than asked, so the content is
				// skipped in a loop of chunks of at most Integer.MAX_VALUE; it gives 0 at the end of
				// data, which leaves the loop so that the next readUTF meets the end.
				while (currentBytesToSkip > 0) {
					int chunkToSkip = (int)Math.min(Integer.MAX_VALUE, currentBytesToSkip);
					int curSkipped = dataInputStream.skipBytes(chunkToSkip);
					if (curSkipped == 0) {
						break;
					}
					currentBytesToSkip -= curSkipped;
				}

				FileInfo fileInfo = new FileInfo(fileName, currentOffset, fileSize);
				// The next header starts after this header and its content, e.g. "a.txt" of size
				// 100 at offset 0 puts the next entry at 115.
				currentOffset += fileSize + fileInfo.getHeaderSize();
				result.put(fileName, fileInfo);
			}
		}
		catch (EOFException e) {}
		catch (Exception e) {
			// Other read errors keep the entries parsed so far instead of discarding the whole
			// map.
			System.err.print("error found:" + e.getMessage());
		}
		finally {
			try {
				if (dataInputStream != null) {
					// Closing the DataInputStream also closes the stream that was passed in.
					dataInputStream.close();
				}
			} catch (IOException ioe) {
				System.err.print("error while closing file:" + ioe.getMessage());
			}
		}

		long end = System.currentTimeMillis();

		System.out.println("done reading mapping from merged file. time taken :" + (end - start) + " ms");
		return result;
	}


}

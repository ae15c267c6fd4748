package com.elvifen;

/**
 * Location of one entry in the merged file; offset points at the entry's name-length prefix, not
 * at its content.
 */
public class FileInfo {

	private final String fileName;
	private final long offset;
	private final long fileSize;

	public FileInfo(String fileName, long offset, long fileSize) {
		this.fileName = fileName;
		this.offset = offset;
		this.fileSize = fileSize;
	}

	// size of the file size field, the name in modified UTF-8 as readUTF counts it, and the name's length prefix
	public long getHeaderSize() {
		long nameSize = 0;
		for (char c : fileName.toCharArray()) {
			nameSize += (c >= '\u0001' && c <= '\u007F') ? 1 : (c <= '\u07FF' ? 2 : 3);
		}
		return 8 + nameSize + 2;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getOffsetToHeader() {
		return offset;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * For "a.txt" at offset 0 the header is 2 + 5 + 8 = 15 bytes, so the content starts at 15.
	 */
	public long getOffsetToContent() {
		return getOffsetToHeader() + getHeaderSize();
	}
}

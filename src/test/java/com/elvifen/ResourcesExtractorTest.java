package com.elvifen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcesExtractorTest {

	// Larger than a 4,096-byte read buffer, and random so that a gzipped copy inflates in short reads.
	private static final byte[] LARGE = new byte[50_000];
	static {
		new Random(1).nextBytes(LARGE);
	}

	// Header offsets: "a.txt" at 0 (2 + 5 + 8 + 5 bytes), "large.bin" at 20 (2 + 9 + 8 + 50,000), "c.txt" at 50,039.
	private static final long LARGE_OFFSET = 20, C_OFFSET = 50_039;

	@TempDir
	Path _dir;

	/** Lays name and content pairs back to back as a merged file's writer does. */
	static byte[] merge(Object... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < namesAndContents.length; i += 2) {
			Object content = namesAndContents[i + 1];
			byte[] data = content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8);
			out.writeUTF((String) namesAndContents[i]);
			out.writeLong(data.length);
			out.write(data);
		}
		return bytes.toByteArray();
	}

	static byte[] mergedBytes() throws IOException {
		return merge("a.txt", "alpha", "large.bin", LARGE, "c.txt", "charlie");
	}

	String mergedFile(byte[] bytes) throws IOException {
		return Files.write(_dir.resolve("merged.bin"), bytes).toString();
	}

	ResourcesExtractor extractor() throws IOException {
		return new ResourcesExtractor(new FileExtractorInputStreamManager(mergedFile(mergedBytes())));
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer, 0, buffer.length)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static String text(InputStream in) throws IOException {
		return new String(readAll(in), StandardCharsets.UTF_8);
	}

	static void assertEntry(HashMap<String, FileInfo> map, String name, long offset, long size) {
		FileInfo info = map.get(name);
		assertEquals(name, info.getFileName());
		assertEquals(offset, info.getOffsetToHeader());
		assertEquals(size, info.getFileSize());
	}

	@Test
	void indexesEachEntryWithItsSizeAndHeaderOffset() throws IOException {
		HashMap<String, FileInfo> map = extractor().getFileInfoMap();
		assertEquals(3, map.size());
		assertEntry(map, "a.txt", 0, 5);
		assertEntry(map, "large.bin", LARGE_OFFSET, LARGE.length);
		assertEntry(map, "c.txt", C_OFFSET, 7);
	}

	@Test
	void hasInnerFileOnlyForAnEntry() throws IOException {
		ResourcesExtractor extractor = extractor();
		assertTrue(extractor.hasInnerFile("large.bin"));
		assertFalse(extractor.hasInnerFile("b.txt"));
	}

	@Test
	void readsEntriesOneAfterAnotherOnTheSharedStream() throws IOException {
		ResourcesExtractor extractor = extractor();
		InputStream a = extractor.getInputStream("a.txt");
		StringBuilder alpha = new StringBuilder();
		for (int b; (b = a.read()) != -1; ) {
			alpha.append((char) b);
		}
		assertEquals("alpha", alpha.toString());
		assertArrayEquals(LARGE, readAll(extractor.getInputStream("large.bin")));
		InputStream c = extractor.getInputStream("c.txt");
		assertEquals("charlie", text(c));
		assertEquals(-1, c.read());
	}

	@Test
	void readsTwoEntriesInterleavedOnNewStreams() throws Exception {
		ResourcesExtractor extractor = extractor();
		InputStream a = extractor.getNewInputStream("a.txt");
		InputStream c = extractor.getNewInputStream("c.txt");
		StringBuilder both = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			both.append((char) a.read()).append((char) c.read());
		}
		assertEquals("aclhpa", both.toString());
		assertEquals("ha", text(a));
		assertEquals("rlie", text(c));
	}

	@Test
	void usesASavedIndexAsGivenWithoutAScan() throws IOException {
		HashMap<String, FileInfo> saved = new HashMap<String, FileInfo>();
		saved.put("c.txt", extractor().getFileInfoMap().get("c.txt"));
		ResourcesExtractor extractor = new ResourcesExtractor(new FileExtractorInputStreamManager(_dir.resolve("merged.bin").toString()), saved);
		assertSame(saved, extractor.getFileInfoMap());
		assertFalse(extractor.hasInnerFile("a.txt"));
		assertEquals("charlie", text(extractor.getInputStream("c.txt")));
	}

	@Test
	void fetchesTheIndexFromAnotherStream() throws IOException {
		HashMap<String, FileInfo> whole = ResourcesExtractor.fetchFilesHashMap(new ByteArrayInputStream(mergedBytes()));
		assertEquals(3, whole.size());
		assertEntry(whole, "c.txt", C_OFFSET, 7);
		HashMap<String, FileInfo> two = ResourcesExtractor.fetchFilesHashMap(new ByteArrayInputStream(Arrays.copyOf(mergedBytes(), (int) C_OFFSET)));
		assertEquals(2, two.size());
		assertEntry(two, "large.bin", LARGE_OFFSET, LARGE.length);
	}

	@Test
	void aMissingMergedFileGivesNoIndexAndNoStream() {
		ResourcesExtractor extractor = new ResourcesExtractor(new FileExtractorInputStreamManager(_dir.resolve("missing.bin").toString()));
		assertNull(extractor.getFileInfoMap());
		assertFalse(extractor.hasInnerFile("a.txt"));
		assertNull(extractor.getInputStream("a.txt"));
	}

	@Test
	void readsAnEntryAfterANonAsciiNameWhole() throws IOException {
		// In modified UTF-8 the u-umlaut and the NUL take 2 bytes each, the euro sign 3.
		String path = mergedFile(merge("\u00fcber\u20ac\u0000.txt", "UMLAUT", "next.txt", "NEXT"));
		assertEquals("NEXT", text(new ResourcesExtractor(new FileExtractorInputStreamManager(path)).getInputStream("next.txt")));
	}

	@Test
	void readsAnEntryWholeFromAStreamThatGivesShortReads() throws IOException {
		ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
			out.write(mergedBytes());
		}
		ResourcesExtractor extractor = new ResourcesExtractor(new ResourcesExtractor.ExtractorInputStreamManager() {
			@Override
			public InputStream getNewInputStream() throws IOException {
				return new GZIPInputStream(new ByteArrayInputStream(gzipped.toByteArray()));
			}
		});
		assertArrayEquals(LARGE, readAll(extractor.getInputStream("large.bin")));
	}

	@Test
	void skipsFromALaterEntrysHeaderToItsContent() throws IOException {
		FileExtractorInputStreamManager manager = new FileExtractorInputStreamManager(mergedFile(mergedBytes()));
		FileInfo info = new ResourcesExtractor(manager).getFileInfoMap().get("c.txt");
		InputStream stream = manager.seek(null, info.getOffsetToHeader());
		ResourcesExtractor.skipInputStreamToFileContent(stream, info);
		assertEquals("charlie", text(new ResourceExtractorInputStream(stream, info.getFileSize())));
	}

	@Test
	void aByteStreamCutInsideAnEntryGivesTheEntriesBegunBeforeTheCut() {
		HashMap<String, FileInfo> map = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> ResourcesExtractor.fetchFilesHashMap(new ByteArrayInputStream(Arrays.copyOf(mergedBytes(), 1000))));
		assertEquals(2, map.size());
		assertEntry(map, "large.bin", LARGE_OFFSET, LARGE.length);
	}
}

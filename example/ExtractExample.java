/*
 * Opens the merged file named by the first argument, prints each indexed entry's name and size,
 * then prints each further named inner file decoded as UTF-8.
 */
import com.elvifen.FileExtractorInputStreamManager;
import com.elvifen.FileInfo;
import com.elvifen.ResourcesExtractor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The library's example: lists the entries of a merged file, then prints each inner file named.
 * Run after the build: java -cp target/classes example/ExtractExample.java MERGED_FILE [INNER_NAME...]
 */
public class ExtractExample {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: java -cp target/classes example/ExtractExample.java MERGED_FILE [INNER_NAME...]");
			System.exit(2);
		}
		ResourcesExtractor extractor = new ResourcesExtractor(new FileExtractorInputStreamManager(args[0]));
		HashMap<String, FileInfo> fileInfoMap = extractor.getFileInfoMap();
		// The index is null when the merged file cannot be read, such as a missing path, so
		// exiting here keeps the loop below from dereferencing it.
		if (fileInfoMap == null) {
			System.out.println("cannot read merged file " + args[0]);
			System.exit(1);
		}
		for (FileInfo fileInfo : fileInfoMap.values()) {
			System.out.println(fileInfo.getFileName() + "\t" + fileInfo.getFileSize() + " bytes");
		}
		// Starting at index 1 skips the merged file path, leaving only inner names.
		for (int i = 1; i < args.length; i++) {
			// Checking first avoids asking for a stream of an unknown entry.
			if (!extractor.hasInnerFile(args[i])) {
				System.out.println("no inner file named " + args[i]);
				continue;
			}
			try (InputStream inputStream = extractor.getInputStream(args[i])) {
				System.out.println("--- " + args[i] + ":");
				System.out.println(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
	}
}

/*
 * Supplies the extractor with streams over a merged file on disk, opening the stored path anew on
 * each request so every stream starts at byte zero.
 */
package com.elvifen;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileExtractorInputStreamManager extends ResourcesExtractor.ExtractorInputStreamManager {

    private final String _fullPathToMergedFile;

    public FileExtractorInputStreamManager(String fullPathToMergedFile) {
        _fullPathToMergedFile = fullPathToMergedFile;
    }

    @Override
    public InputStream getNewInputStream() throws FileNotFoundException {
        // A missing path throws FileNotFoundException here, which seek and getFileInfoMap turn
        // into a null result.
        return new FileInputStream(_fullPathToMergedFile);
    }
}

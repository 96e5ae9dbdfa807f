/*
 * Writes a text file into a temporary directory and describes it with a WfFile and a DocumentClass
 * whose index path lies there. IndexFiles.addFile is called twice, with a fresh stream each time.
 * Lucene searches on the index then find one hit for a content word and one for the index value,
 * and none after deleteFile with the file's id.
 */
package com.talrarex.util.FullTextSearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfFile;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The full-text index of a document class: a file's words and index values are found by its
 * entry, adding the file again replaces the entry, and deleting it removes it.
 */
class IndexFilesTest {

    /**
     * Each search opens and closes its own reader, so it sees the index as last written.
     */
    private static TopDocs search(Path index, String field, String word) throws Exception {
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(index))) {
            return new IndexSearcher(reader).search(new TermQuery(new Term(field, word)), 10);
        }
    }

    @Test
    void aFileIsIndexedOnceAndRemoved(@TempDir Path dir) throws Exception {
        Path index = dir.resolve("index");
        Files.writeString(dir.resolve("scan-1.txt"), "Faktura zaliczkowa dla klienta");
        WfFile file = new WfFile();
        file.setId(41L);
        file.setPath(dir + "/");
        file.setSystemFileName("scan-1.txt");
        file.setFileName("faktura.txt");
        DocumentClass documentClass = new DocumentClass();
        documentClass.setId(5L);
        documentClass.setIndexPath(index.toString());

        // Both adds use id 41, so a count of one hit shows that the second add replaced the first.
        for (int i = 0; i < 2; i++) {
            // A new stream is opened on every pass because the previous one has been read and
            // closed.
            try (FileInputStream content = new FileInputStream(dir.resolve("scan-1.txt").toFile())) {
                IndexFiles.addFile(content, file, documentClass, "7", Map.of(1L, "FV/2026/1"));
            }
        }

        TopDocs found = search(index, "contents", "zaliczkowa");
        assertEquals(1, found.totalHits.value);
        // The lowercase term "fv" matches, so the index value is searched as analysed text rather
        // than as the whole string.
        assertEquals(1, search(index, "indexes", "fv").totalHits.value);
        // The entry is deleted by the file id as text.
        IndexFiles.deleteFile(index.toString(), "41");
        assertEquals(0, search(index, "contents", "zaliczkowa").totalHits.value);
    }
}

/*
 * Maintains Lucene full-text indexes, one directory per document class, by adding, replacing,
 * deleting and merging documents keyed on the "physical_id" term. The id-based entry point looks
 * up the file and class, and the path-based one opens the stored file, uncompresses and decrypts
 * it, and passes the stream to the synchronized stream overload. That overload opens a writer per
 * call, deletes any earlier document with the same id and adds a new one built by FileDocument. A
 * second stream overload works on a caller-owned writer and locks the class only around delete and
 * add. Failures are logged rather than thrown, and a failed close falls back to probing the lock
 * and closing the Directory.
 */
package com.talrarex.util.FullTextSearch;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexFormatTooOldException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.poi.util.IOUtils;

public class IndexFiles
{
    /**
     * Every member is static, so instances are never needed.
     */
    private IndexFiles()
    {
    }

    public static Logger log = Logger.getLogger(IndexFiles.class);

    /**
     * Resolves the WfFile and DocumentClass through the services and delegates to the path
     * overload. docClassId must parse as a long; a parse failure or a missing file or class
     * escapes to the caller, because this overload has no catch.
     */
    public static void addFile(Long fileId, String documentId, String docClassId)
    {
        FileService fs = ServiceFactory.getFileService();
        WfFile file = fs.getFile(fileId);
        DocumentClassService dcs = ServiceFactory.getDocumentClassService();
        DocumentClass dc = dcs.get(new Long(docClassId));
        addFile(dc.getIndexPath(), file.getFullPath(), String.valueOf(file.getId()), documentId, docClassId);
    }

    /**
     * Re-fetches the file by physicalID and the class by typeID, then wraps the raw stream first
     * with uncompression and then with decryption. Each step wraps the previous stream, so this
     * order undoes storage in reverse. Any exception, including a non-numeric id, is logged and
     * not rethrown.
     */
    public static void addFile(String index_dir, String file_path, String physicalID, String documentID, String typeID)
    {
        log.info("**************com.talrarex.util.FullTextSearch IndexFiles.addFile BEGIN********************");
        InputStream is = null;
        try
        {
            FileService fs = ServiceFactory.getFileService();
            WfFile wfFile = fs.getFile(Long.valueOf(physicalID));
            is = new FileInputStream(wfFile.getFullPath());
            is = ZipArchiverManager.uncompress(is, wfFile);
            is = CipherManager.decryptFile(is, wfFile);
            DocumentClassService dcs = ServiceFactory.getDocumentClassService();
            DocumentClass dc = dcs.get(new Long(typeID));
            // Passing a null index map makes joinIndexes return an empty string, so only the file
            // content is indexed.
            addFile(is, wfFile, dc, documentID, null);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        finally
        {
            // Runs after the indexing call has read the stream, so the decrypted stream stays open
            // for the whole indexing step.
            IOUtils.closeQuietly(is);
        }
        log.info("**************com.talrarex.util.FullTextSearch IndexFiles.addFile END********************");
    }

    /**
     * Static synchronized, so it shares the class monitor with addFileOCR and with the block
     * inside the caller-writer overload, and only one of them changes an index at a time. Each
     * call opens and closes its own writer, so every successful call commits on its own. The
     * existence check uses the stored path on disk, while the indexed text comes from the supplied
     * stream.
     */
    public static synchronized <T> void addFile(InputStream is, WfFile wfFile, DocumentClass dc, String documentID,
            Map<T, Object> documentIdxs)
    {
        log.info("**************com.talrarex.util.FullTextSearch IndexFiles.addFile BEGIN********************");
        File indexDIR = new File(dc.getIndexPath());
        File f = new File(wfFile.getFullPath());
        IndexWriter writer = null;
        Directory directory = null;

        try
        {
            directory = FSDirectory.open(Paths.get(indexDIR.getAbsolutePath()));
            StandardAnalyzer analyzer = new StandardAnalyzer();
            IndexWriterConfig config = new IndexWriterConfig(analyzer);

            // A present directory with at least one entry is appended to; a missing or empty one
            // gets a new index, so a class indexed for the first time starts with CREATE.
            if (indexDIR.exists() && indexDIR.list().length > 0)
            {
                log.info("Index directory exists, appending: " + indexDIR.getAbsoluteFile());
                config.setOpenMode(IndexWriterConfig.OpenMode.APPEND);
            }
            else
            {
                log.info("Index directory does not exist, creating: " + indexDIR.getAbsoluteFile());
                config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
            }
            writer = new IndexWriter(directory, config);

            // When this check fails the writer is still opened and closed, but nothing is added.
            if (f.exists() && f.canRead() && f.isFile())
            {
                log.info("Appending file: " + f.getAbsolutePath());
                String fileId = String.valueOf(wfFile.getId());
                String docClassId = String.valueOf(dc.getId());

                // Usuń stary dokument przed dodaniem nowego
                writer.deleteDocuments(new Term("physical_id", fileId));

                // The delete and the add are buffered in the same writer and applied together on
                // close, so indexing a file again leaves a single document for its physical_id.
                writer.addDocument(FileDocument.NewDocument(f, fileId, documentID, docClassId, is, wfFile,
                        joinIndexes(documentIdxs)));
            }
            else
            {
                log.warn("File: " + f.getAbsolutePath() + " does not exist or is not readable or is not a file");
            }
            // Closing commits and releases the write lock; the failure paths close through
            // closeWriter instead.
            writer.close();
        }
        catch (IndexFormatTooOldException t)
        {
            // Handled before the Throwable branch, which would otherwise absorb it; it signals an
            // index written in a format this Lucene can no longer open, and the warning points to
            // recreating the index.
            log.warn("Wykryto niekompatybilny format indeksu Lucene dla pliku: " + f.getAbsolutePath()
                    + ". Użyj zadania reindeksowania z parametrem forceRecreate=true aby przebudować indeks.");
            log.error("While adding: " + f.getAbsolutePath() + " occurred: ", t);
            // writer is still null when its constructor failed, and closeWriter handles that case.
            closeWriter(writer, directory);
        }
        catch (Throwable t)
        {
            log.error("While adding: " + f.getAbsolutePath() + " occurred: ", t);
            closeWriter(writer, directory);
        }
        log.info("**************com.talrarex.util.FullTextSearch IndexFiles.addFile END********************");
    }

    /**
     * Works on a writer the caller owns: this method never commits or closes it, so changes become
     * visible only when the caller commits. The document, including its text extraction, is built
     * outside the lock, so concurrent callers can extract in parallel. All errors are logged and
     * the writer is left to the caller.
     */
    public static <T> void addFile(IndexWriter writer, InputStream is, WfFile wfFile, DocumentClass dc,
            String documentID, Map<T, Object> documentIdxs)
    {
        log.trace("**************com.talrarex.util.FullTextSearch IndexFiles.addFile BEGIN********************");
        File f = new File(wfFile.getFullPath());

        try
        {
            if (f.exists() && f.canRead() && f.isFile())
            {
                log.trace("Appending file: " + f.getAbsolutePath());
                String fileId = String.valueOf(wfFile.getId());
                String docClassId = String.valueOf(dc.getId());
                org.apache.lucene.document.Document doc = FileDocument.NewDocument(f, fileId, documentID, docClassId,
                        is, wfFile, joinIndexes(documentIdxs));
                // Same monitor as the synchronized static methods, so a delete and its add are
                // never interleaved with another update in this class.
                synchronized (IndexFiles.class)
                {
                    // Usuń stary dokument przed dodaniem nowego
                    writer.deleteDocuments(new Term("physical_id", fileId));
                    writer.addDocument(doc);
                }
            }
            else
            {
                log.warn("File: " + f.getAbsolutePath() + " does not exist or is not readable or is not a file");
            }
        }
        catch (IndexFormatTooOldException t)
        {
            log.warn("Wykryto niekompatybilny format indeksu Lucene dla pliku: " + f.getAbsolutePath()
                    + ". Użyj zadania reindeksowania z parametrem forceRecreate=true aby przebudować indeks.");
            log.error("While adding: " + f.getAbsolutePath() + " occurred: ", t);
        }
        catch (Throwable t)
        {
            log.error("While adding: " + f.getAbsolutePath() + " occurred: ", t);
        }
        log.trace("**************com.talrarex.util.FullTextSearch IndexFiles.addFile END********************");
    }

    /**
     * Indexes text already extracted by OCR instead of reading a file; the ids are used as given,
     * with no service lookup. Null content is rejected before any directory or writer exists, so
     * closeWriter then receives two nulls and does nothing.
     */
    public static synchronized <T> void addFileOCR(String index_dir, String content, String physicalID, String documentID,
            String typeID, Map<T, Object> documentIdxs)
    {
        log.info("**************com.talrarex.util.FullTextSearch IndexFiles.addFileOCR BEGIN********************");
        File indexDIR = new File(index_dir);
        IndexWriter writer = null;
        Directory directory = null;

        try
        {
            if (content == null)
            {
                throw new Exception("Document content is null");
            }

            directory = FSDirectory.open(Paths.get(indexDIR.getAbsolutePath()));
            StandardAnalyzer analyzer = new StandardAnalyzer();
            IndexWriterConfig config = new IndexWriterConfig(analyzer);
            if (indexDIR.exists() && indexDIR.list().length > 0)
            {
                log.info("Index directory exists, appending: " + indexDIR.getAbsoluteFile());
                config.setOpenMode(IndexWriterConfig.OpenMode.APPEND);
            }
            else
            {
                log.info("Index directory does not exist, creating: " + indexDIR.getAbsoluteFile());
                config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
            }

            writer = new IndexWriter(directory, config);

            // Usuń stary dokument OCR przed dodaniem nowego
            writer.deleteDocuments(new Term("physical_id", physicalID));

            // File-based and OCR documents share the physical_id term, so the delete above also
            // removes a file-based document with the same id.
            writer.addDocument(FileDocument.NewDocumentOCR(content, physicalID, documentID, typeID,
                    joinIndexes(documentIdxs)));
            writer.close();
        }
        catch (IndexFormatTooOldException t)
        {
            log.warn("Wykryto niekompatybilny format indeksu Lucene dla dokumentu OCR. Użyj zadania reindeksowania z parametrem forceRecreate=true aby przebudować indeks.");
            log.error(t.getMessage(), t);
            closeWriter(writer, directory);
        }
        catch (Throwable t)
        {
            log.error(t.getMessage(), t);
            closeWriter(writer, directory);
        }
        log.info("**************com.talrarex.util.FullTextSearch IndexFiles.addFileOCR END********************");
    }

    /**
     * Joins the string forms of the non-null, non-empty values with single spaces in the map's
     * iteration order and ignores keys. Example: values "A12", null, "" and 7 give "A12 7"; a null
     * map gives "".
     */
    private static <T> String joinIndexes(Map<T, Object> indexes)
    {
        if (indexes == null)
        {
            return "";
        }
        return indexes.values()
                .stream()
                .filter(o -> o != null && StringUtils.isNotEmpty(o.toString()))
                .map(Object::toString)
                .collect(Collectors.joining(" "));
    }

    /**
     * Used only on failure paths. If close itself throws, it checks whether the index lock is
     * still held and, if so, closes the Directory; errors from both steps are logged only.
     */
    private static void closeWriter(IndexWriter writer, Directory directory)
    {
        try
        {
            if (writer != null)
            {
                writer.close();
            }
        }
        catch (Throwable t)
        {
            log.warn("Writer can not be closed", t);
            try
            {
                if (directory != null && isLocked(directory))
                {
                    forceUnlock(directory);
                }
            }
            catch (Throwable th)
            {
                log.error("Error during unlock index directory", th);
            }
        }
    }

    /**
     * Probes the lock by opening a second APPEND writer: LockObtainFailedException means another
     * writer still holds it and returns true. A successful probe closes at once and returns false.
     * Other I/O errors, such as no index being present for APPEND, are logged and also return
     * false.
     */
    private static boolean isLocked(Directory directory)
    {
        try
        {
            IndexWriterConfig config = new IndexWriterConfig(new StandardAnalyzer());
            config.setOpenMode(IndexWriterConfig.OpenMode.APPEND);
            IndexWriter testWriter = new IndexWriter(directory, config);
            testWriter.close();
            return false;
        }
        catch (LockObtainFailedException e)
        {
            return true;
        }
        catch (IOException e)
        {
            log.warn("Cannot determine if directory is locked", e);
            return false;
        }
    }

    /**
     * Closing the Directory is the only step taken; an IOException is logged and swallowed.
     */
    private static void forceUnlock(Directory directory)
    {
        try
        {
            directory.close();
        }
        catch (IOException e)
        {
            log.error("Cannot force unlock directory", e);
        }
    }

    /**
     * Merges all segments of an existing, non-empty index into one and logs the elapsed wall-clock
     * milliseconds. The writer is closed in finally, so the merge result is committed and the lock
     * released even when the merge fails.
     */
    public static void optimize(String index_dir)
    {
        log.info("**************com.talrarex.util.FullTextSearch IndexFiles.optimize BEGIN********************");
        File indexDIR = new File(index_dir);

        try
        {
            if (indexDIR.exists() && indexDIR.list().length > 0)
            {
                log.info("Index directory exists, optimizing");
                Directory directory = FSDirectory.open(Paths.get(indexDIR.getAbsolutePath()));
                StandardAnalyzer analyzer = new StandardAnalyzer();
                IndexWriterConfig config = new IndexWriterConfig(analyzer);

                config.setOpenMode(IndexWriterConfig.OpenMode.APPEND);
                IndexWriter writer = new IndexWriter(directory, config);
                try
                {
                    Date date = new Date();
                    long t1 = date.getTime();
                    // Blocks until the index has at most one segment, which can take long on a
                    // large index.
                    writer.forceMerge(1);
                    date = new Date();
                    long t2 = date.getTime();
                    log.info("Optimization time: " + (t2 - t1) + " ms");
                }
                finally
                {
                    writer.close();
                }
            }
            else
            {
                log.error("Index directory does not exist, nothing optimized");
            }
        }
        catch (Exception e)
        {
            log.error("Index: " + indexDIR.getAbsolutePath() + " caused: ", e);
        }
        log.info("**************com.talrarex.util.FullTextSearch IndexFiles.optimize END********************");
    }

    /**
     * Removes every document whose physical_id equals physicalID. A null path is only warned
     * about. An existing directory without an index makes the APPEND writer throw, and that is
     * logged. Deleting an id that is not indexed changes nothing, yet the info message is still
     * written.
     */
    public static void deleteFile(String index_dir, String physicalID)
    {
        log.info("**************com.talrarex.util.FullTextSearch IndexFiles.deleteFile BEGIN********************");
        if (index_dir != null)
        {
            File indexDIR = new File(index_dir);

            try
            {
                if (indexDIR.exists())
                {
                    Directory directory = FSDirectory.open(Paths.get(indexDIR.getAbsolutePath()));
                    StandardAnalyzer analyzer = new StandardAnalyzer();
                    IndexWriterConfig config = new IndexWriterConfig(analyzer);

                    config.setOpenMode(IndexWriterConfig.OpenMode.APPEND);
                    IndexWriter writer = new IndexWriter(directory, config);
                    try
                    {
                        // The deletion is applied when the writer closes in the finally block.
                        writer.deleteDocuments(new Term("physical_id", physicalID));
                        log.info("File with physical_id: " + physicalID + " removed from index");
                    }
                    finally
                    {
                        writer.close();
                    }
                }
                else
                {
                    log.error("Index directory does not exist, nothing removed");
                }
            }
            catch (Exception e)
            {
                log.error("Index: " + indexDIR.getAbsolutePath() + " caused: ", e);
            }
        }
        else
        {
            log.warn("Index directory does not exist, nothing removed");
        }
        log.info("**************com.talrarex.util.FullTextSearch IndexFiles.deleteFile END********************");
    }

    /**
     * Deletes lock files in every class with indexing enabled, whether or not a writer still holds
     * them, so no IndexWriter should be open on these directories when it runs.
     */
    public static void deleteAllLockFile()
    {
        List<DocumentClass> documentClassList = ServiceFactory.getDocumentClassService().getAll();
        for (DocumentClass documentClass : documentClassList)
        {
            if (documentClass.isIndexing())
            {
                deleteLockFile(documentClass);
            }
        }
    }

    /**
     * A class whose index directory does not exist yet is only logged; otherwise its lock files
     * are removed when any are found.
     */
    private static void deleteLockFile(DocumentClass documentClass)
    {
        File dir = new File(documentClass.getIndexPath());
        if (dir.exists())
        {
            File[] lockFiles = findLockFiles(dir);
            if (lockFiles.length > 0)
            {
                unlockDocumentClass(lockFiles, documentClass);
            }
            else
            {
                log.info("Brak locków na klasie dokumentów: " + documentClass.getName());
            }

        }
        else
        {
            log.info("Katalog klasy dokumentów jeszcze nie istnieje - " + documentClass.getName());
        }
    }

    /**
     * Looks only at direct entries of the index directory whose names end in ".lock";
     * subdirectories are not searched.
     */
    private static File[] findLockFiles(File dir)
    {
        return dir.listFiles(new FilenameFilter()
        {

            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".lock");
            }
        });
    }

    /**
     * Each file is tried on its own: a failed delete is logged and the loop goes on with the rest.
     */
    private static void unlockDocumentClass(File[] lockFiles, DocumentClass documentClass)
    {
        for (File file : lockFiles)
        {
            if (file.delete())
            {
                log.info("Usunięto plik: " + file.getName() + " z klasy: " + documentClass.getName());
            }
            else
            {
                log.error("Nie udało sie usunąć pliku: " + file.getName() + " z klasy: " + documentClass.getName());
            }
        }
    }
}

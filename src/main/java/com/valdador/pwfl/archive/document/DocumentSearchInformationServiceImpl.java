/*
 * Builds DTOs describing a stored document. Each method loads the document and its class and
 * throws localized exceptions when either is missing or the document's class id differs from the
 * requested one. It then sets each index's display order from the class index whose name matches
 * case-insensitively, and replaces the index name with its translation. getExtendedDocumentData
 * also loads a file by id, formats two dates, and lists every version of that file sorted by
 * version. Class-level @Transactional wraps each public call in a Spring transaction.
 */
package com.valdador.pwfl.archive.document;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.document.dto.DocumentData;
import com.valdador.pwfl.archive.document.dto.ExtendedDocumentData;
import com.valdador.pwfl.archive.document.dto.FileVersionDto;
import com.valdador.pwfl.archive.exception.DocumentClassNotFoundException;
import com.valdador.pwfl.archive.exception.DocumentNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;

import java.beans.ConstructorProperties;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@AllArgsConstructor(onConstructor_ = {@Autowired, @ConstructorProperties({"documentService", "messageHelper", "documentClassService", "fileService", "fileFinder"})})
@Service
@Transactional
public class DocumentSearchInformationServiceImpl implements DocumentSearchInformationService {
    // SimpleDateFormat is not thread-safe, so this shared instance is cloned per call in
    // getExtendedDocumentData instead of being used for formatting directly.
    public static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final DocumentService documentService;
    private final MessageHelperBean messageHelper;
    private final DocumentClassService documentClassService;
    private final FileService fileService;
    private final FileFinder fileFinder;


    @Override
    public DocumentData getDocumentData(Long documentClassId, Long documentId) {
        WfDocument document = Optional.ofNullable(documentService.getDocument(documentId, documentClassId))
                .orElseThrow(() -> new DocumentNotFoundException(messageHelper.getMessage("Dokument_nie_istnieje")));
        DocumentClass documentClass = Optional.ofNullable(documentClassService.get(documentClassId))
                .orElseThrow(() -> new DocumentClassNotFoundException(messageHelper.getMessage("Klasa_dokumentow_nie_istnieje", documentClassId)));
        // Checked after both lookups, so a missing class is reported before a class mismatch.
        if (!document.getDocumentClassId().equals(documentClassId)) {
            throw new ServiceException(messageHelper.getMessage("Podano_nieprawdlowe_id_klasy_dokumentow"));
        }



        List<IndexInfo> indexes = document.getIndexes();
        Set<DocumentClassIndex> documentClassIndexes = documentClass.getIndexes();
        for (IndexInfo index : indexes) {
            // Matching uses the stored index name, so it must happen before the name is replaced
            // by its translation below. Swapping the two steps would compare translated names. An
            // index with no matching class index gets a null order.
            Long indexOrder = documentClassIndexes.stream()
                    .filter(documentClassIndex -> documentClassIndex.getName().equalsIgnoreCase(index.getName()))
                    .findAny()
                    .map(DocumentClassIndex::getOrderId)
                    .orElse(null);
            index.setOrder(indexOrder);
            // The translation is looked up by index id, not by name.
            index.setName(documentClassService.getDocumentClassIndexTranslation(index.getId(), TranslatedFieldType.NAME));
        }
        return new DocumentData(
                documentId, 
                documentClassService.getDocumentClassTranslation(documentClassId, TranslatedFieldType.NAME),
                document.getVersion().getVersion(),
                indexes
        );
    }

    @Override
    public ExtendedDocumentData getExtendedDocumentData(Long documentClassId, Long documentId, Long fileId) {
        WfDocument document = Optional.ofNullable(documentService.getDocument(documentId, documentClassId))
                .orElseThrow(() -> new DocumentNotFoundException(messageHelper.getMessage("Dokument_nie_istnieje")));
        DocumentClass documentClass = Optional.ofNullable(documentClassService.get(documentClassId))
                .orElseThrow(() -> new DocumentClassNotFoundException(messageHelper.getMessage("Klasa_dokumentow_nie_istnieje", documentClassId)));
        WfFile wfFile = Optional.ofNullable(fileService.getFile(fileId))
                .orElseThrow(() -> new DocumentClassNotFoundException(messageHelper.getMessage("Plik_nie_istnieje", fileId)));
        if (!document.getDocumentClassId().equals(documentClassId)) {
            throw new ServiceException(messageHelper.getMessage("Podano_nieprawdlowe_id_klasy_dokumentow"));
        }
        // The clone gives this call its own formatter with the "yyyy-MM-dd HH:mm:ss" pattern.
        SimpleDateFormat dateFormat = (SimpleDateFormat) simpleDateFormat.clone();
        String expirationDate = Optional.ofNullable(document.getExpirationDate())
                .map(dateFormat::format)
                .orElse(null);
        // This date comes from the document's own file, while the uploader, size and version below
        // come from wfFile loaded by fileId. A null date in either field becomes a null string.
        String fileDate = Optional.ofNullable(document.getFile().getFileDate())
                .map(dateFormat::format)
                .orElse(null);

        // Same order and translation pass as in getDocumentData, with the same rule that matching
        // precedes renaming.
        List<IndexInfo> indexes = document.getIndexes();
        Set<DocumentClassIndex> documentClassIndexes = documentClass.getIndexes();
        for (IndexInfo index : indexes) {
            Long indexOrder = documentClassIndexes.stream()
                    .filter(documentClassIndex -> documentClassIndex.getName().equalsIgnoreCase(index.getName()))
                    .findAny()
                    .map(DocumentClassIndex::getOrderId)
                    .orElse(null);
            index.setOrder(indexOrder);

            index.setName(documentClassService.getDocumentClassIndexTranslation(index.getId(), TranslatedFieldType.NAME));
        }
        DocumentData documentData = new DocumentData(
                documentId,
                documentClassService.getDocumentClassTranslation(documentClassId, TranslatedFieldType.NAME),
                document.getVersion().getVersion(),
                indexes
        );
        // Every version of the file is mapped to a DTO and sorted ascending by getVersion's
        // natural order, so each version value must be non-null and comparable.
        List<FileVersionDto> versions = fileFinder.getAllVersionsForFile(fileId).stream()
                .map(FileVersionDto::from)
                .sorted(Comparator.comparing(FileVersionDto::getVersion))
                .collect(Collectors.toList());
        // The current version is built separately from wfFile.getVersion(), alongside the full
        // sorted list.
        return new ExtendedDocumentData(
                documentData,
                fileDate,
                expirationDate,
                wfFile.getUploader(),
                wfFile.getDescription(),
                wfFile.getSize(), FileVersionDto.from(wfFile.getVersion()),
                wfFile.getVersion().getComment(),
                versions
        );
    }
}

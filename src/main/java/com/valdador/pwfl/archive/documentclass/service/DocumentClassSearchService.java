/*
 * Runs a document search within one document class for the logged-in user and returns the total
 * hit count with the listed documents, each flagged with that user's delete and modify rights. The
 * search form comes from the mapper, and a combined rights number from two authorization checks is
 * passed to DocumentSearch. The found file ids are then stored in DocumentSearchCache under the
 * user name. Per-document rights come from the protection service, using the class, its
 * protections and the user's groups, which are each loaded once before the loop.
 */
package com.valdador.pwfl.archive.documentclass.service;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.archive.DocumentClassProtectionService;
import com.valdador.pwfl.administration.archive.DocumentClassRightInfo;
import com.valdador.pwfl.administration.archive.DocumentRightType;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.documentclass.mapper.DocumentClassSearchModelMapper;
import com.valdador.pwfl.archive.documentclass.model.DocumentClassSearchModel;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentClassSearchService {
    private final DocumentClassSearchModelMapper documentClassSearchModelMapper;
    private final DocumentClassProtectionService documentClassProtectionService;
    private final DocumentClassService documentClassService;
    private final UserService userService;

    @Transactional(readOnly = true)
    public CountedResult<ExtendedDocumentData> search(Long id, DocumentClassSearchModel documentClassSearchModel,
                                                      Long start, Long limit, Long sortByColumnIndex, Long sortDirection) {
        String sUserName = SessionUtils.getLoggedUserName();

        // The class id is passed to the mapper along with the model, so the search form is tied to
        // this document class.
        Map<String, Object> searchVariableForm = documentClassSearchModelMapper.fromSearchModel(id, documentClassSearchModel);

        long lRightsDelete = Authorization.CheckRight(
                RightTreeBuilder.builder()
                        .system()
                        .archive()
                        .docClasses()
                        .custom(id.toString())
                        .delete()
                        .build(), sUserName, false);
        long lRightsModify = Authorization.CheckRight(
                RightTreeBuilder.builder()
                        .system()
                        .archive()
                        .docClasses()
                        .custom(id.toString())
                        .modify()
                        .build(), sUserName, false);

        // Packs both check results into one number: delete result plus one, plus modify result
        // plus one times four; for example delete 0 and modify 1 give 1 + 8 = 9.
        long lAllRights = lRightsDelete + 1;
        lAllRights += (lRightsModify + 1) * 4;

        List<String[]> additionalCols = new ArrayList<>();

        // A sort column of 0 is passed through unchanged, and any other index is shifted up by
        // one, so column 2 becomes 3. Math.toIntExact throws ArithmeticException if sortDirection
        // or start fall outside the int range.
        final DocumentSearch documentSearch = DocumentSearch.buildFromDynaForm(searchVariableForm, sUserName, lAllRights,
                Math.toIntExact(sortDirection), (sortByColumnIndex.intValue() == 0 ? 0 : sortByColumnIndex.intValue() + 1),
                limit.intValue(), Math.toIntExact(start), false, additionalCols);
        // These three orderings are registered before count() and list() run, so both calls use
        // the same search setup.
        documentSearch.addOrder(0, String.format("%s.id", documentSearch.getIndexesTableName()));
        documentSearch.addOrder(0, "pm_files.file_date");
        documentSearch.addOrder(0, "pm_file_versions.version");
        int count = documentSearch.count();
        List<ExtendedDocumentData> foundDocuments = documentSearch.list();
        // Collecting into a set merges repeated file ids, for example several versions of one
        // file, into a single entry.
        Set<Long> foundFileIds = foundDocuments.stream()
                .map(ExtendedDocumentData::getLFileId)
                .collect(Collectors.toSet());

        // Replaces nothing else the user holds here; the cache entry is keyed only by user name,
        // so a later search by the same user overwrites what this one stored.
        SpringContext.getBean(DocumentSearchCache.class).put(sUserName, foundFileIds);

        DocumentClass documentClass = documentClassService.get(id);
        List<DocumentClassRightInfo> documentClassProtections = documentClassProtectionService.getDocumentClassRights(id);
        Set<UserGroup> userGroups = userService.getUser(sUserName, "groups").getGroups();
        for (ExtendedDocumentData documentData : foundDocuments) {
            DocumentRightType right = documentClassProtectionService.getDocumentRightForUser(
                    documentClass, documentClassProtections, documentData.getLFileId(), sUserName, userGroups);
            // Only DELETE grants the delete flag, while any right other than READ, DELETE
            // included, grants the modify flag.
            documentData.setDeleteRights(right == DocumentRightType.DELETE);
            documentData.setModifyRights(right != DocumentRightType.READ);
            documentData.setNewest(documentData.isNewest());
        }
        // The count comes from count() rather than from the size of the listed page.
        return new CountedResult<>(count, foundDocuments);
    }
}

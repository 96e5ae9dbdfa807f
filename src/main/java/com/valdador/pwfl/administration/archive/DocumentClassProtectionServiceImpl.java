/*
 * Manages access rights that users and groups hold on a single document class, and computes the
 * level a user gets on one document. Rights are written to and read from the Authorization rights
 * tree under paths built from rightLevelPattern. Optional conditions and the per-class AND/OR
 * connection are stored through DocumentProtectionService. A condition is saved as text that
 * refers to its index as idxPrefix plus the index id; it is shown with the translated index name
 * when read back, and that readable form is what getDocumentRightForUser parses when it checks
 * access. Every public method that changes rights or conditions ends with
 * documentSearchCache.invalidateAll(), so cached search results follow the new rights.
 */
package com.valdador.pwfl.administration.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionDao;
import com.valdador.pwfl.archive.DocumentClassProtectionPk;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Transactional
@RequiredArgsConstructor
public class DocumentClassProtectionServiceImpl implements DocumentClassProtectionService {

    private static final Logger log = LoggerFactory.getLogger(DocumentClassProtectionServiceImpl.class);

    private final DocumentProtectionService documentProtectionService;
    private final DocumentClassService documentClassService;
    private final DocumentClassIndexFinder documentClassIndexFinder;
    private final DocumentSearchCache documentSearchCache;
    private final MessageHelperBean messageHelper;
    private final UserFinder userFinder;
    private final UserGroupFinder userGroupFinder;
    private final DocumentClassProtectionDao documentClassProtectionDao;
    private final DocumentService documentService;
    private final ActivityDocumentService activityDocumentService;
    private final OrganizationalUnitFinder organizationalUnitFinder;

    /**
     * Format template for one right under a document class: the first placeholder takes the class
     * id and the second takes a DocumentClassRightType subPath. Every String.format call below
     * relies on this argument order.
     */
    private final String rightLevelPattern = RightTreeBuilder.builder()
            .system()
            .archive()
            .docClasses()
            .custom("%d")
            .custom("%s")
            .build();
    /**
     * Prefix of index references inside stored condition text; for example index id 42 is written
     * as "idx00042", and getDocumentClassIndexFromCondition reads the id back by removing this
     * prefix.
     */
    private final String idxPrefix = "idx000";

    @Override
    public List<DocumentClassRightInfo> getDocumentClassRights(Long documentClassId) {
        // User and group entries are kept in separate maps so that a user and a group sharing one
        // name become two separate entries.
        Map<String, DocumentClassRightInfo> userDocumentClassRights = new HashMap<>();
        // Each right type is queried separately, and every resource found under that type's path
        // has the matching flag or level set on its single shared entry.
        Arrays.stream(DocumentClassRightType.values())
                .forEach(rightType -> {
                    // Get user rights
                    Set<String> resources = Authorization.listRights(String.format(rightLevelPattern, documentClassId, rightType.subPath), false);
                    // The READ, MODIFY and DELETE levels all write the same rightLevel field, so
                    // for a resource holding several levels the level that comes last in
                    // DocumentClassRightType declaration order is the one kept.
                    for (String resource : resources) {
                        DocumentClassRightInfo documentClassRightInfo = userDocumentClassRights.computeIfAbsent(resource, res -> new DocumentClassRightInfo(documentClassId, resource, false));
                        updateDocClassRightInfoBasedOnRightType(documentClassRightInfo, rightType);
                        userDocumentClassRights.put(resource, documentClassRightInfo);
                    }
                });
        Map<String, DocumentClassRightInfo> groupDocumentClassRights = new HashMap<>();
        // Get group rights
        Arrays.stream(DocumentClassRightType.values())
                .forEach(rightType -> {
                    // The second argument of listRights selects groups here, where the loop above
                    // passes false to list users.
                    Set<String> resources = Authorization.listRights(String.format(rightLevelPattern, documentClassId, rightType.subPath), true);
                    for (String resource : resources) {
                        DocumentClassRightInfo documentClassRightInfo = groupDocumentClassRights.computeIfAbsent(resource, res -> new DocumentClassRightInfo(documentClassId, resource, true));
                        updateDocClassRightInfoBasedOnRightType(documentClassRightInfo, rightType);
                        groupDocumentClassRights.put(resource, documentClassRightInfo);
                    }
                });
        List<DocumentClassRightInfo> documentClassRights = new ArrayList<>(userDocumentClassRights.values());
        documentClassRights.addAll(groupDocumentClassRights.values());
        // Each entry is then given its stored conditions, its logical connection and its editable
        // flag, which costs protection-service and rights-tree lookups per entry.
        documentClassRights.forEach(this::updateDocumentClassRightInfo);
        return documentClassRights;
    }

    @Override
    public DocumentClassRightInfo getDocumentClassRight(String resourceId, boolean isGroup, Long documentClassId) {
        // Any failure, including SQL errors from the rights checks, is wrapped in
        // ServiceException.
        try {
            // The last two arguments of checkRight are the group flag and its negation, so one
            // call covers either a user or a group.
            int userReleaseArchiveRight = Authorization.checkRight(String.format(rightLevelPattern, documentClassId, DocumentClassRightType.RELEASE_ARCHIVE.subPath), resourceId, isGroup, !isGroup);
            int userReleaseProcessRight = Authorization.checkRight(String.format(rightLevelPattern, documentClassId, DocumentClassRightType.RELEASE_PROCESS.subPath), resourceId, isGroup, !isGroup);
            int userPrintingRight = Authorization.checkRight(String.format(rightLevelPattern, documentClassId, DocumentClassRightType.PRINTING.subPath), resourceId, isGroup, !isGroup);
            int userAllDocumentsRight = Authorization.checkRight(String.format(rightLevelPattern, documentClassId, DocumentClassRightType.TASKS.subPath), resourceId, isGroup, !isGroup);
            // The show-by-link path is built directly with the builder from the same elements that
            // rightLevelPattern uses.
            var rightShowByLink = RightTreeBuilder.builder()
                    .system()
                    .archive()
                    .docClasses()
                    .custom(documentClassId)
                    .custom(DocumentClassRightType.SHOW_BY_LINK.subPath)
                    .build();
            int userShowByLinkRight = Authorization.checkRight(rightShowByLink, resourceId, isGroup, !isGroup);
            DocumentClassRightInfo documentClassRightInfo = new DocumentClassRightInfo(documentClassId, resourceId, isGroup);
            // hasRight counts only the results 0 and 1 as granted.
            documentClassRightInfo.setCanAddDocumentInArchive(hasRight(userReleaseArchiveRight));
            documentClassRightInfo.setCanAddDocumentInProcess(hasRight(userReleaseProcessRight));
            documentClassRightInfo.setCanPrint(hasRight(userPrintingRight));
            documentClassRightInfo.setCanShowAllDocuments(hasRight(userAllDocumentsRight));
            documentClassRightInfo.setCanShowByLink(hasRight(userShowByLinkRight));
            // The level is the highest of DELETE, MODIFY and READ that the resource holds, or null
            // when it holds none of them.
            documentClassRightInfo.setRightLevel(getRightLevelForDocClass(documentClassId, resourceId, isGroup));
            documentClassRightInfo.setDocumentDetachType(Authorization.getDocumentDetachRight(documentClassId, resourceId, isGroup, true));
            updateDocumentClassRightInfo(documentClassRightInfo);
            return documentClassRightInfo;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public DocumentRightType getDocumentRightForUser(DocumentClass documentClass, List<DocumentClassRightInfo> documentClassProtections, Long fileId, String userName, Set<UserGroup> userGroups) {
        // The class's logical connection decides how several matching protections combine; any
        // value other than "AND" (ignoring case) gives OR behaviour.
        boolean isAndConnection = "AND".equalsIgnoreCase(documentClass.getLogicalConnection());
        // AND starts from the highest level and can only go down, while OR starts from the lowest
        // and can only go up. For example, under OR the levels READ and MODIFY give MODIFY, and
        // under AND the levels DELETE and MODIFY give MODIFY.
        DocumentRightType resultRight = isAndConnection ? DocumentRightType.DELETE : DocumentRightType.READ;
        boolean hasAnyPermission = false;

        // Protections with no level, or with a level other than READ, MODIFY or DELETE, are
        // ignored and never count as a permission.
        for (DocumentClassRightInfo protection : documentClassProtections) {
            if (protection.getRightLevel() == DocumentClassRightType.READ ||
                    protection.getRightLevel() == DocumentClassRightType.MODIFY ||
                    protection.getRightLevel() == DocumentClassRightType.DELETE) {

                // Check if the current user/group has access to the protection's rights
                boolean hasAccess;
                if (protection.isGroup()) {
                    // Check if userGroups contains a group matching the protection's resource name
                    hasAccess = userGroups != null && userGroups.stream()
                            .anyMatch(group -> group.getName().equals(protection.getResourceName()));
                } else {
                    // Compare by username if the protection is not for a group
                    hasAccess = protection.getResourceName().equals(userName);
                }

                // If the user/group has access to the rights, process accordingly
                if (hasAccess) {
                    // A protection with conditions counts only when checkConditions passes for
                    // this document; a protection without conditions always counts.
                    if (CollectionUtils.isNotEmpty(protection.getConditions())) {
                        boolean conditionsValid = checkConditions(fileId, protection, userName);
                        if (!conditionsValid) {
                            continue; // Skip if conditions are not met
                        }
                    }
                    // The flag is set only after the conditions pass, so a user whose only
                    // protections fail their conditions gets the exception below.
                    hasAnyPermission = true;
                    if (isAndConnection) {
                        // AND logic: return the lowest right among the matching protections
                        if (protection.getRightLevel() == DocumentClassRightType.READ) {
                            // Under AND, READ is the lowest possible level, so no later protection
                            // can change the result and the loop stops here.
                            return DocumentRightType.READ;
                        } else if (protection.getRightLevel() == DocumentClassRightType.MODIFY && resultRight == DocumentRightType.DELETE) {
                            resultRight = DocumentRightType.MODIFY;
                        }
                    } else {
                        // OR logic: return the highest right among the matching protections
                        if (protection.getRightLevel() == DocumentClassRightType.DELETE) {
                            // Under OR, DELETE is the highest possible level, so the search can
                            // end at once.
                            return DocumentRightType.DELETE;
                        } else if (protection.getRightLevel() == DocumentClassRightType.MODIFY && resultRight == DocumentRightType.READ) {
                            resultRight = DocumentRightType.MODIFY;
                        }
                    }
                }
            }
        }

        // Having no matching protection is reported as an exception, never as a default level.
        if (!hasAnyPermission) {
            throw new IllegalStateException("User " + userName + " has no permissions for document class " + documentClass.getName());
        }

        return resultRight;
    }

    /**
     * Combines a protection's conditions using the protection's own logical connection, which is
     * separate from the class-level connection. Under OR it returns true at the first passing
     * condition and false when none pass. Under any other value it returns false at the first
     * failing condition and true when all pass. The document is loaded once so every condition
     * sees the same index values.
     */
    private boolean checkConditions(Long fileId, DocumentClassRightInfo protection, String userName) {
        boolean orLogicalConnection = "OR".equalsIgnoreCase(protection.getLogicalConnection());
        var document = documentService.getDocument(fileId);

        for (DocumentRightConditionDto condition : protection.getConditions()) {
            boolean conditionValid = checkCondition(condition, fileId, document.getIndexes(), userName);
            if (orLogicalConnection && conditionValid) {
                return true;
            }
            if (!orLogicalConnection && !conditionValid) {
                return false;
            }
        }

        return !orLogicalConnection;
    }

    private boolean checkCondition(DocumentRightConditionDto condition, Long fileId, List<IndexInfo> indexes, String userName) {
        // A missing condition or condition type fails the check instead of throwing an exception.
        if (condition == null || condition.getType() == null) {
            return false;
        }
        var conditionType = condition.getType();
        // The four organizational unit variants differ in two flags: whether subordinate units are
        // included and whether the unit symbol is compared instead of the unit name.
        return switch (conditionType) {
            case COMPAREVALUES -> checkCompareValues(condition, indexes, userName);
            case USERPROCESS -> checkUserProcesses(fileId, userName);
            case USERPROCESSORSUBST -> checkUserProcessesOrSubstitution(fileId, userName);
            case USEROUPROCESS -> checkUserOuProcesses(fileId, userName);
            case USERSUBOUPROCESS -> checkUserSubOuProcesses(fileId, userName);
            case USEROUS -> checkOrganizationalUnitCondition(indexes, condition, userName, false, false);
            case USERSUBOUS -> checkOrganizationalUnitCondition(indexes, condition, userName, true, false);
            case USEROUSYMBOLS -> checkOrganizationalUnitCondition(indexes, condition, userName, false, true);
            case USERSUBOUSYMBOLS -> checkOrganizationalUnitCondition(indexes, condition, userName, true, true);
        };
    }

    /**
     * Evaluates one comparison expression in its readable form, with the index shown by its
     * translated name. For example "Amount >= '100'" yields the operator ">=" and the value "100".
     * Against an index value of 150, and with an index type that parses both strings to comparable
     * numbers, the result is true. A leading "NOT " flips the final result. For "NOT (Amount >=
     * '100')" the check runs on "(Amount >= '100')" and then inverts it.
     */
    private boolean checkCompareValues(DocumentRightConditionDto condition, List<IndexInfo> indexes, String userName) {
        String expression = condition.getExpression().trim();
        var isNegation = expression.startsWith("NOT ");
        var baseExpression = isNegation ? expression.substring(4).trim() : expression;

        // Throws ServiceException when no operator is found, which ends the whole right check.
        // The displayed index name is left out so that words or characters in it are not read as
        // the operator.
        String indexName = condition.getIndexId() == null ? null
                : documentClassService.getDocumentClassIndexTranslation(condition.getIndexId(), TranslatedFieldType.NAME);
        // Only the first occurrence of the name is removed, and the value is still taken from the
        // full baseExpression below.
        String operatorExpression = indexName == null ? baseExpression : StringUtils.replaceOnce(baseExpression, indexName, "");
        String conditionType = getConditionType(operatorExpression);
        IndexInfo index = getIndexFromCondition(condition, indexes);
        // When the document has no index with the condition's id, the condition fails, even if it
        // is negated.
        if (index == null) {
            return false;
        }
        Object indexValue = index.getValue();

        if ("IS NULL".equalsIgnoreCase(conditionType)) {
            // IS NULL is decided before the value is read, so it needs no quoted value. With
            // negation it passes exactly when the index has a value.
            return (indexValue == null) ^ isNegation;
        }
        // Every other operator fails on a null index value, even under NOT, because this return
        // skips the inversion at the end.
        if (indexValue == null) {
            return false;
        }

        // An expression without a quoted value fails here. For IN only this null check uses the
        // first value; the full list is read again below.
        String value = extractValue(baseExpression, userName);
        if (value == null) {
            return false;
        }

        IndexType indexType = index.getType();

        // The operator is upper-cased so that a lower-case "like" or "in" still matches its case;
        // the symbolic operators are unaffected.
        boolean result = switch (conditionType.toUpperCase()) {
            case "=", "<>", ">", ">=", "<", "<=" -> compareValues(indexValue, value, indexType, conditionType);
            case "LIKE" -> like(indexValue.toString(), value);
            case "IN" -> in(indexValue.toString(), extractInValues(baseExpression, userName));
            default -> false;
        };

        return result ^ isNegation;
    }

    /**
     * Boolean indexes support only "=" and "<>"; the ordering operators return false for them.
     * Boolean.valueOf gives true only for "true" in any letter case, so any other text counts as
     * false.
     */
    private boolean compareValues(Object indexValue, String value, IndexType indexType, String operator) {
        if (indexType == IndexType.BOOLEAN) {
            Boolean indexBooleanValue = Boolean.valueOf(indexValue.toString());
            Boolean valueBoolean = Boolean.valueOf(value);
            return compareBooleans(indexBooleanValue, valueBoolean, operator);
        }
        // Both sides go through the same IndexType.parse, so for non-boolean types the comparison
        // is made between parsed values of that type, not between strings.
        return compareObjects(indexType.parse(indexValue.toString()), indexType.parse(value.toString()), operator);
    }

    private boolean compareBooleans(Boolean indexValue, Boolean value, String operator) {
        return switch (operator) {
            case "=" -> Objects.equals(indexValue, value);
            case "<>" -> !Objects.equals(indexValue, value);
            default -> false;
        };
    }

    /**
     * If the parsed index value is not Comparable, every operator returns false. Equality uses
     * Objects.equals, while the ordering operators use compareTo on the index value.
     */
    private boolean compareObjects(Object indexValue, Object value, String operator) {
        return switch (indexValue) {
            case Comparable<?> indexDate -> switch (operator) {
                case "=" -> Objects.equals(indexDate, value);
                case "<>" -> !Objects.equals(indexDate, value);
                case ">" -> ((Comparable<Object>) indexDate).compareTo(value) > 0;
                case ">=" -> ((Comparable<Object>) indexDate).compareTo(value) >= 0;
                case "<" -> ((Comparable<Object>) indexDate).compareTo(value) < 0;
                case "<=" -> ((Comparable<Object>) indexDate).compareTo(value) <= 0;
                default -> false;
            };
            default -> false;
        };
    }

    private String extractValue(String baseExpression, String userName) {
        // The non-greedy group takes the text between the first pair of single quotes, so "x = 'a'
        // OR 'b'" gives "a".
        Pattern valuePattern = Pattern.compile("'(.*?)'");
        Matcher valueMatcher = valuePattern.matcher(baseExpression);
        if (valueMatcher.find()) {
            // Every <USERNAME> placeholder in the value is replaced by the name of the user being
            // checked, which lets a condition compare an index with the current user.
            return valueMatcher.group(1).replaceAll("(<USERNAME>)", userName);
        }
        return null;
    }

    // Collects every quoted value of an IN list, joined with commas
    private String extractInValues(String baseExpression, String userName) {
        Matcher valueMatcher = Pattern.compile("'(.*?)'").matcher(baseExpression);
        List<String> values = new ArrayList<>();
        while (valueMatcher.find()) {
            values.add(valueMatcher.group(1).replaceAll("(<USERNAME>)", userName));
        }
        // For "Region IN ('north','south')" this returns "north,south", which in() splits again on
        // commas.
        return String.join(",", values);
    }

    /**
     * The regex engine takes the leftmost match, and at one position it tries the alternatives in
     * the order given. That is why ">=" and "<=" are listed before ">" and "<", so "Amount >= '5'"
     * yields ">=" and not ">". The word boundaries stop IN from matching inside a word such as
     * "INVOICE". The match is returned in its original letter case.
     */
    private String getConditionType(String expression) {
        Pattern pattern = Pattern.compile("\\b(IS NULL|LIKE|IN)\\b|<>|>=|<=|=|>|<", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(expression);
        if (matcher.find()) {
            return matcher.group();
        }
        // When no operator is found, this exception ends the whole right calculation for the user
        // instead of failing only this condition.
        throw new ServiceException(String.format("Wrong condition type in expression %s", expression));
    }

    private boolean in(String indexValue, String values) {
        if (indexValue == null || values == null) {
            return false;
        }
        // Items are trimmed and compared exactly, including letter case. For example the index
        // value "south" matches "north, south".
        return Arrays.stream(values.split(","))
                .map(String::trim)
                .anyMatch(v -> v.equals(indexValue));
    }

    private boolean like(String text, String pattern) {
        if (text == null || pattern == null) {
            return false;
        }
        // Text between wildcards is quoted literally, % becomes ".*" and _ becomes ".". For example
        // "inv_%.pdf" matches "inv1-2024.pdf". matches() requires the whole text to match.
        String regex = Arrays.stream(pattern.split("%", -1))
                .map(part -> Arrays.stream(part.split("_", -1))
                        .map(Pattern::quote)
                        .collect(Collectors.joining(".")))
                .collect(Collectors.joining(".*"));
        // The match is case-sensitive. Because split is called with -1, trailing empty parts are
        // kept, so a pattern ending in % still ends in ".*".
        return text.matches(regex);
    }

    private IndexInfo getIndexFromCondition(DocumentRightConditionDto condition, List<IndexInfo> indexes) {
        // Objects.equals is used so that null ids do not throw. When several indexes share an id,
        // the first one in list order is used.
        return indexes.stream()
                .filter(idx -> Objects.equals(idx.getId(), condition.getIndexId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the index value as a string, or null when the index is missing or has no value. The
     * organizational unit check relies on that null never equalling a unit name or symbol.
     */
    private String getIndexValueFromCondition(DocumentRightConditionDto condition, List<IndexInfo> indexes) {
        IndexInfo index = getIndexFromCondition(condition, indexes);
        if (index == null || index.getValue() == null) {
            return null;
        }
        return index.getValue().toString();
    }

    private boolean checkUserProcesses(Long fileId, String userName) {
        // The four process checks pass the document's file id and the user name to
        // ActivityDocumentService and return its answer unchanged.
        return activityDocumentService.existsFileIdForUserTasks(fileId, userName);
    }

    private boolean checkUserProcessesOrSubstitution(Long fileId, String userName) {
        return activityDocumentService.existsFileIdForUserTasksWithSubstitutions(fileId, userName);
    }

    private boolean checkUserOuProcesses(Long fileId, String userName) {
        return activityDocumentService.existsFileIdForOrganizationalUnitTasks(fileId, userName);
    }

    private boolean checkUserSubOuProcesses(Long fileId, String userName) {
        return activityDocumentService.existsFileIdForSubordinateOrganizationalUnitsTasks(fileId, userName);
    }

    /**
     * Passes when the index value equals the name or symbol of any unit the user belongs to, or of
     * any unit returned for the user's subordinates when includeSubordinates is set. Units with a
     * null name or symbol are skipped, and an empty unit list gives false.
     */
    private boolean checkOrganizationalUnitCondition(List<IndexInfo> indexes, DocumentRightConditionDto condition, String userName, boolean includeSubordinates, boolean useSymbol) {
        List<OrganizationalUnit> ouList;
        if (includeSubordinates) {
            ouList = organizationalUnitFinder.getSubOrganizationalUnitsForUser(userName);
        } else {
            ouList = organizationalUnitFinder.findByUserName(userName);
        }

        String valueFromIndex = getIndexValueFromCondition(condition, indexes);

        return ouList.stream()
                .anyMatch(ou -> {
                    String ouValue = useSymbol ? ou.getSymbol() : ou.getName();
                    return ouValue != null && ouValue.equals(valueFromIndex);
                });
    }

    @Override
    public void addDocumentClassRight(Long documentClassId, UpsertDocumentClassRightDto documentClassRightDto) {
        // The class must exist before any rights are written; otherwise a localized
        // ServiceException is thrown.
        if (documentClassService.get(documentClassId) == null) {
            throw new ServiceException(messageHelper.getMessage("Klasa_dokumentow_o_podanym_id_nie_istnieje", documentClassId));
        }
        // Validation runs before anything is written, so a rejected request leaves the rights tree
        // and the stored protections unchanged.
        validateDocumentClassRight(documentClassId, documentClassRightDto);
        addRights(documentClassId, documentClassRightDto);
        // Each condition is saved as its own protection row. The class protection row is created
        // afterwards and holds the logical connection, or it is removed when the request has no
        // right level.
        documentClassRightDto.getConditions().forEach(condition -> createDocClassRightCondition(documentClassId, condition));
        createDocClassProtection(documentClassId, documentClassRightDto);
        documentSearchCache.invalidateAll();
    }

    @Override
    public void deleteDocumentClassProtection(Long documentClassId) {
        if (documentClassService.get(documentClassId) == null) {
            throw new ServiceException(messageHelper.getMessage("Klasa_dokumentow_o_podanym_id_nie_istnieje", documentClassId));
        }
        // The current rights are read before anything is deleted, so that every user and group
        // that held a right on this class is covered.
        List<DocumentClassRightInfo> documentClassRights = getDocumentClassRights(documentClassId);
        for (DocumentClassRightInfo right : documentClassRights) {
            var rightLevel = RightTreeBuilder.builder()
                    .system()
                    .archive()
                    .docClasses()
                    .custom(documentClassId)
                    .build();
            // The whole class node is deleted for each resource, then its protections and
            // conditions are removed, and then its rights tree is cleared.
            Authorization.deleteRight(rightLevel, right.getResourceName(), right.isGroup());
            deleteDocumentClassProtection(right.getResourceName(), right.isGroup(), documentClassId);
            Authorization.clearRightsTree(right.getResourceName());
        }
        documentSearchCache.invalidateAll();
    }

    @Override
    public void updateDocumentClassRight(Long documentClassId, UpsertDocumentClassRightDto documentClassRightDto) {
        if (documentClassService.get(documentClassId) == null) {
            throw new ServiceException(messageHelper.getMessage("Klasa_dokumentow_o_podanym_id_nie_istnieje", documentClassId));
        }
        // Unlike adding a right, updating only checks that the resource exists and that at least
        // one right is requested; the existing-protection and override checks are not run.
        validateProtectionResource(documentClassRightDto.getResourceName(), documentClassRightDto.isGroup());
        validateNoneRightLevel(documentClassRightDto);
        // The resource's existing class-level rights are deleted first, so flags turned off in the
        // request do not survive the rewrite. This method does not write the request's conditions.
        Authorization.deleteRight(RightTreeBuilder.builder()
                .system()
                .archive()
                .docClasses()
                .custom(documentClassId)
                .build(), documentClassRightDto.getResourceName(), documentClassRightDto.isGroup());
        addRights(documentClassId, documentClassRightDto);
        createDocClassProtection(documentClassId, documentClassRightDto);
        documentSearchCache.invalidateAll();
    }

    @Override
    public void deleteDocumentClassProtection(String resourceId, boolean isGroup, Long documentClassId) {
        documentProtectionService.deleteDocumentClassProtection(resourceId, isGroup, documentClassId);
        documentSearchCache.invalidateAll();
    }

    @Override
    public void deleteDocumentClassProtectionForResource(String resourceId, boolean isGroup) {
        // Goes through every class where the resource has a stored class protection. The rights
        // tree is cleared once, after all of them are removed.
        for (var documentClassProtection : documentClassProtectionDao.getByResource(resourceId, isGroup)) {
            deleteDocumentClassProtection(resourceId, isGroup, documentClassProtection.getPk().getDocClassId());
        }
        Authorization.clearRightsTree(resourceId);
    }

    @Override
    public void addDocumentClassRightCondition(Long documentClassId, CreateDocumentRightConditionDto docClassRightConditionDto) {
        if (documentClassService.get(documentClassId) == null) {
            throw new ServiceException(messageHelper.getMessage("Klasa_dokumentow_o_podanym_id_nie_istnieje", documentClassId));
        }
        // A condition can be added only when the READ check for the resource does not return -1.
        validateCondition(documentClassId, docClassRightConditionDto);
        createDocClassRightCondition(documentClassId, docClassRightConditionDto);
        documentSearchCache.invalidateAll();
    }

    @Override
    public void deleteDocumentClassRightCondition(Long id) {
        documentProtectionService.deleteDocumentProtection(id);
        documentSearchCache.invalidateAll();
    }

    /**
     * checkRight results of 0 and 1 both count as holding the right; any other result counts as
     * not holding it.
     */
    private boolean hasRight(int right) {
        return right == 0 || right == 1;
    }

    /**
     * Checks from the highest level down and returns the first one held, so a resource granted
     * DELETE (which addRights also grants MODIFY and READ for) reports DELETE.
     */
    private DocumentClassRightType getRightLevelForDocClass(Long documentClassId, String resourceId, boolean isGroup) {
        try {
            // Check DELETE right first
            int userDeleteRight = Authorization.checkRight(String.format(rightLevelPattern, documentClassId, DocumentClassRightType.DELETE.subPath), resourceId, isGroup, !isGroup);
            if (hasRight(userDeleteRight)) {
                return DocumentClassRightType.DELETE;
            }

            // If no DELETE right, check MODIFY right
            int userModifyRight = Authorization.checkRight(String.format(rightLevelPattern, documentClassId, DocumentClassRightType.MODIFY.subPath), resourceId, isGroup, !isGroup);
            if (hasRight(userModifyRight)) {
                return DocumentClassRightType.MODIFY;
            }

            // If no DELETE or MODIFY right, check READ right
            int userReadRight = Authorization.checkRight(String.format(rightLevelPattern, documentClassId, DocumentClassRightType.READ.subPath), resourceId, isGroup, !isGroup);
            if (hasRight(userReadRight)) {
                return DocumentClassRightType.READ;
            }

            // If no READ right, return null
            return null;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Maps one right type found in the tree onto a flag or field of the entry. The flags are only
     * ever set to true here, so an entry collects every right type listed for its resource.
     */
    private void updateDocClassRightInfoBasedOnRightType(DocumentClassRightInfo documentClassRightInfo, DocumentClassRightType rightType) {
        switch (rightType) {
            case READ, MODIFY, DELETE -> documentClassRightInfo.setRightLevel(rightType);
            case RELEASE_ARCHIVE -> documentClassRightInfo.setCanAddDocumentInArchive(true);
            case RELEASE_PROCESS -> documentClassRightInfo.setCanAddDocumentInProcess(true);
            case PRINTING -> documentClassRightInfo.setCanPrint(true);
            case TASKS -> documentClassRightInfo.setCanShowAllDocuments(true);
            case SHOW_BY_LINK -> documentClassRightInfo.setCanShowByLink(true);
            case DETACH_ADDED_HERE -> documentClassRightInfo.setDocumentDetachType(DocumentDetachProtectionTypes.ONLY_ADDED_HERE);
            case DETACH_ALWAYS -> documentClassRightInfo.setDocumentDetachType(DocumentDetachProtectionTypes.ALWAYS);
        }
    }

    /**
     * Adds the stored data that is not part of the rights tree: the conditions converted to DTOs,
     * the logical connection when one is stored, and whether the resource may edit class rights.
     */
    private void updateDocumentClassRightInfo(DocumentClassRightInfo documentClassRightInfo) {
        List<DocumentRightConditionDto> conditions = documentProtectionService.getDocumentProtectionForResource(documentClassRightInfo.getResourceName(),
                        documentClassRightInfo.isGroup(), documentClassRightInfo.getDocClassId()).stream()
                .map(this::toDocumentRightConditionDto).collect(Collectors.toList());
        documentClassRightInfo.setConditions(conditions);

        DocumentClassProtection documentClassProtection = documentProtectionService.getDocumentClassProtection(documentClassRightInfo.getResourceName(),
                documentClassRightInfo.isGroup(), documentClassRightInfo.getDocClassId());
        // When no protection row exists or its connection is null, the entry keeps its existing
        // logicalConnection value.
        if (documentClassProtection != null && documentClassProtection.getLogicalConnection() != null) {
            documentClassRightInfo.setLogicalConnection(documentClassProtection.getLogicalConnection());
        }

        boolean isEditable = isResourceDocumentClassRightEditable(documentClassRightInfo.getResourceName(), documentClassRightInfo.isGroup());
        documentClassRightInfo.setEditable(isEditable);
    }

    /**
     * Checks the general read, modify, delete and release rights on document classes in that
     * order, and stops with false at the first result of 0. Any other result moves on to the next
     * check, so the resource counts as editable unless one of the four checks returns exactly 0.
     */
    private boolean isResourceDocumentClassRightEditable(String resourceName, Boolean isGroup) {
        try {
            int readRight = Authorization.checkRight(RightTreeBuilder.builder()
                    .system()
                    .archive()
                    .docClasses()
                    .read()
                    .build(), resourceName, isGroup, !isGroup);
            if (readRight == 0) {
                return false;
            }
            int modifyRight = Authorization.checkRight(RightTreeBuilder.builder()
                    .system()
                    .archive()
                    .docClasses()
                    .modify()
                    .build(), resourceName, isGroup, !isGroup);
            if (modifyRight == 0) {
                return false;
            }
            int deleteRight = Authorization.checkRight(RightTreeBuilder.builder()
                    .system()
                    .archive()
                    .docClasses()
                    .delete()
                    .build(), resourceName, isGroup, !isGroup);
            if (deleteRight == 0) {
                return false;
            }
            int releaseRight = Authorization.checkRight(RightTreeBuilder.builder()
                    .system()
                    .archive()
                    .docClasses()
                    .release()
                    .build(), resourceName, isGroup, !isGroup);
            return releaseRight != 0;
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Checks that the resource exists, runs two checks against the rights tree, and then checks
     * the requested content. A request without conditions must carry at least one right. A request
     * with conditions is checked condition by condition instead.
     */
    private void validateDocumentClassRight(Long documentClassId, UpsertDocumentClassRightDto docClassRightDto) {
        String resourceName = docClassRightDto.getResourceName();
        validateProtectionResource(resourceName, docClassRightDto.isGroup());
        try {
            var rightLevel = RightTreeBuilder.builder()
                    .system()
                    .archive()
                    .docClasses()
                    .build();
            // A result of 0 on the general document-class node rejects the request as an override.
            if (Authorization.checkRight(rightLevel, resourceName, docClassRightDto.isGroup(), false) == 0) {
                throw new IllegalArgumentException(messageHelper.getMessage("protection.error.override"));
            }
            var docClassRightLevel = RightTreeBuilder.builder()
                    .system()
                    .archive()
                    .docClasses()
                    .custom(documentClassId)
                    .build();
            // A result of 1 on this class's own node means the resource already has a protection
            // here, so adding another one is rejected.
            if (Authorization.checkRight(docClassRightLevel, resourceName, docClassRightDto.isGroup(), true) == 1) {
                throw new IllegalArgumentException(messageHelper.getMessage("documentclass.protection.exists", resourceName));
            }
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
        if (docClassRightDto.getConditions().isEmpty()) {
            validateNoneRightLevel(docClassRightDto);
        } else {
            validateConditionalDocumentClassProtection(docClassRightDto);
        }
    }

    /**
     * A blank name is rejected before any lookup. The name must then match an existing group or
     * user, depending on isGroup.
     */
    private void validateProtectionResource(String resourceName, boolean isGroup) {
        if (StringUtils.isBlank(resourceName)) {
            throw new IllegalArgumentException(messageHelper.getMessage("protection.resource.error"));
        }
        if (isGroup) {
            Optional.ofNullable(userGroupFinder.findByName(resourceName))
                    .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Grupa_o_podanej_nazwie_nie_istnieje", resourceName)));
        } else {
            Optional.ofNullable(userFinder.findByUserName(resourceName))
                    .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Uzytkownik_nie_istnieje", resourceName)));
        }
    }

    private void validateNoneRightLevel(UpsertDocumentClassRightDto docClassRightDto) {
        // At least one of the level, the two release flags, show-all or show-by-link must be set;
        // canPrint or a detach type alone does not pass.
        if (docClassRightDto.getRightLevel() == null && !docClassRightDto.isCanAddDocumentInArchive()
                && !docClassRightDto.isCanAddDocumentInProcess() && !docClassRightDto.isCanShowAllDocuments() && !docClassRightDto.isCanShowByLink()) {
            throw new IllegalArgumentException(messageHelper.getMessage("documentclass.protection.noneCannotBeEmpty"));
        }
    }

    private void validateConditionalDocumentClassProtection(UpsertDocumentClassRightDto docClassRightDto) {
        // Null types are rejected before the switch, so the switch below never sees a null type.
        if (docClassRightDto.getConditions().stream().anyMatch(condition -> condition.getType() == null)) {
            throw new IllegalArgumentException(messageHelper.getMessage("protection.typeCondition.error"));
        }
        docClassRightDto.getConditions().forEach(condition -> {
            switch (condition.getType()) {
                case COMPAREVALUES -> {
                    // Spring's Assert.notNull throws IllegalArgumentException with the given
                    // message, the same exception type the other checks here throw.
                    Assert.notNull(condition.getDocumentClassIndexId(), messageHelper.getMessage("documentclass.protection.noIndexSelected"));
                    DocumentClassIndex index = documentClassIndexFinder.get(condition.getDocumentClassIndexId());
                    Assert.notNull(index, messageHelper.getMessage("Nie_znaleziono_indeksu_klasy_dokumentow", condition.getDocumentClassIndexId()));
                    IndexType indexType = index.getType();
                    if (indexType == IndexType.BOOLEAN) {
                        // Boolean conditions accept only "true" or "false", ignoring case, which
                        // matches what compareBooleans can evaluate later.
                        String value = condition.getValue().toLowerCase();
                        if (!value.equals("true") && !value.equals("false")) {
                            throw new IllegalArgumentException(messageHelper.getMessage("documentclass.protection.booleanConditionValue.error"));
                        }
                    }
                }
                case USEROUS, USERSUBOUS, USEROUSYMBOLS, USERSUBOUSYMBOLS ->
                        Assert.notNull(condition.getDocumentClassIndexId(), messageHelper.getMessage("documentclass.protection.noIndexSelected"));
            }
        });
    }

    /**
     * Writes the requested rights into the tree. A level also grants every lower level: DELETE
     * adds MODIFY and READ, and MODIFY adds READ. Without a level, only the bare class node is
     * granted. When both release flags are set, a single "release" entry is written instead of the
     * two separate ones. The detach right is rewritten only when it differs from the stored one.
     */
    private void addRights(Long documentClassId, UpsertDocumentClassRightDto docClassRightDto) {
        if (docClassRightDto.getRightLevel() != null) {
            switch (docClassRightDto.getRightLevel()) {
                case READ:
                    Authorization.addRight(String.format(rightLevelPattern, documentClassId, docClassRightDto.getRightLevel().subPath),
                            docClassRightDto.getResourceName(), docClassRightDto.isGroup());
                    break;
                case MODIFY:
                    Authorization.addRight(String.format(rightLevelPattern, documentClassId, docClassRightDto.getRightLevel().subPath),
                            docClassRightDto.getResourceName(), docClassRightDto.isGroup());
                    Authorization.addRight(String.format(rightLevelPattern, documentClassId, DocumentClassRightType.READ.subPath),
                            docClassRightDto.getResourceName(), docClassRightDto.isGroup());
                    break;
                case DELETE:
                    Authorization.addRight(String.format(rightLevelPattern, documentClassId, docClassRightDto.getRightLevel().subPath),
                            docClassRightDto.getResourceName(), docClassRightDto.isGroup());
                    Authorization.addRight(String.format(rightLevelPattern, documentClassId, DocumentClassRightType.MODIFY.subPath),
                            docClassRightDto.getResourceName(), docClassRightDto.isGroup());
                    Authorization.addRight(String.format(rightLevelPattern, documentClassId, DocumentClassRightType.READ.subPath),
                            docClassRightDto.getResourceName(), docClassRightDto.isGroup());
                    break;
            }
        } else {
            Authorization.addRight(RightTreeBuilder.builder()
                            .system()
                            .archive()
                            .docClasses()
                            .custom(documentClassId)
                            .build(),
                    docClassRightDto.getResourceName(), docClassRightDto.isGroup());
        }
        if (docClassRightDto.isCanAddDocumentInArchive() && docClassRightDto.isCanAddDocumentInProcess()) {
            Authorization.addRight(String.format(rightLevelPattern, documentClassId,"release"),
                    docClassRightDto.getResourceName(), docClassRightDto.isGroup());
        } else if (docClassRightDto.isCanAddDocumentInArchive()) {
            Authorization.addRight(String.format(rightLevelPattern, documentClassId, DocumentClassRightType.RELEASE_ARCHIVE.subPath),
                    docClassRightDto.getResourceName(), docClassRightDto.isGroup());
        } else if (docClassRightDto.isCanAddDocumentInProcess()) {
            Authorization.addRight(String.format(rightLevelPattern, documentClassId, DocumentClassRightType.RELEASE_PROCESS.subPath),
                    docClassRightDto.getResourceName(), docClassRightDto.isGroup());
        }
        if (docClassRightDto.isCanPrint()) {
            Authorization.addRight(String.format(rightLevelPattern, documentClassId, DocumentClassRightType.PRINTING.subPath),
                    docClassRightDto.getResourceName(), docClassRightDto.isGroup());
        }
        if (docClassRightDto.isCanShowAllDocuments()) {
            Authorization.addRight(String.format(rightLevelPattern, documentClassId, DocumentClassRightType.TASKS.subPath),
                    docClassRightDto.getResourceName(), docClassRightDto.isGroup());
        }
        if (docClassRightDto.isCanShowByLink()) {
            var right = RightTreeBuilder.builder()
                    .system()
                    .archive()
                    .docClasses()
                    .custom(documentClassId)
                    .custom(DocumentClassRightType.SHOW_BY_LINK.subPath)
                    .build();
            Authorization.addRight(right, docClassRightDto.getResourceName(), docClassRightDto.isGroup());
        }
        // Reads the detach type currently stored for the resource, so that unchanged detach
        // settings are left alone.
        DocumentDetachProtectionTypes currentDetachType = Authorization.getDocumentDetachRight(documentClassId, docClassRightDto.getResourceName(), docClassRightDto.isGroup(), true);
        if (!currentDetachType.equals(docClassRightDto.getDocumentDetachType())) {
            // delete old rights
            Authorization.deleteRight(String.format(rightLevelPattern, documentClassId, DocumentDetachProtectionTypes.ALWAYS.getRightSubPath()),
                    docClassRightDto.getResourceName(), docClassRightDto.isGroup());
            Authorization.deleteRight(String.format(rightLevelPattern, documentClassId, DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getRightSubPath()),
                    docClassRightDto.getResourceName(), docClassRightDto.isGroup());

            // add new rights
            switch (docClassRightDto.getDocumentDetachType()) {
                case ALWAYS -> Authorization.addRight(String.format(rightLevelPattern, documentClassId, DocumentDetachProtectionTypes.ALWAYS.getRightSubPath()),
                        docClassRightDto.getResourceName(), docClassRightDto.isGroup());
                case ONLY_ADDED_HERE -> Authorization.addRight(String.format(rightLevelPattern, documentClassId, DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getRightSubPath()),
                        docClassRightDto.getResourceName(), docClassRightDto.isGroup());
            }
        }
    }

    /**
     * Stores one condition as a protection row holding the resource, its group flag, the numeric
     * condition type and the condition text built by prepareCondition.
     */
    private void createDocClassRightCondition(Long documentClassId, CreateDocumentRightConditionDto conditionDto) {
        DocumentClass documentClass = documentClassService.get(documentClassId);
        DocumentProtection documentProtection = DocumentProtection.builder()
                .documentClass(documentClass)
                .userId(conditionDto.getResourceName())
                .isGroup(conditionDto.isGroup())
                .conditionType(conditionDto.getType().getValue())
                .condition(prepareCondition(conditionDto, documentClass))
                .build();
        documentProtectionService.createDocumentProtection(documentProtection);
    }

    private void validateCondition(Long documentClassId, CreateDocumentRightConditionDto conditionDto) {
        try {
            int userReadRight = Authorization.checkRight(String.format(rightLevelPattern, documentClassId, DocumentClassRightType.READ.subPath),
                    conditionDto.getResourceName(), conditionDto.isGroup(), !conditionDto.isGroup());
            // A READ check that returns -1 makes conditions impossible for this resource, and the
            // error names the empty right level.
            if (userReadRight == -1) {
                throw new ServiceException(messageHelper.getMessage("Niemozliwe_jest_dodawanie_warunkow_dla_poziomu_uprawnienia", messageHelper.getMessage("Brak")));
            }
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

    private String prepareCondition(CreateDocumentRightConditionDto conditionDto, DocumentClass documentClass) {
        return switch (conditionDto.getType()) {
            case COMPAREVALUES -> prepareCompareCondition(conditionDto, documentClass);
            // Organizational unit conditions store only the index reference; for example index 42
            // becomes "idx00042".
            case USEROUS, USERSUBOUS, USEROUSYMBOLS, USERSUBOUSYMBOLS -> idxPrefix + conditionDto.getDocumentClassIndexId();
            // Process-based conditions need no text and are stored with a null condition.
            default -> null;
        };
    }

    private String prepareCompareCondition(CreateDocumentRightConditionDto conditionDto, DocumentClass documentClass) {
        // The index must exist and must belong to the same document class, otherwise a
        // ServiceException is thrown.
        var documentClassIndex = Optional.ofNullable(documentClassIndexFinder.findById(conditionDto.getDocumentClassIndexId(), "documentClass"))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Indeks_o_podanym_id_nie_istnieje"))
                );
        if (!documentClassIndex.getDocumentClass().getId().equals(documentClass.getId())) {
            throw new ServiceException(messageHelper.getMessage("Podany_indeks_nie_nalezy_do_tej_klasy_dokumentow"));
        }
        final String compareConditionPattern = "%s %s";
        final String exactConditionPattern = "%s '%s'";
        final String inConditionPattern = "IN (%s)";
        final String indexId = idxPrefix + conditionDto.getDocumentClassIndexId();

        return switch (conditionDto.getOperator().toUpperCase()) {
            case "IN" -> {
                var sb = new StringBuilder();
                // Values may be separated by line breaks or commas, and blank items are dropped.
                // For example "a\nb, c" with index 42 gives "idx00042 IN ('a','b','c')". With
                // negation it becomes "NOT (idx00042 IN ('a','b','c'))".
                Arrays.stream(conditionDto.getValue().split("\\R|,")).
                        filter(StringUtils::isNotBlank).forEach(v -> {
                            if (!sb.toString().isEmpty()) {
                                sb.append(',');
                            }
                            // Removing the first "%s " from the pattern leaves "'%s'", which wraps
                            // each trimmed value in single quotes.
                            sb.append(String.format(exactConditionPattern.replaceFirst("%s ", ""), v.trim()));
                        });
                var inExpression = String.format(inConditionPattern, sb);
                yield formatNegatedExpression(String.format(compareConditionPattern, indexId, inExpression), conditionDto.isNegation());
            }
            case "LIKE" -> {
                // Asterisks entered by the user become % wildcards, so "inv*" is stored as
                // "idx00042 LIKE 'inv%'". The operator keeps the letter case it was entered with.
                var formattedValue = conditionDto.getValue().replace('*', '%');
                var conditionValue = String.format(exactConditionPattern, conditionDto.getOperator(), formattedValue);
                yield formatNegatedExpression(String.format(compareConditionPattern, indexId, conditionValue), conditionDto.isNegation());
            }
            case "IS NULL" -> {
                var statement = "IS NULL";
                yield formatNegatedExpression(String.format(compareConditionPattern, indexId, statement), conditionDto.isNegation());
            }
            default -> {
                // The remaining operators are stored as the index reference, the operator and the
                // quoted value, for example "idx00042 >= '100'".
                var conditionValue = String.format(exactConditionPattern, conditionDto.getOperator(), conditionDto.getValue());
                yield formatNegatedExpression(String.format(compareConditionPattern, indexId, conditionValue), conditionDto.isNegation());
            }
        };
    }

    private String formatNegatedExpression(String expression, boolean isNegation) {
        // The whole expression is wrapped in "NOT (...)". checkCompareValues later removes only
        // the "NOT " prefix and keeps the parentheses, which still leaves the operator and the
        // quoted value readable.
        return isNegation ? String.format("NOT (%s)", expression) : expression;
    }

    /**
     * The primary key is the class id, the group flag and the resource name. A request with a
     * level stores the logical connection under that key. A request without a level removes any
     * protection row that already exists under the key.
     */
    private void createDocClassProtection(Long documentClassId, UpsertDocumentClassRightDto docClassRightDto) {
        DocumentClassProtectionPk primaryKey = new DocumentClassProtectionPk(documentClassId, docClassRightDto.isGroup(), docClassRightDto.getResourceName());
        if (docClassRightDto.getRightLevel() != null) {
            DocumentClassProtection documentClassProtection = DocumentClassProtection.builder()
                    .pk(primaryKey)
                    .logicalConnection(docClassRightDto.getLogicalConnection())
                    .build();
            documentProtectionService.createDocumentClassProtection(documentClassProtection);
        } else {
            if (documentProtectionService.getDocumentClassProtection(primaryKey) != null) {
                documentProtectionService.deleteDocumentClassProtection(primaryKey);
            }
        }
    }

    /**
     * Converts a stored protection into its display form: the type looked up from its stored
     * value, the index id read from the condition text, and the expression with the index
     * reference replaced by the translated name.
     */
    private DocumentRightConditionDto toDocumentRightConditionDto(DocumentProtection documentProtection) {
        return DocumentRightConditionDto.builder()
                .id(documentProtection.getId())
                .type(DocumentAuthorizationConditionType.getType(documentProtection.getConditionType()))
                .indexId(getIndexIdFromCondition(documentProtection.getCondition()))
                .expression(formatCondition(documentProtection.getCondition()))
                .build();
    }

    private Long getIndexIdFromCondition(String condition) {
        if (condition == null) {
            return null;
        }
        Optional<DocumentClassIndex> documentClassIndex = getDocumentClassIndexFromCondition(condition);
        return documentClassIndex.map(DocumentClassIndex::getId).orElse(null);
    }

    /**
     * A null condition is shown as an empty string, and text without a known index reference is
     * returned unchanged.
     */
    private String formatCondition(String condition) {
        if (condition == null) {
            return "";
        }
        Optional<DocumentClassIndex> documentClassIndex = getDocumentClassIndexFromCondition(condition);
        if (documentClassIndex.isEmpty()) {
            return condition;
        }
        String translatedIndexName = documentClassService.getDocumentClassIndexTranslation(documentClassIndex.get().getId(), TranslatedFieldType.NAME);
        // Every occurrence of the reference is replaced by the index name in the current
        // translation, which is the form checkCompareValues expects.
        condition = condition.replaceAll(idxPrefix + documentClassIndex.get().getId(), translatedIndexName);
        return condition;
    }

    /**
     * Finds each index reference in the text and looks it up. When several references appear, the
     * last one wins. The result is empty when there is no reference or the lookup returns null.
     */
    private Optional<DocumentClassIndex> getDocumentClassIndexFromCondition(String condition) {
        var pattern = Pattern.compile(idxPrefix + "\\d+");
        var matcher = pattern.matcher(condition);

        DocumentClassIndex docClassIndex = null;

        while (matcher.find()) {
            String idxName = matcher.group();
            // The greedy \d+ takes every digit, and removing the prefix turns "idx00042" into the
            // id 42.
            Long docClassIndexId = Long.valueOf(idxName.replace(idxPrefix, ""));
            docClassIndex = documentClassIndexFinder.get(docClassIndexId);
        }
        return Optional.ofNullable(docClassIndex);
    }

}

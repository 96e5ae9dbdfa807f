/*
 * Builds an in-memory summary of one parsed XPDL package: id and internal version (held by the
 * superclass key), name, author, upload time, participant ids, the caller's process list and a
 * translation map. The constructor does all the work in one pass. Translations come from
 * XpdlParser and are copied into an insertion-ordered map with interned keys and values. A
 * translation failure is logged and leaves an empty Optional, so the package is still built
 * without translations.
 */
package com.valdador.pwfl.xpdl.packages;

import com.talrarex.parser.XpdlParser;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.Participant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ToString(callSuper = true)
@Getter
@Setter
public class PackageDetails extends PackageDetailsKey {

    private static final Logger log = LoggerFactory.getLogger(PackageDetails.class);

    private String packageName;
    private String author;
    private LocalDateTime uploadTime;
    /**
     * Initialised here so the constructor can addAll into it; participants with the same id
     * collapse into one entry.
     */
    private Set<String> participantsIds = new HashSet<>();

    @ToString.Exclude
    private List<ProcessDetails> processDetails;
    @ToString.Exclude
    private Optional<Map<String, String>> rawTranslations;

    public PackageDetails(final org.enhydra.shark.xpdl.elements.Package packageObj, LocalDateTime uploadTime,
                          List<ProcessDetails> processDetails) {
        // Must run first, since the failure log in createRawTranslations reads the package id and
        // version from the superclass.
        super(packageObj.getId(), packageObj.getInternalVersion());
        this.packageName = packageObj.getName();
        this.author = packageObj.getRedefinableHeader().getAuthor();
        this.uploadTime = uploadTime;
        this.participantsIds.addAll(resolveParticipantsIds(packageObj.getParticipants().toElements()));
        this.processDetails = processDetails;
        this.rawTranslations = createRawTranslations(packageObj);
    }

    private Set<String> resolveParticipantsIds(List<Participant> participants) {
        return participants.stream()
                .map(XMLCollectionElement::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Copies the parsed map entry by entry into a LinkedHashMap, so the result keeps the parser's
     * iteration order.
     */
    private Optional<Map<String, String>> createRawTranslations(org.enhydra.shark.xpdl.elements.Package packageObj) {
        try {
            Map<String, String> rawTranslations = XpdlParser.parse(packageObj);
            Map<String, String> optimizedRawTranslations = rawTranslations.entrySet()
                    .stream()
                    .collect(LinkedHashMap<String, String>::new, // map has predictable order
                            (m, e) -> {
                                // Interning makes equal keys and values from many packages share
                                // one String instance; null passes through unchanged.
                                String key = internSafely(e.getKey());
                                if (m.containsKey(key)) {
                                    // Reached only when two entries share a key after interning. The
                                    // two values are reported, and the exception is caught below.
                                    throw new IllegalArgumentException(String
                                            .format("Found translations duplicates: [%s] and [%s]", m.get(key), e.getValue()));
                                }
                                m.put(key, internSafely(e.getValue()));
                            },
                            Map::putAll);
            return Optional.of(optimizedRawTranslations);
        } catch (Exception e) {
            log.error("Cannot resolve translations for package [{}], version [{}]",
                    getPackageId(), getPackageVersion(), e);
            return Optional.empty();
        }
    }

    private String internSafely(String s) {
        return s != null
                ? s.intern()
                : null;
    }

}

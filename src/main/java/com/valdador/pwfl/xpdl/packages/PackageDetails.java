/*
 * Describes one uploaded package version and links it to the closest older version, so
 * translations are stored as changes against that predecessor. The constructor copies the id,
 * version, name, author and participant ids and picks the predecessor from the given packages.
 * initTranslations must be called afterwards to fill the translation changes. findAllTranslations
 * then rebuilds the full set by walking back through the chain of predecessors.
 */
package com.valdador.pwfl.xpdl.packages;

import com.talrarex.parser.XpdlParser;
import com.talrarex.parser.translation.TranslationDiff;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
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

@Getter
@Setter
@ToString(callSuper = true)
public class PackageDetails extends PackageDetailsKey {

    private String packageName;

    private String author;

    private LocalDateTime uploadTime;

    @ToString.Exclude
    private TranslationDiff translations;

    /**
     * Empty when no given package has a lower version; the whole translation chain depends on this
     * link.
     */
    @ToString.Exclude
    private Optional<PackageDetails> previousPackage;

    private Set<String> participantsIds = new HashSet<>();

    public PackageDetails(org.enhydra.shark.xpdl.elements.Package packageObj, LocalDateTime uploadTime, Collection<PackageDetails> packages) {
        super(packageObj.getId(), packageObj.getInternalVersion());
        this.packageName = packageObj.getName();
        this.author = packageObj.getRedefinableHeader().getAuthor();
        this.uploadTime = uploadTime;
        // The predecessor must be set before initTranslations runs, because resolveTranslations
        // reads it.
        this.previousPackage = resolvePreviousPackage(packages);
        this.translations = new TranslationDiff();
        this.participantsIds.addAll(resolveParticipantsIds(packageObj.getParticipants().toElements()));
    }

    public void initTranslations(org.enhydra.shark.xpdl.elements.Package packageObj) {
        resolveTranslations(XpdlParser.parse(packageObj));
    }

    /**
     * Picks the highest version strictly below this one: with versions 1, 3 and 5 and this version
     * 4, it picks 3. Versions must parse as long numbers or parseLong throws
     * NumberFormatException.
     */
    private Optional<PackageDetails> resolvePreviousPackage(Collection<PackageDetails> packages) {
        return packages.stream()
                .filter(details -> Long.parseLong(details.getPackageVersion()) < Long.parseLong(this.getPackageVersion()))
                .max(Comparator.comparingLong(details -> Long.parseLong(details.getPackageVersion())));
    }

    private void resolveTranslations(Map<String, String> allTranslations) {
        if (previousPackage.isPresent()) {
            // Stores only what differs from the predecessor's full translation set.
            this.translations = TranslationDiff.resolveTranslationDiff(allTranslations, previousPackage.get().findAllTranslations());
        } else {
            // The first version of a package has nothing to diff against, so all its translations
            // count as updates.
            this.translations.getTranslationsToUpdate().putAll(allTranslations);
        }
    }

    /**
     * Recurses through every predecessor: starting from the older full set, updates overwrite keys
     * and removals delete them.
     */
    public Map<String, String> findAllTranslations() {
        if (previousPackage.isPresent()) {
            Map<String, String> allTranslations = new HashMap<>(previousPackage.get().findAllTranslations());
            allTranslations.putAll(this.translations.getTranslationsToUpdate());
            for (String key: this.translations.getTranslationsToRemove()) {
                allTranslations.remove(key);
            }
            return allTranslations;
        } else {
            return this.translations.getTranslationsToUpdate();
        }
    }

    private Set<String> resolveParticipantsIds(List<Participant> participants) {
        return participants.stream().map(XMLCollectionElement::getId).collect(Collectors.toSet());
    }
}

/*
 * Holds one loaded XPDL package's id and version, its translations stored as a diff, and a link to
 * the nearest lower version of the same package. Building from a Package finds that predecessor
 * among the details already added. initTranslations then parses the package and stores either a
 * diff against the predecessor's full map or, with no predecessor, every entry.
 * findAllTranslations rebuilds the full map by replaying diffs down the chain, so each predecessor
 * should have its translations set up before its successor calls initTranslations.
 */
package com.valdador.pwfl.xpdl.packages;

import com.talrarex.parser.XpdlParser;
import com.talrarex.parser.translation.TranslationDiff;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * Information about a loaded xpdl package, its translations and its previous version.
 */
@ToString(of = {"packageId", "packageVersion"})
public class PackageDetails implements Comparable<PackageDetails> {

	// Version given to details built from an id alone; it is not numeric, so parsing it as a long
	// in compareTo or resolvePreviousPackage throws NumberFormatException.
	public static String LAST_VERSION = "LAST_VERSION";
	
	@Getter
	@Setter
	private String packageId;
	
	@Getter(value = AccessLevel.PUBLIC)
	@Setter(value = AccessLevel.PUBLIC)
	private String packageVersion;

	@Getter
	@Setter
	private TranslationDiff translations;

	@Getter
	@Setter
	private Optional<PackageDetails> previousPackage;


	public PackageDetails(String packageId) {
		this.packageId = packageId;
		this.packageVersion = LAST_VERSION;
		this.translations = new TranslationDiff();
		this.previousPackage = Optional.empty();
	}

	public PackageDetails(String packageId, String packageVersion){
		this(packageId);
		this.packageVersion = packageVersion;
	}

	// Only id, version and predecessor are set here; translations stay as the fresh
	// TranslationDiff until initTranslations is called.
	public PackageDetails(Package pkg, Collection<PackageDetails> alreadyAdded) {
		this(pkg.getId(), pkg.getInternalVersion());
		this.previousPackage = resolvePreviousPackage(alreadyAdded);
	}

	public void initTranslations(Package pkg) {
		resolveTranslations(XpdlParser.parse(pkg));
	}

	// Keeps details with the same id and a lower numeric version, then takes the highest of those,
	// e.g. existing 1, 3, 5 and this at 4 gives 3; no match gives empty. Versions compare as
	// longs, so 10 ranks above 9.
	private Optional<PackageDetails> resolvePreviousPackage(Collection<PackageDetails> alreadyAdded) {
		return alreadyAdded.stream()
			.filter(pkg -> pkg.getPackageId().equals(this.packageId))
			.filter(pkg -> Long.parseLong(pkg.getPackageVersion()) < Long.parseLong(this.getPackageVersion()))
			.max(Comparator.comparingLong(pkg -> Long.parseLong(pkg.getPackageVersion())));
	}

	private void resolveTranslations(Map<String, String> allTranslations) {
		// With a predecessor the whole diff object is replaced by one computed against the
		// predecessor's full map; otherwise every parsed entry is added to translationsToUpdate.
		if (previousPackage.isPresent())
			translations = TranslationDiff.resolveTranslationDiff(allTranslations, previousPackage.get().findAllTranslations());
		else
			translations.getTranslationsToUpdate().putAll(allTranslations);
	}

	// Recursive: copies the predecessor's full map, overlays updates, then drops removed keys,
	// e.g. previous {a=1, b=2}, update {b=3}, remove [a] gives {b=3}.
	public Map<String, String> findAllTranslations() {
		if (previousPackage.isPresent()) {
			Map<String, String> allTranslations = new HashMap<>(previousPackage.get().findAllTranslations());
			allTranslations.putAll(translations.getTranslationsToUpdate());
			for (String key : translations.getTranslationsToRemove()) {
				allTranslations.remove(key);
			}
			return allTranslations;
		}
		// Without a predecessor the diff's own map is returned, not a copy, so a caller writing to
		// it changes this object's translations.
		return translations.getTranslationsToUpdate();
	}
	
    // Hash and equality use only id and version, so details with different translations or
    // predecessors are treated as the same entry in sets and maps.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((packageId == null) ? 0 : packageId.hashCode());
        result = prime * result + ((packageVersion == null) ? 0 : packageVersion.hashCode());
        return result;
    }
	
	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
	        return true;
	    if (obj == null)
	        return false;
	    if (getClass() != obj.getClass())
	        return false;
	    PackageDetails other = (PackageDetails) obj;
	    if (packageId == null) {
	        if (other.packageId != null)
	            return false;
	    } else if (!packageId.equals(other.packageId))
	        return false;
	    if (packageVersion == null) {
	        if (other.packageVersion != null)
	            return false;
	    } else if (!packageVersion.equals(other.packageVersion))
	        return false;
	    return true;
	}

	// Orders by numeric version alone and ignores the id; a non-numeric version throws
	// NumberFormatException.
	@Override
	public int compareTo(PackageDetails toCompare) {
		long thisVersion = Long.parseLong(this.packageVersion);
		long toCompareVersion = Long.parseLong(toCompare.packageVersion);
		return Long.compare(thisVersion, toCompareVersion);
	}

}

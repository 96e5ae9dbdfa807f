/*
 * Looks up the loaded package details whose id and version both match exactly and returns the
 * translations its diff marks for update. The details come from the XML interface held by the
 * XpdlPackageManager singleton, and an unknown package leads to IllegalArgumentException.
 */
package com.valdador.pwfl.xpdl.translation;

import com.talrarex.parser.translation.TranslationDiff;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.i18n.xpdl.TranslationProvider;
import com.valdador.pwfl.xpdl.PlusworkflowXmlInterface;
import com.valdador.pwfl.xpdl.packages.PackageDetails;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class TranslationProviderImpl implements TranslationProvider {

    @Override
    public Map<String, String> getUpdatedTranslations(String packageId, String packageVersion) {
        // Copied into a new LinkedHashMap so callers can change the result without touching the
        // stored diff.
        return new LinkedHashMap<>(getTranslations(packageId, packageVersion).getTranslationsToUpdate());
    }

    private TranslationDiff getTranslations(String packageId, String packageVersion) {
        Optional<PackageDetails> packageDetails = getOptionalPackageDetails(packageId, packageVersion);
        if (packageDetails.isPresent())
            return packageDetails.get().getTranslations();
        else
            throw new IllegalArgumentException("Cannot find package " + packageId + "with version" + packageVersion);
    }
    
    private Optional<PackageDetails> getOptionalPackageDetails(String packageId, String packageVersion) {
        // The cast requires the manager's XML interface to be a PlusworkflowXmlInterface; any
        // other type throws ClassCastException.
        PlusworkflowXmlInterface xmlInterface = (PlusworkflowXmlInterface) XpdlPackageManager.getInstance().getXmlInterface();
        return xmlInterface.getLoadedPackages()
                .stream()
                .filter((details) -> {
                    // Both values compare as strings, so versions 1 and 01 do not match; if
                    // several details match, the first in stream order wins.
                    return details.getPackageId().equals(packageId) && details.getPackageVersion().equals(packageVersion);
                })
                .findFirst();
    }

}

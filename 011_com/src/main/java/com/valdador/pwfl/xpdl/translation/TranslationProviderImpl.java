/*
 * Looks up a loaded package by id and exact version and returns a copy of the translations it
 * marks for update. getUpdatedTranslations asks getTranslations, which asks
 * getOptionalPackageDetails to search the packages loaded in the XpdlPackageManager singleton. A
 * version that is not loaded becomes an IllegalArgumentException.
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
        // The LinkedHashMap copy gives callers their own map, so changing it leaves the package's
        // diff untouched, and it keeps the source map's iteration order.
        return new LinkedHashMap<String, String> (getTranslations(packageId, packageVersion).getTranslationsToUpdate());
    }

    private TranslationDiff getTranslations(String packageId, String packageVersion) {
        Optional<PackageDetails> optionalDetails  = getOptionalPackageDetails(packageId, packageVersion);
        if (optionalDetails.isPresent()){
            return optionalDetails.get().getTranslations();
        } else {
            throw new IllegalArgumentException("Cannot find package " + packageId + " with version "
                    +packageVersion);
        }
    }

    private Optional<PackageDetails> getOptionalPackageDetails(String packageId, String packageVersion) {
        PlusworkflowXmlInterface xmlInterface = XpdlPackageManager.getInstance().getXmlInterface();
        // Versions match by exact string equality; if several loaded packages share the id and
        // version, the first one in list order is used.
        return xmlInterface.getLoadedPackages(packageId).stream()
                .filter(details -> details.getPackageVersion().equals(packageVersion))
                .findFirst();
    }

}

/*
 * Opens two versions of one package, the second after the first, and checks the translation keys
 * built from ids, the author from the header, and what the second version must update or remove in
 * the stored translations compared with the first.
 */
package com.valdador.pwfl.xpdl.packages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.parser.wrapper.XpdlKey;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.xpdl.XMLUtil;
import org.enhydra.shark.xpdl.elements.Package;
import org.junit.jupiter.api.Test;

class PackageDetailsTest {

    @Test
    void eachVersionKeepsOnlyWhatItChangesInThePackagesTranslations() throws Exception {
        // The first version has a data field and the activity name Check. The second drops the
        // field and renames the activity, so exactly those two changes should appear.
        PackageDetails first = open(xpdl("Check", "<DataField Id=\"amount\" Name=\"Amount\"/>"), List.of());
        PackageDetails second = open(xpdl("Verify", ""), List.of(first));

        String activity = XpdlKey.forPackage("invoices").forProcess("approval").forActivity("check").getKey();
        String dataField = XpdlKey.forPackage("invoices").forProcess("approval").forDataField("amount").getKey();
        assertEquals("invoices.process.approval.activity.check", activity);
        assertEquals("Amount", first.findAllTranslations().get(dataField));
        assertEquals("jsmith", first.getAuthor());
        // Only the renamed activity's key is to be updated; the unchanged package, participant and
        // process names are not repeated.
        assertEquals(Map.of(activity, "Verify"), second.getTranslations().getTranslationsToUpdate());
        // The data field missing from the second version is marked for removal by its key.
        assertEquals(Set.of(dataField), second.getTranslations().getTranslationsToRemove());
        // The full set for the second version: package, participant, process and activity with its
        // new name, and no data field.
        assertEquals(Map.of("invoices", "Invoices", "invoices.participant.clerk", "Clerk",
                XpdlKey.forPackage("invoices").forProcess("approval").getKey(), "Approval", activity, "Verify"), second.findAllTranslations());
    }

    private static PackageDetails open(String xpdl, List<PackageDetails> loaded) throws Exception {
        Package packageObj = XMLUtil.parse(xpdl);
        // The internal version is the count of versions already loaded plus one: "1" for the
        // first, "2" for the second.
        packageObj.setInternalVersion(String.valueOf(loaded.size() + 1));
        PackageDetails details = new PackageDetails(packageObj, LocalDateTime.now(), loaded);
        // Translations are built after construction, from the same parsed package.
        details.initTranslations(packageObj);
        return details;
    }

    private static String xpdl(String activityName, String dataFields) {
        // The package has no XPDL namespace, unlike the other files' packages.
        return "<Package Id=\"invoices\" Name=\"Invoices\"><RedefinableHeader><Author>jsmith</Author></RedefinableHeader>"
                + "<Participants><Participant Id=\"clerk\" Name=\"Clerk\"/></Participants>"
                + "<WorkflowProcesses><WorkflowProcess Id=\"approval\" Name=\"Approval\"><DataFields>" + dataFields + "</DataFields>"
                + "<Activities><Activity Id=\"check\" Name=\"" + activityName + "\"/></Activities></WorkflowProcess></WorkflowProcesses></Package>";
    }
}

/*
 * Builds an ordered map from each element's translation key, as XpdlKey produces it, to the name
 * the package gives that element. It walks the package and its participants, then each workflow
 * process in turn. Package participants are keyed through the package key; process participants,
 * activities and data fields are keyed through that process's key.
 */
package com.talrarex.parser;

import com.talrarex.parser.wrapper.Process;
import com.talrarex.parser.wrapper.XpdlKey;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Reads the names that a package gives its elements, as the default translations of their keys:
 * the package, its participants, and each process with its participants, activities and data
 * fields.
 */
public final class XpdlParser {

    private XpdlParser() {
    }

    /**
     * Insertion order follows the walk, so the package entry comes first and each process is
     * followed by its participants, activities and data fields. A key met twice keeps its first
     * place but takes the later name.
     */
    public static Map<String, String> parse(Package packageObj) {
        Map<String, String> translations = new LinkedHashMap<>();
        XpdlKey packageKey = XpdlKey.forPackage(packageObj.getId());
        translations.put(packageKey.getKey(), packageObj.getName());
        putNames(translations, packageObj.getParticipants().toElements(), id -> packageKey.forParticipant(id).getKey());
        for (Object element : packageObj.getWorkflowProcesses().toElements()) {
            WorkflowProcess process = (WorkflowProcess) element;
            Process processKey = packageKey.forProcess(process.getId());
            translations.put(processKey.getKey(), process.getName());
            putNames(translations, process.getParticipants().toElements(), id -> processKey.forParticipant(id).getKey());
            putNames(translations, process.getActivities().toElements(), id -> processKey.forActivity(id).getKey());
            putNames(translations, process.getDataFields().toElements(), id -> processKey.forDataField(id).getKey());
        }
        return translations;
    }

    private static void putNames(Map<String, String> translations, List<?> elements, Function<String, String> key) {
        for (Object element : elements) {
            // Each element of these collections must be an XMLCollectionElement, or the cast
            // throws and parse fails.
            XMLCollectionElement named = (XMLCollectionElement) element;
            translations.put(key.apply(named.getId()), named.getName());
        }
    }
}

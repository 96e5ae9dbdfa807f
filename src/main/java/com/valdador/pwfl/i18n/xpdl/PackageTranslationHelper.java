/*
 * Reads element names straight from the engine's package manager. Each method fetches the package
 * by id, then, where asked, its process and activity. When any level is missing or has no name, it
 * falls back to the id, or to an empty description.
 */
package com.valdador.pwfl.i18n.xpdl;

import com.talrarex.util.SharkFunctions;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * The names of a package's elements as its XPDL gives them; an element that the package does not
 * hold, or that has no name, is shown by its id.
 */
public final class PackageTranslationHelper {

    private PackageTranslationHelper() {
    }

    public static String getPackageName(String packageId) {
        Package pack = SharkFunctions.getPackageManager().getPackage(packageId);
        return pack == null ? packageId : nameOr(pack.getName(), packageId);
    }

    public static String getProcessName(String packageId, String processDefId) {
        WorkflowProcess process = process(packageId, processDefId);
        return process == null ? processDefId : nameOr(process.getName(), processDefId);
    }

    public static String getProcessDescription(String packageId, String processDefId) {
        WorkflowProcess process = process(packageId, processDefId);
        // A description has no fallback to the id. It is read from the Description child of the
        // ProcessHeader element and is empty only when the package or process is missing.
        return process == null ? "" : process.child("ProcessHeader").child("Description").toValue();
    }

    public static String getActivityName(String packageId, String processDefId, String activityDefId) {
        WorkflowProcess process = process(packageId, processDefId);
        Activity activity = process == null ? null : process.getActivity(activityDefId);
        return activity == null ? activityDefId : nameOr(activity.getName(), activityDefId);
    }

    /**
     * Shared by the process and activity lookups. It gives null when either the package or its
     * process definition is absent.
     */
    private static WorkflowProcess process(String packageId, String processDefId) {
        Package pack = SharkFunctions.getPackageManager().getPackage(packageId);
        return pack == null ? null : pack.getWorkflowProcess(processDefId);
    }

    /**
     * An empty name counts as missing, so nameOr("", "act1") gives "act1", just as a null name
     * does.
     */
    private static String nameOr(String name, String id) {
        return name == null || name.isEmpty() ? id : name;
    }
}

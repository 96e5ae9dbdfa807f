package com.talrarex.parser.wrapper;

/**
 * The key under which a name from an XPDL package is translated: the package's id, then the path
 * to the element, each step named by its kind, e.g. {@code invoices.process.approval.activity.check}.
 */
public class XpdlKey {

    static final String SEPARATOR = ".";

    private final String key;

    XpdlKey(String key) {
        this.key = key;
    }

    public static XpdlKey forPackage(String packageId) {
        return new XpdlKey(packageId);
    }

    public Process forProcess(String processId) {
        return new Process(step("process", processId));
    }

    public XpdlKey forParticipant(String participantId) {
        return new XpdlKey(step("participant", participantId));
    }

    public String getKey() {
        return key;
    }

    String step(String kind, String id) {
        return key + SEPARATOR + kind + SEPARATOR + id;
    }
}

package com.talrarex.parser.wrapper;

/**
 * The translation key of a process of a package, and of the elements that the process holds.
 */
public class Process extends XpdlKey {

    Process(String key) {
        super(key);
    }

    public XpdlKey forActivity(String activityId) {
        return new XpdlKey(step("activity", activityId));
    }

    public XpdlKey forDataField(String dataFieldId) {
        return new XpdlKey(step("datafield", dataFieldId));
    }

    public XpdlKey forProcessNameMask() {
        return new XpdlKey(getKey() + SEPARATOR + "namemask");
    }

    public String getKeyDesc() {
        return getKey() + SEPARATOR + "description";
    }
}

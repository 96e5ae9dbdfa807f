package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;

/** Stand-in for the workflow engine: an XPDL activity; its type is 0 route, 1 manual (no implementation), 2 tool, 3 subflow, 4 block. */
public class Activity extends XMLCollectionElement {

    public Activity() {
        super("Activity");
    }

    public int getActivityType() {
        if (has("Route")) {
            return 0;
        }
        if (has("BlockActivity")) {
            return 4;
        }
        Implementation implementation = getActivityTypes().getImplementation();
        if (implementation.has("SubFlow")) {
            return 3;
        }
        return implementation.has("Tool") ? 2 : 1;
    }

    public ActivityTypes getActivityTypes() {
        return new ActivityTypes(this);
    }

    public String getPerformer() {
        return child("Performer").toValue();
    }

    public ExtendedAttributes getExtendedAttributes() {
        return (ExtendedAttributes) child("ExtendedAttributes");
    }
}

package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;

/** Stand-in for the workflow engine: the type of an XPDL participant (ROLE, HUMAN, ...). */
public class ParticipantType extends XMLElement {

    public ParticipantType() {
        super("ParticipantType");
    }

    public String getType() {
        return get("Type");
    }
}

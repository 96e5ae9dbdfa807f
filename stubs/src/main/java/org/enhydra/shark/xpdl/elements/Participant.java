package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;

/** Stand-in for the workflow engine: an XPDL participant. */
public class Participant extends XMLCollectionElement {

    public Participant() {
        super("Participant");
    }

    public ParticipantType getParticipantType() {
        return (ParticipantType) child("ParticipantType");
    }
}

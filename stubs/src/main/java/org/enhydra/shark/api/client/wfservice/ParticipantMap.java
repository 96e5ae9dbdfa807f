package org.enhydra.shark.api.client.wfservice;

/** Stand-in for the workflow engine: a participant of a package or process definition. */
public interface ParticipantMap {

    String getParticipantId();

    String getProcessDefinitionId();
}

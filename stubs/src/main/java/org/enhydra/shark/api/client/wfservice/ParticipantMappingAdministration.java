package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;

/** Stand-in for the workflow engine: the participants that the loaded packages declare. */
public interface ParticipantMappingAdministration {

    ParticipantMap[] getAllParticipants(String packageId) throws BaseException;
}

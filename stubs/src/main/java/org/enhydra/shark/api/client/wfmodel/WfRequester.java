package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the workflow engine: what requested a process (an activity, for a subflow). */
public interface WfRequester {
}

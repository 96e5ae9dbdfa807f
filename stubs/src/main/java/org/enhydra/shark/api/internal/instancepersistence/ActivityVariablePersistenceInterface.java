package org.enhydra.shark.api.internal.instancepersistence;

/** Stand-in for the workflow engine: the stored form of an activity variable. */
public interface ActivityVariablePersistenceInterface {

    void setActivityId(String activityId);

    void setDefinitionId(String definitionId);

    void setValue(Object value);
}

package org.enhydra.shark.api.internal.assignment;

/** Stand-in for the workflow engine: the performer of an activity definition, as its package names it. */
public class PerformerData {

    public String pkgId;
    public String participantIdOrExpression;
}

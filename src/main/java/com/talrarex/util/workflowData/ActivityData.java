package com.talrarex.util.workflowData;

/**
 * The data of the activities that a view accepts together (a view with acceptManyTasks); the
 * servlet API's view service makes it and sets nothing on it.
 */
public class ActivityData
{
}

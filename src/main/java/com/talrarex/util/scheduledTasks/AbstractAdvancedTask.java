package com.talrarex.util.scheduledTasks;

/**
 * A scheduled task's class that reports how far its run has come.
 */
public abstract class AbstractAdvancedTask {

    /**
     * @return the part of the run done, from 0 to 1
     */
    public abstract Double getProgress();
}

package com.valdador.pwfl.search.dynamic;

/**
 * What a process's dynamic search view lists: the processes, or their activities.
 */
public enum ProcessSearchViewType {
    PROCESS, ACTIVITY
}

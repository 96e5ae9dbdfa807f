package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Stand-in for the workflow engine: a process instance, with its variables and state. */
public interface WfProcess {

    String key() throws BaseException;

    String key(SharkTransaction t) throws BaseException;

    String name(SharkTransaction t) throws BaseException;

    String description(SharkTransaction t) throws BaseException;

    String state() throws BaseException;

    String state(SharkTransaction t) throws BaseException;

    UtcT last_state_time(SharkTransaction t) throws BaseException;

    Map process_context() throws BaseException;

    Map process_context(SharkTransaction t) throws BaseException;

    void set_process_context(SharkTransaction t, Map context) throws BaseException, InvalidData, UpdateNotAllowed;

    void start(SharkTransaction t) throws BaseException, CannotStart, AlreadyRunning;

    void abort() throws BaseException;

    WfRequester requester(SharkTransaction t) throws BaseException;

    WfProcessMgr manager() throws BaseException;

    WfProcessMgr manager(SharkTransaction t) throws BaseException;

    WfActivityIterator get_activities_in_state(SharkTransaction t, String state) throws BaseException;

    WfActivityIterator get_iterator_step(SharkTransaction t) throws BaseException;
}

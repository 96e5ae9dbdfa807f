package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Stand-in for the workflow engine: an activity instance of a process. */
public interface WfActivity {

    String key() throws BaseException;

    String key(SharkTransaction t) throws BaseException;

    String name() throws BaseException;

    String name(SharkTransaction t) throws BaseException;

    String description(SharkTransaction t) throws BaseException;

    String state() throws BaseException;

    String state(SharkTransaction t) throws BaseException;

    UtcT last_state_time(SharkTransaction t) throws BaseException;

    WfProcess container() throws BaseException;

    WfProcess container(SharkTransaction t) throws BaseException;

    Map process_context() throws BaseException;

    Map process_context(SharkTransaction t) throws BaseException;

    void set_process_context(SharkTransaction t, Map context) throws BaseException, InvalidData, UpdateNotAllowed;

    void set_result(SharkTransaction t, Map result) throws BaseException, InvalidData;

    void change_state(SharkTransaction t, String newState) throws BaseException, TransitionNotAllowed;

    void complete(SharkTransaction t) throws BaseException;

    void abort(SharkTransaction t) throws BaseException;

    WfAssignmentIterator get_iterator_assignment(SharkTransaction t) throws BaseException;

    WfAssignment[] get_sequence_assignment(SharkTransaction t, int maxNumber) throws BaseException;

    WfProcess[] get_sequence_performer(SharkTransaction t, int maxNumber) throws BaseException;
}

/*
 * Turns the history entries of a process into DTOs, one per entry, in the order HistoryVariable
 * returns them.
 */
package com.valdador.pwfl.form.service;

import com.talrarex.util.HistoryVariable;
import com.valdador.pwfl.form.dto.history.HistoryDto;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * The history of a process: its activities, oldest first.
 */
@Service
public class HistoryService {

    /**
     * An empty array gives an empty list. A null array would fail in Arrays.stream.
     */
    public List<HistoryDto> getForProcess(String processId) {
        return Arrays.stream(HistoryVariable.getProcessHistory(processId)).map(HistoryDto::new).collect(Collectors.toList());
    }
}

/*
 * Carries the XPDL-related data of a synchronization mapping as plain lists: packages, their
 * histories, next-version records, process definitions and counters. It also builds lookup maps
 * from three of those lists on demand. Each map getter walks its list again on every call, so the
 * matching setter must have supplied a list first.
 */
package com.valdador.pwfl.tenancy.synchronization.xpdl;

import com.google.common.collect.ArrayListMultimap;
import com.valdador.pwfl.tenancy.synchronization.SynchronizationMapping;
import com.valdador.pwfl.tenancy.synchronization.xpdl.data.NextXpdlVersion;
import com.valdador.pwfl.tenancy.synchronization.xpdl.data.Xpdl;
import com.valdador.pwfl.tenancy.synchronization.xpdl.data.XpdlCounter;
import com.valdador.pwfl.tenancy.synchronization.xpdl.data.XpdlHistory;
import com.valdador.pwfl.workflow.process.ProcessDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XpdlMapping extends SynchronizationMapping {

    private List<Xpdl> xpdls;
    private List<XpdlHistory> xpdlHistories;
    private List<NextXpdlVersion> nextXpdlVersions;
    private List<ProcessDefinition> processDefinitions;
    private List<XpdlCounter> xpdlCounters;

    public List<Xpdl> getXpdls() {
        return xpdls;
    }

    public void setXpdls(List<Xpdl> xpdls) {
        this.xpdls = xpdls;
    }

    /**
     * Groups every Xpdl under its package id and keeps the list order. For example, two entries of
     * one package with versions 1 and 2 map to a two-element collection. The returned view is
     * backed by a new multimap on each call.
     */
    public Map<String, Collection<Xpdl>> getXpdlsMap() {
        ArrayListMultimap<String, Xpdl> map = ArrayListMultimap.create();
        for (Xpdl xpdl : xpdls) {
            map.put(xpdl.getPackageId(), xpdl);
        }
        return map.asMap();
    }

    /**
     * Keyed by package id; when two records share an id, the later one in the list replaces the
     * earlier one.
     */
    public Map<String, NextXpdlVersion> getNextXpdlVersionsMap() {
        Map<String, NextXpdlVersion> map = new HashMap<>();
        for (NextXpdlVersion nxv : nextXpdlVersions) {
            map.put(nxv.getPackageId(), nxv);
        }
        return map;
    }

    /**
     * Keyed by process definition name, and the last one wins for duplicate names.
     */
    public Map<String, ProcessDefinition> getProcessDefinitionsMap() {
        Map<String, ProcessDefinition> map = new HashMap<>();
        for (ProcessDefinition pd : processDefinitions) {
            map.put(pd.getName(), pd);
        }
        return map;
    }

    public List<XpdlHistory> getXpdlHistories() {
        return xpdlHistories;
    }

    public void setXpdlHistories(List<XpdlHistory> xpdlHistories) {
        this.xpdlHistories = xpdlHistories;
    }

    public List<NextXpdlVersion> getNextXpdlVersions() {
        return nextXpdlVersions;
    }

    public void setNextXpdlVersions(List<NextXpdlVersion> nextXpdlVersions) {
        this.nextXpdlVersions = nextXpdlVersions;
    }

    public List<ProcessDefinition> getProcessDefinitions() {
        return processDefinitions;
    }

    public void setProcessDefinitions(List<ProcessDefinition> processDefinitions) {
        this.processDefinitions = processDefinitions;
    }

    public List<XpdlCounter> getXpdlCounters() {
        return xpdlCounters;
    }

    public void setXpdlCounters(List<XpdlCounter> xpdlCounters) {
        this.xpdlCounters = xpdlCounters;
    }
}

package com.talrarex.servletapi.view;

import com.talrarex.servletapi.process.Process;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A saved search view's results, as the servlet API returns them: its name and description, the
 * number of processes that it finds, and the processes of the page asked for.
 */
@XmlRootElement(name = "view")
public class ViewData
{
	private int count;
	private String name;
	private String description;
	private List<Process> processes = new ArrayList<Process>();

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlElementWrapper(name = "processes")
	@XmlElement(name = "process")
	public List<Process> getProcesses() {
		return processes;
	}

	public void setProcesses(List<Process> processes) {
		this.processes = processes;
	}
}

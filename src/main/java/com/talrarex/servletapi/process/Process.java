/*
 * Maps a process to XML through JAXB: the id is an attribute of the root element, files, history
 * and the comment list are wrapped lists, and variables travel as a MapAttributes. The same
 * variables are also kept as a name-to-text map outside the XML, and each of the two variables
 * setters updates the other form.
 */
package com.talrarex.servletapi.process;

import com.talrarex.servletapi.archive.File;
import com.talrarex.servletapi.view.Activity;
import com.talrarex.servletapi.view.MapAttributes;
import com.valdador.pwfl.workflow.process.Comment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.w3c.dom.Element;

@XmlRootElement
public class Process {
	
	private String processId; 
	private MapAttributes variables = new MapAttributes(); 
	private Map<String,String> mVariables = new HashMap<String, String>(); 
	private List<Comment> comments = new ArrayList<Comment>();  
	private List<Comment> commentList;
	private List<File> files = new ArrayList<File>();
	private List<Activity> history= new ArrayList<Activity>();
	
	@XmlAttribute
	public String getProcessId() {
		return processId;
	}
	
	public void setProcessId(String processId) {
		this.processId = processId;
	}
	
	@XmlElementWrapper(name="files")
	@XmlElement(name="file")
	public List<File> getFiles() {
		return files;
	}
	
	public void setFiles(List<File> files) {
		this.files = files;
	}
	@XmlElementWrapper(name="history")
	@XmlElement(name="activity")
	public List<Activity> getHistory() {
		return history;
	}
	
	public void setHistory(List<Activity> history) {
		this.history = history;
	}
	
	/**
	 * Stays out of the XML; the same values are marshalled through getVariables.
	 */
	@XmlTransient
	public Map<String, String> getMVariables() {
		return mVariables;
	}
	
	public void setMVariables(Map<String, String> variables) {
		this.mVariables = variables;
		// Replaces the XML form with one built from the new map, while the map itself is kept by
		// reference.
		this.variables = new MapAttributes(variables);
	}
	
	@XmlTransient
	public List<Comment> getComments() {
		return comments;
	}
	
	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}
	
	private List<Comment> convertComments(List<Comment> cts) {
		List<Comment> comments = new ArrayList<Comment>();
		
		for (Comment ct: cts){
			comments.add(ct);
		}
		
		return comments;
	}
	
	public MapAttributes getVariables() {
		return variables;
	}
	
	private void convertToHashMap(MapAttributes vars){
		List entries = vars.entries;
		
		for (Iterator iter = entries.iterator(); iter.hasNext();){
			Element el =  (Element)iter.next();
			// Adds to the map already held without clearing it; a childless element gives "", e.g.
			// <note/> gives note → "" and <amount>12</amount> gives amount → "12" from its text
			// node.
			this.mVariables.put(el.getNodeName(), el.getFirstChild() == null ? "" : el.getFirstChild().getNodeValue());
		}
	}
	
	public void setVariables(MapAttributes vars) {
		this.variables = vars;
		this.convertToHashMap(vars);
	}
	
	public List<Comment> getCommentList() {
		return commentList;
	}
	
	/**
	 * The comments element maps to commentList, while the comments list stays out of the XML, so
	 * neither sees what is set in the other.
	 */
	@XmlElementWrapper(name="comments")
	@XmlElement(name="comment")
	public void setCommentList(List<Comment> commentList) {
		this.commentList = commentList;
	}
	
}

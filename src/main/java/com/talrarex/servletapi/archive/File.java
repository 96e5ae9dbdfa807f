/*
 * Carries an archive document's fields through plain getters and setters with no logic; the id and
 * class id are boxed and may be null, while size is a primitive that defaults to 0.
 */
package com.talrarex.servletapi.archive;

import java.io.InputStream;

import javax.xml.bind.annotation.XmlTransient;

/**
 * A document of the archive, as the servlet API returns it, or, with its content, as a caller
 * hands it in to be stored.
 */
public class File
{
	private Long id;
	private Long classId;
	private String name;
	private String fileName;
	private String description;
	private long size;
	private String ownerId;
	private String url;
	private InputStream inputStream;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getClassId() {
		return classId;
	}

	public void setClassId(Long classId) {
		this.classId = classId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Marked XmlTransient so the content stays out of the XML; the multipart filter fills it from
	 * an uploaded file part.
	 */
	@XmlTransient
	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * The stream is kept as given; this class neither reads nor closes it.
	 */
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
}

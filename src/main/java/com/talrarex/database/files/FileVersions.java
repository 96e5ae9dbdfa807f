package com.talrarex.database.files;

/**
 * The version of an archived file in the older document API: the file's id, the id of the newest
 * file of its line (0 when none is recorded), its number and its state.
 */
public class FileVersions {

	/**
	 * A version is ready, or checked out for editing.
	 */
	public enum State {
		STATE_READY, STATE_EDIT
	}

	private Long fileid;
	private Long newest_fileid;
	private Integer version;
	private String state;

	public FileVersions(Long fileid, Long newest_fileid, Integer version, String state) {
		this.fileid = fileid;
		this.newest_fileid = newest_fileid;
		this.version = version;
		this.state = state;
	}

	public Long getFileid() {
		return fileid;
	}

	public Long getNewest_fileid() {
		return newest_fileid;
	}

	public Integer getVersion() {
		return version;
	}

	public String getState() {
		return state;
	}
}

/*
 * Extends the base document record with file-listing data such as owner, size, dates, search score
 * and rights. It derives its file id, newest flag, state and attachment status from the linked
 * FileVersions entry when one is set. State and attachment status are returned as messages
 * localized to the current Spring locale. State is computed on first read and then cached in the
 * same field.
 */
package com.talrarex.database.files;

import com.talrarex.i18n.I18N;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.DocumentAttachedToProcessStatus;

import java.util.Date;

import org.springframework.context.i18n.LocaleContextHolder;

public class ExtendedDocumentData extends DocumentData {
	private String owner;
	private String description;
	private Long size;
	private FileVersions fileVersions;
	private String currentUser;
	private Date date;
	private String org_name;
	private String state;
	private float indexScore;
	private String indexBestFragment;
	private String attached_status;
	private boolean newest;
	private boolean modifyRights;
	private boolean deleteRights;

	/**
	 * The empty string given to state is the marker getState checks to decide that the label has
	 * not been computed yet.
	 */
	public ExtendedDocumentData(String user) {
		this.currentUser = user;
		this.state = "";
	}

	/**
	 * Uses the id from FileVersions when that object is present, and otherwise falls back to the
	 * id stored in the base class.
	 */
	@Override
	public long getLFileId() {
		if(fileVersions == null) {
			return super.getLFileId();
		}
		return fileVersions.getFileid();
	}

	/**
	 * Reads fileVersions directly, so it must be set first. The result is true when this file is
	 * the newest version or when no newest id is recorded (0). For example, fileid 5 with newest 7
	 * gives false, while fileid 5 with newest 0 gives true.
	 */
	public boolean isNewest() {
		boolean isNewest = fileVersions.getFileid().equals(fileVersions.getNewest_fileid());
		isNewest |= (fileVersions.getNewest_fileid() == 0);
		return isNewest;
	}

	/**
	 * A null size is reported as 0 rather than failing on unboxing.
	 */
	public long getSize() {
		return size == null ? 0L : size;
	}

	public void setState(String state) {
	}

	/**
	 * Runs only while state is still the empty marker. It compares the FileVersions state to
	 * STATE_EDIT, ignoring case, and picks one of two message keys. The label is stored, so later
	 * calls return the text in the locale of the first call. A fresh I18N is built on every call
	 * even when the cached value is returned.
	 */
	public String getState() {
		I18N oMessage = new I18N(LocaleContextHolder.getLocale());

		if ("".equals(state)) {
			if (FileVersions.State.STATE_EDIT.toString().compareToIgnoreCase(fileVersions.getState()) == 0) {
				state = oMessage.getString("W_edycji");
			} else {
				state = oMessage.getString("Dostepny");
			}
		}

		return state;
	}

	/**
	 * Not cached, unlike getState. Any value other than ATTACHED (in any letter case), including
	 * null, yields the not-attached message.
	 */
	public String getAttached_status() {
		I18N oMessage = new I18N(LocaleContextHolder.getLocale());

		if (DocumentAttachedToProcessStatus.ATTACHED.name().equalsIgnoreCase(attached_status)) {
			return oMessage.getString("Podlaczony_do_procesu");
		} else {
			return oMessage.getString("Niepodlaczony_do_procesu");
		}
	}

	public String getOwner() {
		return owner;
	}

	public String getDescription() {
		return description;
	}

	public FileVersions getFileVersions() {
		return fileVersions;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public Date getDate() {
		return date;
	}

	public String getOrg_name() {
		return org_name;
	}

	public float getIndexScore() {
		return indexScore;
	}

	public String getIndexBestFragment() {
		return indexBestFragment;
	}

	public boolean isModifyRights() {
		return modifyRights;
	}

	public boolean isDeleteRights() {
		return deleteRights;
	}

	public void setOwner(final String owner) {
		this.owner = owner;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setSize(final Long size) {
		this.size = size;
	}

	public void setFileVersions(final FileVersions fileVersions) {
		this.fileVersions = fileVersions;
	}

	public void setCurrentUser(final String currentUser) {
		this.currentUser = currentUser;
	}

	public void setDate(final Date date) {
		this.date = date;
	}

	public void setOrg_name(final String org_name) {
		this.org_name = org_name;
	}

	public void setIndexScore(final float indexScore) {
		this.indexScore = indexScore;
	}

	public void setIndexBestFragment(final String indexBestFragment) {
		this.indexBestFragment = indexBestFragment;
	}

	public void setAttached_status(final String attached_status) {
		this.attached_status = attached_status;
	}

	public void setNewest(final boolean newest) {
		this.newest = newest;
	}

	public void setModifyRights(final boolean modifyRights) {
		this.modifyRights = modifyRights;
	}

	public void setDeleteRights(final boolean deleteRights) {
		this.deleteRights = deleteRights;
	}

}

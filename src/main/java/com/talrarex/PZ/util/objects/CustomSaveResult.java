package com.talrarex.PZ.util.objects;

/**
 * What a {@link com.talrarex.PZ.util.form.pzsaver.PZSaver} tells the PZ module: whether the save
 * succeeded (else its message) and whether it changed the attached receipts.
 */
public class CustomSaveResult {

	private boolean success;

	private String errorMessage;

	private boolean attachedDataChanged;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isAttachedDataChanged() {
		return attachedDataChanged;
	}

	public void setAttachedDataChanged(boolean attachedDataChanged) {
		this.attachedDataChanged = attachedDataChanged;
	}
}

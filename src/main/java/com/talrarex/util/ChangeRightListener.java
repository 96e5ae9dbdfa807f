package com.talrarex.util;

/**
 * Told after the rights of a user or group have been added, changed or deleted.
 */
public interface ChangeRightListener {

	void rightChanged(String resourceId, boolean isResourceAGroup);
}

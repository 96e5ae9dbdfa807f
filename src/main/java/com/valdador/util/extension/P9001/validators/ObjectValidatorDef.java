package com.valdador.util.extension.P9001.validators;

/**
 * A rule of ObjectValidator: in the given process and activities, when the form's field sFieldId is
 * (isEquals) or is not equal to sFieldValue, the listed fields are required; with an empty field id
 * they are required always. The validator name lets a rule be checked alone.
 */
public class ObjectValidatorDef {

	private final String sValidatorName;
	private final String[] sProcessDefIds;
	private final String[] sActivityDefIds;
	private final String sFieldValue;
	private final String sFieldId;
	private final boolean equals;
	private final String[] requirmentFiledNames;

	public ObjectValidatorDef(String sValidatorName, String sProcessDefId, String[] sActivityDefIds, String sFieldValue, String sFieldId,
			boolean equals, String... requirmentFiledNames) {
		this.sValidatorName = sValidatorName;
		this.sProcessDefIds = new String[] { sProcessDefId };
		this.sActivityDefIds = sActivityDefIds;
		this.sFieldValue = sFieldValue;
		this.sFieldId = sFieldId;
		this.equals = equals;
		this.requirmentFiledNames = requirmentFiledNames;
	}

	public String getsValidatorName() {
		return sValidatorName;
	}

	public String[] getsProcessDefIds() {
		return sProcessDefIds;
	}

	public String[] getsActivityDefIds() {
		return sActivityDefIds;
	}

	public String getsFieldValue() {
		return sFieldValue;
	}

	public String getsFieldId() {
		return sFieldId;
	}

	public boolean isEquals() {
		return equals;
	}

	public String[] getRequirmentFiledNames() {
		return requirmentFiledNames;
	}
}

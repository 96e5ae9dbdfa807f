package com.talrarex.util;

/**
 * A process variable as a search form or view lists it: its name, the name shown, its value,
 * type and sub-type, and for a list the values shown and their keys.
 */
public class ActivityVariable
{
	private String m_sVariableName;
	private String m_sViewName;
	private String m_sValue;
	private String m_sVariableType;
	private String m_sSubType;
	private String[] m_sValueList;
	private String[] m_sKeyList;

	public ActivityVariable(String sVariableName, String sViewName, String sValue)
	{
		m_sVariableName = sVariableName;
		m_sViewName = sViewName;
		m_sValue = sValue;
	}

	public String getM_sVariableName()
	{
		return m_sVariableName;
	}

	public void setM_sVariableType(String sVariableType)
	{
		m_sVariableType = sVariableType;
	}

	public void setM_sSubType(String sSubType)
	{
		m_sSubType = sSubType;
	}

	public void setM_sValueList(String[] asValueList)
	{
		m_sValueList = asValueList;
	}

	public void setM_sKeyList(String[] asKeyList)
	{
		m_sKeyList = asKeyList;
	}
}

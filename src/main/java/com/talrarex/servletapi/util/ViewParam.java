package com.talrarex.servletapi.util;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/** A parameter of a view: its value, with its type as an attribute. */
@XmlRootElement
public class ViewParam
{
	private String value;
	private String type;

	public ViewParam() {
	}

	public ViewParam(String value, String type) {
		this.value = value;
		this.type = type;
	}

	@XmlValue
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@XmlAttribute
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}

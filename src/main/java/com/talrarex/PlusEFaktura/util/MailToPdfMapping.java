/*
 * A map from template placeholder names to replacement strings, passed to docx4j variable
 * replacement; addValue keys each entry by a MessageProperty name, so a repeated property
 * overwrites the earlier value.
 */
package com.talrarex.PlusEFaktura.util;

import java.util.HashMap;

public class MailToPdfMapping extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public void addValue(MessageProperty messageProperty, String value){
		put(messageProperty.getName(), value);
	}
	
}

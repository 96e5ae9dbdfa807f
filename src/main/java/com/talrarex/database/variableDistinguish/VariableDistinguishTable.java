/*
 * Carries one distinction rule for a view: the variable it matches, one or two values, and a
 * color, image, view type and format, and renders these as HTML fragments for a listing page.
 * Plain getters return the raw fields, while the view and link getters escape them or translate
 * them through MessageHelper before putting them into markup or inline script. Fields are filled
 * through the nine-argument constructor, SetVariableDistinguishTable or the single setters; id is
 * set only through setId.
 */
package com.talrarex.database.variableDistinguish;

import com.valdador.pwfl.i18n.MessageHelper;

import org.springframework.util.StringUtils;

public class VariableDistinguishTable {

    private Long id;

    private String variableName;

    public String getVariableName() {
	return variableName;
    }

    public void setVariableName(String variableName) {
	this.variableName = variableName;
    }

    public VariableDistinguishTable() {
    }

    public Long getId() {
	return id;
    }

    public void setId(Long id) {
	this.id = id;
    }

    private String imagePath;

    public String getImagePath() {
	return imagePath;
    }

    public String getImagePathIcon() {
	// The same escaped path serves as the image source, the alt text and the visible caption; a
	// null imagePath gives the literal text "null" in each place through string concatenation.
	String path = escapeHtml(imagePath);
	return "<IMG SRC=\"" + path + "\" align=\"top\" ALT=\""
		+ path + "\"><BR>" + path;

    }

    public void setImagePath(String imagePath) {
	this.imagePath = imagePath;
    }

    private String color;

    public String getColor() {
	return color;
    }

    public String getViewColor() {
	String sRet = "";
	// A color such as "red" gives a one-cell table whose background is red and whose text reads
	// red; escaping keeps a quote in the value from closing the style attribute.
	String viewColor = escapeHtml(color);
	sRet = "<table class=\"color-view\">" + "<tr>"
		+ "<td style=\"background-color: " + viewColor + "\">&nbsp;"
		+ viewColor + "</td>" + "</tr>" + "</table>";
	return sRet;
    }

    public void setColor(String color) {
	this.color = color;
    }

    private String variableId;

    public String getVariableId() {
	return variableId;
    }

    public void setVariableId(String variableId) {
	this.variableId = variableId;
    }

    private String variableViewType;

    public String getVariableViewType() {
	return variableViewType;
    }

    public String getViewVariableViewType() {
	// hasText is false for null, empty or whitespace-only text, so these give an empty string with
	// no lookup; any other value is used as a message key.
	if (StringUtils.hasText(variableViewType)) {
	    return MessageHelper.getMessage(variableViewType);
	} else
	    return "";
    }

    public void setVariableViewType(String variableViewType) {
	this.variableViewType = variableViewType;
    }

    private String variableFormat;

    public String getVariableFormat() {
	return variableFormat;
    }

    public String getViewVariableFormat() {
	// Same rule as the view type: a blank format gives "", any other value is resolved as a
	// message key.
	if (StringUtils.hasText(variableFormat)) {
	    return MessageHelper.getMessage(variableFormat);
	} else
	    return "";
    }

    public void setVariableFormat(String variableFormat) {
	this.variableFormat = variableFormat;
    }

    private String variableValue2;

    /**
     * Argument order differs from field order: imgPath comes second, variableName fourth, and
     * variableValue comes before variableValue2, so callers must follow this order.
     */
    public VariableDistinguishTable(String viewId, String imgPath,
	    String variableId, String variableName, String color,
	    String variableViewType, String variableFormat,
	    String variableValue, String variableValue2) {
	this.viewId = viewId;
	this.variableName = variableName;
	this.imagePath = imgPath;
	this.variableId = variableId;
	this.color = color;
	this.variableViewType = variableViewType;
	this.variableFormat = variableFormat;
	this.variableValue2 = variableValue2;
	this.variableValue = variableValue;
    }

    /**
     * Overwrites every field except id, with the same argument order as the constructor, so an
     * existing instance can be refilled in place.
     */
    public void SetVariableDistinguishTable(String viewId, String imgPath,
	    String variableId, String variableName, String color,
	    String variableViewType, String variableFormat,
	    String variableValue, String variableValue2) {
	this.viewId = viewId;
	this.variableName = variableName;
	this.imagePath = imgPath;
	this.variableId = variableId;
	this.color = color;
	this.variableViewType = variableViewType;
	this.variableFormat = variableFormat;
	this.variableValue2 = variableValue2;
	this.variableValue = variableValue;
    }

    public String getVariableValue2() {
	return variableValue2;
    }

    public String getVariableValue2EscapeXml() {
	if (variableValue2 != null) {

	    // Only angle brackets are replaced; ampersands and quotes pass through unchanged, and null
	    // is returned as null.
	    return variableValue2.replace("<", "&lt;").replace(">",
		    "&gt;");
	} else
	    return variableValue2;
    }

    public void setVariableValue2(String variableValue2) {
	this.variableValue2 = variableValue2;
    }

    private String variableValue;

    public String getVariableValue() {
	return variableValue;
    }

    public String getVariableValueEscapeXml() {
	if (variableValue != null) {

	    String value = variableValue.replace("<", "&lt;").replace(">",
		    "&gt;");

	    // This runs after the bracket escape, so the marker [/br], which has no angle brackets,
	    // survives it and becomes a real break tag; for example "a<b[/br]c" becomes
	    // "a&lt;b</br>c".
	    value = value.replace("[/br]", "</br>");

	    return value;
	} else
	    return variableValue;

    }

    public void setVariableValue(String variableValue) {
	this.variableValue = variableValue;
    }


    private String viewId;

    public String getViewId() {
	return viewId;
    }

    public void setViewId(String viewId) {
	this.viewId = viewId;
    }

    public String getVariableDistinguishLink() {
	// id is concatenated as a number into both handler calls, so a null id produces
	// editDistinction(null); the link labels come from message keys.
	return "<a href=\"javascript://nop/\" onclick='editDistinction("
		+ id
		+ "); return false;'>"
		+ MessageHelper.getMessage("Zmien")
		+ "</a> "
		+ "| <a href=\"javascript://nop/\" onclick='deleteDistinction("
		+ id + "); return false;'>"
		+ MessageHelper.getMessage("Usun") + "</a>";
    }

    public String getVariableLink() {
	// Values are first JS-escaped because they are quoted string arguments, then HTML-escaped
	// because the whole call sits inside a single-quoted onclick attribute; the browser removes
	// the HTML layer before the script runs.
	return "<a href=\"javascript://nop/\" onclick='SetVariableIdName(\""
		+ escapeHtml(escapeJs(variableId)) + "\", \""
		+ escapeHtml(escapeJs(variableName)) + "\"); return false;'>"
		+ MessageHelper.getMessage("Wybierz") + "</a>";
    }

    private static String escapeHtml(String text) {
	if (text == null) {
	    return null;
	}
	// Ampersand is replaced first, so the entities added by the later replacements are not escaped
	// a second time.
	return text.replace("&", "&amp;").replace("<", "&lt;")
		.replace(">", "&gt;").replace("\"", "&quot;")
		.replace("'", "&#39;");
    }

    private static String escapeJs(String text) {
	if (text == null) {
	    return null;
	}
	return text.replace("\\", "\\\\").replace("\"", "\\\"")
		.replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
		.replace("<", "\\u003C").replace(">", "\\u003E");
    }

}

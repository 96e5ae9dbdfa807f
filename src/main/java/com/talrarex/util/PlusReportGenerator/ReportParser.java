package com.talrarex.util.PlusReportGenerator;

import com.talrarex.util.Tools;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Builds a report from the XML schema of a document template (the form that Tools.AddDocumentFromXMLTemplate
 * describes), its values taken from the data sources.
 */
public class ReportParser
{
	/**
	 * The PDF of the schema, each @source.name@ of its texts filled with that value of the data source.
	 */
	public byte[] parsePdfSchema(Map<String, Map<String, Object>> dataSourcesMap, String pdfSchema) throws Exception
	{
		Map<String, Object> values = new HashMap<>();
		dataSourcesMap.forEach((source, sourceValues) -> sourceValues.forEach((name, value) -> values.put(source + "." + name, value)));
		return Tools.XMLTemplateToPdf(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(pdfSchema))).getDocumentElement(), values);
	}
}

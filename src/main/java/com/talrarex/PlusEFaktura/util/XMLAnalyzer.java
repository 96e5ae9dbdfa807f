package com.talrarex.PlusEFaktura.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Czyta plik konfiguracji XML jako tekst i zamienia tekst na dokument DOM (null, gdy tekstu nie da
 * sie przetworzyc).
 */
public class XMLAnalyzer {

	public static Logger log = Logger.getLogger(XMLAnalyzer.class);

	private XMLAnalyzer() {
	}

	public static String convertXMLFileToStringFromInputStream(InputStream is) throws IOException {
		return IOUtils.toString(is, StandardCharsets.UTF_8);
	}

	public static String convertXMLFileToStringFromFilePath(String filePath) throws IOException {
		try (InputStream is = new FileInputStream(filePath)) {
			return convertXMLFileToStringFromInputStream(is);
		}
	}

	public static Document convertStringToXMLFile(String xmlContent) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the Hibernate configuration names its DTD; it is not fetched
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new ByteArrayInputStream(xmlContent.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}

/*
 * Reads an XML resource rooted at a translators element into a list of translator nodes, creating
 * a new JAXB context and unmarshaller on each call.
 */
package com.valdador.pwfl.translation.parser;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

public class TranslatorParser {

	public List<TranslatorNode> parse(Resource resource) {
		InputStream is = null;

		try {
			is = resource.getInputStream();
			JAXBContext jaxbContext = JAXBContext.newInstance(TranslatorsNode.class);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			TranslatorsNode translators = (TranslatorsNode) unmarshaller.unmarshal(is);
			return translators != null ? translators.getTranslators() : new ArrayList<TranslatorNode>();
		} catch (Exception e) {
			// Any failure, including a root element of the wrong type, is rethrown with the file
			// name.
			throw new TranslatorParserException("Error during parsing file: " + resource.getFilename(), e);
		} finally {
			// Tolerates the null stream left behind when getInputStream fails.
			IOUtils.closeQuietly(is);
		}
	}

}

/*
 * Runs at startup to load translators from every plusworkflow-translators.xml on the classpath and
 * register them with the TranslatorRegistry. It first initializes the default user locale, then
 * collects the XML resources, parses and validates their translator nodes, and registers one
 * GuiTranslator per bundle, each backed by a PropertiesTranslator. It then registers an
 * I18NCustomTranslator under "custom-messages" in SERVER scope. An IOException from the resource
 * lookup becomes an IllegalStateException, which stops startup.
 */
package com.valdador.pwfl.translation;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valdador.pwfl.core.PlusworkflowStartupHookAdapter;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.translation.parser.TranslatorBundleNode;
import com.valdador.pwfl.translation.parser.TranslatorNode;
import com.valdador.pwfl.translation.parser.TranslatorParser;
import com.valdador.pwfl.translation.support.I18NCustomTranslator;
import com.valdador.pwfl.web.support.UserLocaleResolver;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.Assert;

@Hook
public class TranslatorsRegistration extends PlusworkflowStartupHookAdapter implements Ordered {

	private static final Logger log = LoggerFactory.getLogger(TranslatorsRegistration.class);

	private static final String TRANSLATORS_FILE = "plusworkflow-translators.xml";

	@Autowired
	private ResourcePatternResolver resourcePatternResolver;

	@Autowired
	private TranslatorRegistry translatorRegistry;
	
	@Autowired
	private UserLocaleResolver userLocaleResolver;

	@Override
	public int getOrder() {
		// HIGHEST_PRECEDENCE is Integer.MIN_VALUE, the smallest order value, so this hook sorts
		// before every other Ordered bean with a larger value.
		return HIGHEST_PRECEDENCE;
	}

	@Override
	public void startup() {
		try {
			userLocaleResolver.initDefaultLocale();
			registerMessageSourceTranslators();
			// The name "custom-messages" is the same source value that TranslationEntryDaoImpl
			// uses to tell custom rows from system rows.
			translatorRegistry.register("custom-messages", new I18NCustomTranslator(), TranslatorScope.SERVER);
		} catch (IOException e) {
			// Only IOException is wrapped here; a failed validation throws
			// IllegalArgumentException from Assert, which passes through unchanged.
			throw new IllegalStateException("Could not resolve any resources from classpath [" + TRANSLATORS_FILE + "]", e);
		}
	}

	private void registerMessageSourceTranslators() throws IOException {
		List<TranslatorNode> translators = getTranslators();
		for (TranslatorNode translator : translators) {
			registerTranslator(translator);
		}
	}

	private void registerTranslator(TranslatorNode node) {
		// Each bundle gets its own registration under the node's shared name, so a translator with
		// a SERVER bundle and a CLIENT bundle is registered twice, once in each scope.
		for (TranslatorBundleNode bundle : node.getBundles()) {
			
			String name = node.getName();
			
			PropertiesTranslator translator = new PropertiesTranslator();
			translator.setBasenames(bundle.getLocation());
			translator.setDefaultEncoding(bundle.getEncoding());
			for (String packageName : bundle.getPackages()) {
				translator.addTranslatedPackage(packageName);
			}
			
			GuiTranslator guiTranslator = new GuiTranslator(name, bundle.getTranslatorScope());
			// The PropertiesTranslator does the actual message lookup and is set as the parent of
			// the GuiTranslator that gets registered.
			guiTranslator.setParent(translator);
			
			translatorRegistry.register(name, guiTranslator, bundle.getTranslatorScope());
		}
	}

	private List<TranslatorNode> getTranslators() throws IOException {
		TranslatorParser parser = new TranslatorParser();
		List<TranslatorNode> translators = Lists.newArrayList();
		
		Set<Resource> resources = Sets.newHashSet();
		List<Resource> tempResources = new LinkedList<>();
		// The first pattern matches files at classpath roots and the second matches them at any
		// depth, so one root file can be returned by both lookups.
		Collections.addAll(tempResources, resourcePatternResolver.getResources("classpath*:" + TRANSLATORS_FILE));
		Collections.addAll(tempResources, resourcePatternResolver.getResources("classpath*:**/" + TRANSLATORS_FILE));
		for (Resource resource : tempResources) {
			// Each hit is rebuilt as a UrlResource from its URL so that two hits for the same file
			// compare equal, and the Set then keeps only one.
			Resource urlResource = new UrlResource(resource.getURL());
			resources.add(urlResource);
		}
		// The files are read in HashSet order, which is not defined, so the order in which
		// translators are registered can differ between runs.
		for (Resource resource : resources) {
			List<TranslatorNode> found = parser.parse(resource);
			log.info("Found {} in file: {}", found.size(), resource);
			// Validation happens per file before anything is added, so a single invalid file
			// aborts the whole startup.
			validateTranslatorNodes(found, resource);
			translators.addAll(found);
		}
		return translators;
	}

	private void validateTranslatorNodes(List<TranslatorNode> nodes, Resource resource) {
		// A file that parses to zero translator elements is rejected, not skipped.
		Assert.notEmpty(nodes, "Specify at least 1 <translator> element");
		for (TranslatorNode node : nodes) {
			Assert.hasText(node.getName(), "<translator> 'name' attribute is required");
			Assert.notEmpty(node.getBundles(), "Specify at least 1 <bundle> element");

		}
	}

}

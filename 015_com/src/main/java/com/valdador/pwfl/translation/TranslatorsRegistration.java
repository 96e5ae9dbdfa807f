/*
 * Runs at startup and registers a PropertiesTranslator for every bundle declared in the translator
 * files found on the classpath. It initializes the default locale first. getOrder returns
 * Integer.MIN_VALUE, the highest precedence under Spring's Ordered. getTranslators collects the
 * files, parses each into TranslatorNode entries and checks them. registerTranslator then turns
 * each bundle into its own registry entry. An IOException while scanning aborts startup with
 * IllegalStateException.
 */
package com.valdador.pwfl.translation;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valdador.pwfl.core.PlusworkflowStartupHookAdapter;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.translation.parser.TranslatorBundleNode;
import com.valdador.pwfl.translation.parser.TranslatorNode;
import com.valdador.pwfl.translation.parser.TranslatorParser;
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

/**
 * Hook to register translators found in classpath files in <code>TranslatorRegistry</code>.
 */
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
		return Integer.MIN_VALUE;
	}

	@Override
	public void startup() {
		try {
			userLocaleResolver.initDefaultLocale();
			registerMessageSourceTranslators();
		} catch (IOException e) {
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
		// Each bundle gives its own registration under node.getName(). For example, a translator
		// with two bundles is registered twice, each time in that bundle's scope with that
		// bundle's location, encoding and packages.
		for (TranslatorBundleNode bundle : node.getBundles()) {
			String name = node.getName();
			PropertiesTranslator translator = new PropertiesTranslator();
			translator.setBasenames(bundle.getLocation());
			translator.setDefaultEncoding(bundle.getEncoding());
			for (String packageName : bundle.getPackages()) {
				translator.addTranslatedPackage(packageName);
			}
			translatorRegistry.register(name, translator, bundle.getTranslatorScope());
		}
	}

	private List<TranslatorNode> getTranslators() throws IOException {
		TranslatorParser parser = new TranslatorParser();
		List<TranslatorNode> translators = Lists.newArrayList();
		Set<Resource> resources = Sets.newHashSet();
		List<Resource> tempResources = new LinkedList<>();
		// The root pattern and the any-depth pattern are both scanned, so one file can be returned
		// by both.
		Collections.addAll(tempResources, resourcePatternResolver.getResources("classpath*:" + TRANSLATORS_FILE));
		Collections.addAll(tempResources, resourcePatternResolver.getResources("classpath*:**/" + TRANSLATORS_FILE));
		for (Resource resource : tempResources) {
			// Each hit is rewrapped as a UrlResource and stored in a HashSet, so duplicates from
			// the two scans collapse by URL and each file is parsed once. Parse order is left to
			// the set.
			resources.add(new UrlResource(resource.getURL()));
		}

		for (Resource resource : resources) {
			List<TranslatorNode> found = parser.parse(resource);
			log.debug("Found {} in file: {}", found.size(), resource);
			validateTranslatorNodes(found, resource);
			translators.addAll(found);
		}
		return translators;
	}

	private void validateTranslatorNodes(List<TranslatorNode> nodes, Resource resource) {
		// Checks run per file. A file with no translator, or a translator without a name or
		// bundles, fails startup with the IllegalArgumentException thrown by Spring's Assert,
		// which startup does not catch.
		Assert.notEmpty(nodes, "Specify at least 1 <translator> element");
		for (TranslatorNode node : nodes) {
			Assert.hasText(node.getName(), "<translator> 'name' attribute is required");
			Assert.notEmpty(node.getBundles(), "Specify at least 1 <bundle> element");
		}
	}
}

/*
 * Startup hook that initializes the default locale and builds the file-based translators. It finds
 * every translator descriptor on the classpath, removes duplicates by URL and parses each file
 * into translator nodes. It then groups all bundles by translator name and scope and registers one
 * GuiTranslator over a merged PropertiesTranslator for each group. The custom-messages translator
 * is registered last in server scope. An IOException during lookup is rethrown as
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
import com.valdador.pwfl.translation.support.I18NCustomTranslator;
import com.valdador.pwfl.web.support.UserLocaleResolver;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
        // Returns the lowest order value, which Spring's Ordered sorting places first.
        return Ordered.HIGHEST_PRECEDENCE;
    }

    @Override
    public void startup() {
        try {
            // Runs before any translator is registered.
            userLocaleResolver.initDefaultLocale();
            registerMessageSourceTranslators();
            // Registered after the file-based translators. SystemTranslationServiceImpl hides this
            // name from its list of sources.
            translatorRegistry.register("custom-messages", new I18NCustomTranslator(), TranslatorScope.SERVER);
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Could not resolve any resources from classpath [%s]",
                    TRANSLATORS_FILE), e);
        }
    }

    private void registerMessageSourceTranslators() throws IOException {
        List<TranslatorNode> translators = getTranslators();
        // LinkedHashMap keeps each key in the order it was first seen, so nodes from one file
        // register in file order.
        Map<TranslatorRegistrationKey, List<TranslatorBundleNode>> groupedBundles = new LinkedHashMap<>();

        for (TranslatorNode translator : translators) {
            for (TranslatorBundleNode bundle : translator.getBundles()) {
                TranslatorRegistrationKey key = new TranslatorRegistrationKey(translator.getName(),
                        bundle.getTranslatorScope());
                // Two files that each declare translator "a" with a SERVER bundle produce one key
                // holding two bundles, and so a single registered translator.
                groupedBundles.computeIfAbsent(key, ignored -> new LinkedList<>())
                        .add(bundle);
            }
        }

        for (Map.Entry<TranslatorRegistrationKey, List<TranslatorBundleNode>> entry : groupedBundles.entrySet()) {
            registerTranslator(entry.getKey(), entry.getValue());
        }
    }

    private void registerTranslator(TranslatorRegistrationKey key, List<TranslatorBundleNode> bundles) {
        PropertiesTranslator translator = new PropertiesTranslator();
        Set<String> basenames = new LinkedHashSet<>();
        Set<String> packages = new LinkedHashSet<>();
        String encoding = null;

        for (TranslatorBundleNode bundle : bundles) {
            // The sets drop repeated basenames and packages while keeping the order in which they
            // first appear.
            Collections.addAll(basenames, bundle.getLocation());
            packages.addAll(bundle.getPackages());

            // The first non-null encoding wins. A bundle with no encoding lets a later bundle
            // supply one, and a later different encoding only logs a warning.
            if (encoding == null) {
                encoding = bundle.getEncoding();
            } else if (!Objects.equals(encoding, bundle.getEncoding())) {
                log.warn("Found mixed encodings for translator '{}', scope '{}'. Using first one: {}",
                        key.name(), key.scope(), encoding);
            }
        }

        translator.setBasenames(basenames.toArray(new String[0]));
        translator.setDefaultEncoding(encoding);

        for (String packageName : packages) {
            translator.addTranslatedPackage(packageName);
        }

        // The properties translator becomes the parent of the registered GuiTranslator.
        GuiTranslator guiTranslator = new GuiTranslator(key.name(), key.scope());
        guiTranslator.setParent(translator);
        translatorRegistry.register(key.name(), guiTranslator, key.scope());
    }

    private List<TranslatorNode> getTranslators() throws IOException {
        TranslatorParser parser = new TranslatorParser();
        List<TranslatorNode> translators = Lists.newArrayList();
        Set<Resource> resources = Sets.newHashSet();
        List<Resource> tempResources = new LinkedList<>();

        // The first pattern matches the file at classpath roots and the second in any
        // subdirectory, so the same file can be found twice.
        Collections.addAll(tempResources, resourcePatternResolver.getResources(String.format("classpath*:%s",
                TRANSLATORS_FILE)));
        Collections.addAll(tempResources, resourcePatternResolver.getResources(String.format("classpath*:**/%s",
                TRANSLATORS_FILE)));

        for (Resource r : tempResources) {
            // Wrap as URL resources so the same file found by both patterns is kept once in the set
            Resource urlResource = new UrlResource(r.getURL());
            resources.add(urlResource);
        }

        // Files come from a HashSet, so the order across files is not fixed.
        for (Resource resource : resources) {
            List<TranslatorNode> found = parser.parse(resource);
            log.info("Found {} in file: {}", found.size(), resource);
            // Checked per file before its nodes are kept. A file with no translators, a nameless
            // translator or a translator without bundles stops registration with
            // IllegalArgumentException.
            validateTranslatorNodes(found, resource);
            translators.addAll(found);
        }

        return translators;
    }

    private void validateTranslatorNodes(List<TranslatorNode> nodes, Resource resource) {
        Assert.notEmpty(nodes, "Specify at least 1 <translator> element");
        for (TranslatorNode node : nodes) {
            Assert.hasText(node.getName(), "<translator> 'name' attribute is required");
            Assert.notEmpty(node.getBundles(), "Specify at least 1 <bundle> element");
        }
    }

    /**
     * The record's equals and hashCode over name and scope make it the grouping key.
     */
    private record TranslatorRegistrationKey(String name, TranslatorScope scope) {
    }

}

/*
 * Serves and edits system translation entries stored through a DAO. Single-entry lookups go
 * through an in-memory cache keyed by source, language, key and scope. findTranslation reads
 * through that cache, whose loader queries the DAO in its own Hibernate transaction. Every write
 * path (update, delete, add, reset) changes the database and then evicts the matching cache key,
 * so the next lookup reloads it. Other reads, such as full lists per source, go straight to the
 * DAO or the translator registry. The cache exists only after init runs at bean startup.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.dto.SystemModifiedTranslationDto;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SystemTranslationServiceImpl implements SystemTranslationService {

	private static final Logger log = LoggerFactory.getLogger(SystemTranslationServiceImpl.class);

	@Autowired
	private TranslationEntryDao dao;

	@Autowired
	private TranslatorRegistry translatorRegistry;

	@Autowired
	private TransactionWrapper transactionWrapper;

	@Autowired
	private CacheFactory cacheFactory;

	/**
	 * Translator name left out of the system source lists; it is compared ignoring case.
	 */
	private final String customMessagesTranslatorName = "custom-messages";

	/**
	 * Built in init; values are Optional, so a key with no stored row is held as an empty Optional
	 * rather than null.
	 */
	private PlusWorkflowCache<Key, Optional<TranslationEntry>> translationCache;

	/**
	 * Runs once after injection and binds the cache loader here, so every later cache miss calls
	 * loadTranslationEntry.
	 */
	@PostConstruct
	private void init() {
		InMemoryCacheConfig<Key, Optional<TranslationEntry>> cacheConfig = InMemoryCacheConfig.<Key, Optional<TranslationEntry>>builder()
				.loadFunction(this::loadTranslationEntry).build();
		translationCache = cacheFactory.createInMemoryCache(SystemCacheId.SYSTEM_TRANSLATION_CACHE, cacheConfig);
	}

	private Optional<TranslationEntry> loadTranslationEntry(final Key key) {
		return transactionWrapper
				.doInHibernateTransaction(
						session -> dao.findTranslation(key.getSource(), key.getKey(), new Locale(key.getLocale()),
								key.getScope()));
	}

	@Override
	public Optional<TranslationEntry> findTranslation(String source, String key, Locale locale,
			TranslatorScope scope) {
		// Only the language is kept, so Locale pl_PL and pl map to the same cache entry under
		// "pl".
		Key cacheKey = new Key(source, locale.getLanguage(), key, scope);
		try {
			return translationCache.get(cacheKey);
		} catch (ExecutionException ex) {
			// A failed load is logged and reported as no translation, so callers cannot tell it
			// from a missing entry.
			log.error(String.format("Problem with reading system translation for source %s key %s locale %s: %s", source,
					key, locale.getLanguage(), ex.getMessage()));
			return Optional.empty();
		}
	}

	@Override
	@Transactional
	public List<TranslationEntry> getTranslations(String source, Locale locale, TranslatorScope scope) {
		// Reads the DAO directly; the cache is neither used nor filled here.
		return dao.findTranslations(source, locale, scope);
	}

	@Override
	@Transactional
	public List<String> getTranslationSources() {
		// Collects names from every scope, drops repeats, and puts "plusworkflow" first with the
		// rest in natural order, e.g. [b, plusworkflow, a] -> [plusworkflow, a, b].
		return Arrays.stream(TranslatorScope.values())
				.flatMap(scope -> getSystemTranslatorNames(scope).stream()).distinct()
				.sorted((str1, str2) -> {
					if (str1.equals("plusworkflow")) return -1;
					if (str2.equals("plusworkflow")) return 1;
					return str1.compareTo(str2);
				}).collect(Collectors.toList());
	}

	@Override
	@Transactional
	public List<String> getLocales() {
		// Splits the SupportedLanguages property on ";" and upper-cases each part, e.g. "pl;en" ->
		// [PL, EN].
		return Arrays.stream(SystemProperties.getString("SupportedLanguages").split(";"))
				.map(String::toUpperCase)
				.collect(Collectors.toList());
	}

	@Override
	public List<String> getSystemTranslatorNames(TranslatorScope scope) {
		return translatorRegistry.getAllByName(scope).keySet().stream()
				.filter(name -> !name.equalsIgnoreCase(customMessagesTranslatorName))
				.collect(Collectors.toList());
	}

	@Override
	@Transactional
	public void updateTranslations(List<SystemModifiedTranslationDto> modifiedTranslations, Locale locale) {
		// DTOs are split by modification type; one with any other type is skipped, and a null type
		// makes the equals call throw.
		List<SystemModifiedTranslationDto> translationsToUpdate = modifiedTranslations.stream().filter(
				modifiedTranslationDto -> modifiedTranslationDto.getModificationType()
						.equals(TranslationModificationType.UPDATE))
				.collect(Collectors.toList());
		List<SystemModifiedTranslationDto> translationsToDelete = modifiedTranslations.stream().filter(
				modifiedTranslationDto -> modifiedTranslationDto.getModificationType()
						.equals(TranslationModificationType.DELETE))
				.collect(Collectors.toList());
		List<SystemModifiedTranslationDto> translationsToAdd = modifiedTranslations.stream().filter(
				modifiedTranslationDto -> modifiedTranslationDto.getModificationType()
						.equals(TranslationModificationType.ADD))
				.collect(Collectors.toList());

		// Applied in the order update, delete, add; a missing id or failed validation throws and
		// stops the remaining steps.
		updateSystemTranslations(translationsToUpdate);
		deleteSystemTranslations(translationsToDelete);
		addSystemTranslations(translationsToAdd, locale);
	}

	@Override
	@Transactional
	public void resetTranslations(List<String> sources, Locale locale) {
		// An empty sources list removes every system translation for the locale; otherwise only
		// entries whose source is listed are removed.
		List<TranslationEntry> modifiedTranslationsToDelete = dao.findSystemTranslationsForLocale(locale);
		if (!sources.isEmpty()) {
			modifiedTranslationsToDelete = modifiedTranslationsToDelete.stream()
					.filter(translationEntry -> sources.contains(translationEntry.getSource()))
					.collect(Collectors.toList());
		}

		for (TranslationEntry translationToDelete : modifiedTranslationsToDelete) {
			dao.delete(translationToDelete);
			// Each deleted row is evicted, so the next lookup reloads and finds it gone.
			translationCache.invalidate(new Key(translationToDelete));
		}
	}

	private void updateSystemTranslations(List<SystemModifiedTranslationDto> translationsToUpdate) {
		translationsToUpdate.forEach(
				updatedTranslation -> {
					// The id must refer to an existing row, else an IllegalArgumentException with
					// a localized message is thrown.
					TranslationEntry existingTranslation = dao.get(updatedTranslation.getId());
					if (existingTranslation == null) {
						throw new IllegalArgumentException(
								MessageHelper.getMessage("Tlumaczenie_systemowe_nie_istnieje",
										updatedTranslation.getId()));
					}

					// Validation checks the raw value, so the 1024-character limit applies before
					// cleaning.
					validateTranslation(updatedTranslation);

					// HTML is reduced to Jsoup's basic safelist; prettyPrint(false) keeps the
					// output from gaining line breaks and indentation.
					existingTranslation.setValue(Jsoup.clean(updatedTranslation.getValue(), "",
							Safelist.basic(), new Document.OutputSettings().prettyPrint(false)));
					dao.merge(existingTranslation);
					// The cached entry is evicted, so readers reload the stored value.
					translationCache.invalidate(new Key(existingTranslation));
				});
	}

	private void deleteSystemTranslations(List<SystemModifiedTranslationDto> translationsToDelete) {
		translationsToDelete
				.forEach(
						translationToDelete -> {
							// Delete needs only an existing id; the DTO's other fields are not
							// validated.
							TranslationEntry existingTranslation = dao.get(translationToDelete.getId());
							if (existingTranslation == null) {
								throw new IllegalArgumentException(
										MessageHelper.getMessage("Tlumaczenie_systemowe_nie_istnieje",
												translationToDelete.getId()));
							}
							dao.delete(existingTranslation);
							translationCache.invalidate(new Key(existingTranslation));
						});
	}

	private void addSystemTranslations(List<SystemModifiedTranslationDto> translationsToAdd, Locale locale) {
		translationsToAdd.forEach(
				translationToAdd -> {
					validateTranslation(translationToAdd);
					// The locale comes from the method argument and is stored as its language
					// code, not taken from the DTO; the value is cleaned the same way as in
					// update.
					TranslationEntry newTranslation = TranslationEntry.builder()
							.source(translationToAdd.getSource())
							.locale(locale.getLanguage())
							.key(translationToAdd.getKey())
							.value(Jsoup.clean(translationToAdd.getValue(), "",
									Safelist.basic(), new Document.OutputSettings().prettyPrint(false)))
							.scope(translationToAdd.getScope())
							.build();
					dao.save(newTranslation);
					// Stored and evicted under the language only, the key that lookups use.
					translationCache.invalidate(new Key(newTranslation));
				});
	}

	/**
	 * Checks in order: source and key present, value not blank, value at most 1024 characters; the
	 * first failure throws ServiceException.
	 */
	private void validateTranslation(SystemModifiedTranslationDto translation) {
		if (StringUtils.isBlank(translation.getSource()) || StringUtils.isBlank(translation.getKey())) {
			throw new ServiceException(MessageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
		} else if (StringUtils.isBlank(translation.getValue())) {
			throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_nie_moze_byc_puste"));
		} else if (translation.getValue().length() > 1024) {
			throw new ServiceException(
					MessageHelper.getMessage("Tlumaczenie_musi_byc_krotsze_niz", 1024));
		}
	}

	@Override
	public void invalidateKey(TranslationEntry translationEntry) {
		// Lets other code evict an entry it changed; the entry's locale must be the language code
		// for this key to equal the one findTranslation built.
		translationCache.invalidate(new Key(translationEntry));
	}

	@Data
	@AllArgsConstructor
	private final class Key {

		private final String source;
		private final String locale;
		private final String key;
		private final TranslatorScope scope;

		/**
		 * Builds the key from a stored entry, as used when evicting after a write.
		 */
		Key(final TranslationEntry translationEntry) {
			source = translationEntry.getSource();
			locale = translationEntry.getLocale();
			key = translationEntry.getKey();
			scope = translationEntry.getScope();
		}
	}
}

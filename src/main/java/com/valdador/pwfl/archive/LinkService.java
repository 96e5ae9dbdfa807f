package com.valdador.pwfl.archive;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;

/**
 * The document links (sets of documents) of the archive.
 */
public interface LinkService {

    Link get(Long id);

    List<Link> getAll(String... joins);

    void deleteLinkIndex(Long linkIndexId);

    /** The links that the user may read. */
    List<Link> getLinks(String userName);

    /** The field of the link in the current language (its own value when not translated). */
    String getLinkTranslation(Long linkId, TranslatedFieldType fieldType);
}

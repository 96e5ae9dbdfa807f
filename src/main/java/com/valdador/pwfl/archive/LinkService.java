package com.valdador.pwfl.archive;

import java.util.List;

/**
 * The document links (sets of documents) of the archive.
 */
public interface LinkService {

    Link get(Long id);

    List<Link> getAll(String... joins);

    void deleteLinkIndex(Long linkIndexId);
}

/*
 * Delegates link reads and index deletion to the daos, filters links by a per-link read right, and
 * resolves translated names and descriptions with a fallback to the link's own fields. The
 * class-level @Transactional wraps every public method in a transaction.
 */
package com.valdador.pwfl.archive;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.i18n.LocaleContextHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The document links over their daos, each call in a transaction.
 */
@Service
@Transactional
public class LinkServiceImpl implements LinkService {

    @Autowired
    private LinkDao linkDao;

    @Autowired
    private LinkIndexDao linkIndexDao;

    @Autowired
    private QueryExecutor queryExecutor;

    @Override
    public Link get(Long id) {
        return linkDao.get(id);
    }

    @Override
    public List<Link> getAll(String... joins) {
        return linkDao.getAll(joins);
    }

    @Override
    public void deleteLinkIndex(Long linkIndexId) {
        // The index is loaded first because the dao's delete takes the entity.
        linkIndexDao.delete(linkIndexDao.get(linkIndexId));
    }

    /** Those of the links whose read right (as the document classes' rights run) the user holds. */
    @Override
    public List<Link> getLinks(String userName) {
        List<Link> links = new ArrayList<>();
        for (Link link : linkDao.getAll()) {
            try {
                // The right name is built from the link id, e.g. link 7 checks
                // System.Archive.Links.7.read; the link is kept only when the check returns 0 or
                // 1.
                int right = Authorization.checkRight("System.Archive.Links." + link.getId() + ".read", userName, false, false);
                if (right == 0 || right == 1) {
                    links.add(link);
                }
            } catch (SQLException e) {
                // A database error in any check aborts the whole listing.
                throw new ServiceException(e);
            }
        }
        return links;
    }

    @Override
    public String getLinkTranslation(Long linkId, TranslatedFieldType fieldType) {
        // The locale is the current request's, as a language tag such as en-US.
        List<?> values = queryExecutor.createQuery("select t.value from LinkTranslation t where t.translatedEntity.id = :id"
                + " and t.translatedFieldType = :type and t.locale = :locale")
                .setParameter("id", linkId)
                .setParameter("type", fieldType)
                .setParameter("locale", LocaleContextHolder.getLocale().toLanguageTag())
                .list();
        // Only the first row counts; when it is missing or null, the link's own description, or
        // its name for any other field type, is returned.
        if (!values.isEmpty() && values.get(0) != null) {
            return (String) values.get(0);
        }
        Link link = linkDao.get(linkId);
        return fieldType == TranslatedFieldType.DESCRIPTION ? link.getDescription() : link.getName();
    }
}

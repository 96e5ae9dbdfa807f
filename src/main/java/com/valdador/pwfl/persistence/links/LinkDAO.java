package com.valdador.pwfl.persistence.links;

import com.talrarex.database.LinkTable;
import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;

/**
 * Reads the links (the Link entity and its connections) on the session from HibernateUtil.
 */
public class LinkDAO {

    /**
     * The link of the id with the ids of the document classes that it searches, in their order;
     * null where there is none.
     */
    public static LinkTable getLink(String linkId) {
        Session session = HibernateUtil.getSession();
        List<String> names = session.createQuery("select l.name from Link l where l.id = :id", String.class)
                .setParameter("id", Long.valueOf(linkId)).list();
        if (names.isEmpty()) {
            return null;
        }
        List<String> docClassIds = session.createQuery("select distinct c.documentClass.id from LinkConnection c where c.link.id = :id "
                + "order by c.documentClass.id", Long.class).setParameter("id", Long.valueOf(linkId)).list()
                .stream().map(String::valueOf).collect(Collectors.toList());
        return new LinkTable(Long.valueOf(linkId), names.get(0), docClassIds);
    }
}

/*
 * Static Hibernate helpers that create, update, read and delete CommentsTable rows belonging to a
 * process. Each method gets a session from HibernateUtil, does its work in its own transaction,
 * then flushes and commits, and on any exception logs it and tries a rollback. No exception
 * reaches the caller: writes return -1, the list method returns an empty list, single lookups
 * return null and deletes just stop.
 */
package com.valdador.pwfl.persistence.comments;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class CommentDAO {

    public static Logger log = Logger.getLogger(CommentDAO.class);


    /**
     * Returns the id assigned during save once the commit succeeds; -1 signals any failure,
     * including one raised by the flush or the commit.
     */
    public static Long addComment(CommentsTable commentsTable) {
        log.trace("******************** addComment( CommentsTable commentsTable ) ********************");
        Session session = null;
        Transaction tx = null;
        try {
            session = HibernateUtil.getSession();

            tx = session.beginTransaction();

            // save
            session.save(commentsTable);

            session.flush();
            tx.commit();
            return commentsTable.getId();
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);

            try {
                // tx is still null when getSession or beginTransaction failed, so there is nothing
                // to roll back; a rollback that itself fails is only logged.
                if (tx != null) tx.rollback();
            }
            catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }

            // -1 is the failure marker callers must check for, since no exception escapes.
            return new Long(-1);
        }
    }


    /**
     * update attaches the given entity as an existing row; if no row with its id exists, Hibernate
     * fails at flush and -1 is returned.
     */
    public static Long changeComment(CommentsTable commentsTable) {
        log.trace("******************** changeComment( CommentsTable commentsTable ) ********************");
        Session session = null;
        Transaction tx = null;
        try {
            session = HibernateUtil.getSession();

            tx = session.beginTransaction();

            session.update(commentsTable);

            session.flush();
            tx.commit();
            return commentsTable.getId();
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);

            try {
                if (tx != null) tx.rollback();
            }
            catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }

            return new Long(-1);
        }
    }


    public static ArrayList<CommentsTable> getAllCommentsForProcess(String processId) {
        log.trace("******************** getAllCommentsForProcess( String processId ) ********************");
        Session session = null;
        Transaction tx = null;
        List<CommentsTable> comments = null;
        try {

            // processId and timestamp are CommentsTable properties; results come oldest first.
            String sQuerry = "select z from CommentsTable as z where processId = :processId order by timestamp asc";
            log.info("sQuerry: " + sQuerry);
            session = HibernateUtil.getSession();

            tx = session.beginTransaction();

            Query query = session.createQuery(sQuerry);
            query.setString("processId", processId);

            comments = query.list();


            session.flush();
            tx.commit();
            // The cast needs query.list() to return an ArrayList; any other List type throws
            // ClassCastException, which the catch below turns into an empty list.
            return (ArrayList<CommentsTable>) comments;

        }
        catch (Exception e) {
            log.error(e.getMessage(), e);

            try {
                if (tx != null) tx.rollback();
            }
            catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
            // An empty list on failure looks the same to callers as a process with no comments.
            return new ArrayList<CommentsTable>();
        }
    }


    public static CommentsTable getComment(String id) {
        log.trace("******************** getComment( String id ) ********************");
        Session session = null;
        Transaction tx = null;
        CommentsTable commentsTable = null;
        try {

            session = HibernateUtil.getSession();
            tx = session.beginTransaction();

            // id must parse as a long; a non-numeric string throws NumberFormatException, which is
            // caught, so null is returned, just as for a missing row.
            commentsTable = session.get(CommentsTable.class, new Long(id));

            session.flush();
            tx.commit();
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);

            try {
                if (tx != null) tx.rollback();
            }
            catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }

        }
        return commentsTable;
    }


    public static CommentsTable getCommentForTime(String processId, Long time) {
        log.trace("******************** getCommentForTime( String processId, Long time ) ********************");
        Session session = null;
        Transaction tx = null;
        CommentsTable commentsTable = null;
        try {

            // time is written into the HQL as a number while processId is bound as a parameter; a
            // null time throws NullPointerException here, which is caught, giving null.
            String sQuerry = "select z from CommentsTable as z where timestamp = " + time.toString() + " and processId = :processId" ;
            log.info("sQuerry: " + sQuerry);
            session = HibernateUtil.getSession();

            tx = session.beginTransaction();

            Query query = session.createQuery(sQuerry);
            query.setString("processId", processId);

            List<CommentsTable> records = query.list();
            // When several comments share the timestamp only the first one returned is used; no
            // match leaves null.
            if (records.size() > 0) commentsTable = records.get(0);

            session.flush();
            tx.commit();
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);

            try {
                if (tx != null) tx.rollback();
            }
            catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }

        }
        return commentsTable;
    }




    /**
     * Loads the matching entities and deletes each through the session, so an unknown id deletes
     * nothing; the id goes into the HQL as a quoted literal.
     */
    public static void deleteComment(Long id) {
        log.trace("******************** deleteComment( Long id ) ********************");
        Session session = null;
        Transaction tx = null;
        try {

            String sQuerry = "select z from CommentsTable as z where id = '" + id + "'" ;

            session = HibernateUtil.getSession();

            tx = session.beginTransaction();

            Query query = session.createQuery(sQuerry);
            List<CommentsTable> records = query.list();

            for (CommentsTable commentsTable : records) {
                session.delete(commentsTable);
            }

            session.flush();
            tx.commit();
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);

            try {
                if (tx != null) tx.rollback();
            }
            catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }

        }
    }


    public static void deleteAllCommentsForProcess(String processId) {
        log.trace("******************** deleteAllCommentsForProcess( String processId ) ********************");
        Session session = null;
        Transaction tx = null;
        try {

            // A bulk HQL delete runs in the database without loading entities, so no per-entity
            // session handling or cascades apply; the affected row count is logged.
            String sQuerry = "delete from CommentsTable where processId = :processId" ;
            log.info("sQuerry: " + sQuerry);
            session = HibernateUtil.getSession();

            tx = session.beginTransaction();

            Query query = session.createQuery(sQuerry);
            query.setString("processId", processId);

            int deleted = query.executeUpdate();
            log.info("Ilosc usunietych komentarzy dla procesu: " + deleted);


            session.flush();
            tx.commit();
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);

            try {
                if (tx != null) tx.rollback();
            }
            catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }

        }
    }



}

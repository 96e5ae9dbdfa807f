/*
 * Spring repository that implements CommentDao wholly through the inherited HibernateEditableDao,
 * keyed by Long ids.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentDao;

import org.springframework.stereotype.Repository;

@Repository
public class CommentDaoImpl extends HibernateEditableDao<Comment, Long> implements CommentDao {
}

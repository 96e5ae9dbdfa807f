/*
 * Stores and reads comments on workflow activities through the inherited DAO. Reading by process
 * expands the given id to the whole process tree through InternalProcessService, so comments from
 * the parent and from subprocesses are returned together. Creating a comment runs in a fixed
 * order: fill in missing definition ids from the activity, validate, truncate to the column
 * length, ask an optional CommentEvent bean whether to save, then notify it afterwards.
 * canUserAddComment allows commenting either on an open activity assigned to the user or through a
 * history-comments right on the process definition.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.database.length.ColumnLengthUtils;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentDao;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.support.CommentEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("commentService")
@Transactional
@Provides(CommentService.class)
public class CommentServiceImpl extends BaseFinderImpl<Comment, Long, CommentDao> implements CommentService {

  @Autowired
  private InternalProcessService internalProcessService;

  @Autowired
  @Qualifier("transactionAwareActivityFinder")
  private ActivityFinder activityFinder;

  @Autowired
  private ActivityService activityService;

  @Autowired
  private MessageHelperBean messageHelper;

  /**
   * Sets the dao field inherited from BaseFinderImpl, which deleteById and both createComment
   * methods call directly.
   */
  @Autowired
  public void setDao(final CommentDao dao) {
    this.dao = dao;
  }

  @Override
  public List<Comment> getCommentsForProcess(String processId) {
    // The set holds the root process and every subprocess below it, so a subprocess id returns the
    // comments of its parent and of its sibling subprocesses too.
    final Set<String> ids = internalProcessService.getProcessAndSubProcessIds(processId);
    DetachedCriteria dc = DetachedCriteria.forClass(Comment.class);
    dc.add(Restrictions.in("processId", ids));
    return findByCriteria(dc);
  }

  public void deleteById(final Long commentId) {
    final Comment c = get(commentId);
    dao.delete(c);
  }

  @Override
  public Long createComment(Comment comment) {
    // Definition ids must be filled before validate, which rejects blank definition ids;
    // truncation comes after, so the blank check sees the original text.
    appendDefinitionsIfNotPresent(comment);
    validate(comment);
    comment.setComment(ensureCommentLength(comment.getComment()));
    CommentEvent ce = getCommentEvent();
    // With no CommentEvent bean every comment is saved. A veto from checkComment makes the method
    // return null, and afterCommentAdded does not run.
    final boolean shouldAdd = (ce != null) ? ce.checkComment(comment) : true;
    final Long commentId = (shouldAdd) ? dao.save(comment) : null;
    if (ce != null && shouldAdd) {
      ce.afterCommentAdded(comment);
    }
    return commentId;
  }
  
  public Long createComment(final Comment comment, boolean fireEvent) {
	  Long commentId =  null;
	  if (fireEvent) {
		  commentId = createComment(comment);
	  } else {
		appendDefinitionsIfNotPresent(comment);
		validate(comment);
		comment.setComment(ensureCommentLength(comment.getComment()));
	    commentId = dao.save(comment);
	  }
	  return commentId;
  }

  public boolean canUserAddComment(String processId, String activityId, String userId) {
    // All three checks run every time, so the activity lookups happen even when the history right
    // alone would grant access.
    boolean isActivityOpen = isActivityOpen(processId, activityId);
    boolean isActivityAssignedToUser = isActivityAssignedToUser(processId, activityId, userId);
    
    boolean hasHistoryCommentsRight = hasHistoryCommentsRight(userId, processId);
    
    return (isActivityOpen && isActivityAssignedToUser) || hasHistoryCommentsRight;
  }

  private boolean isActivityOpen(String processId, String activityId) {
    Activity activity = activityService.getActivity(processId, activityId);
    return ActivityState.isOpen(activity.getState());
  }

  private boolean isActivityAssignedToUser(String processId, String activityId, String userId) {
    // A user counts as assigned only if one assignment equals userId exactly.
    return activityService.getAssignments(processId, activityId).stream()
        .anyMatch(assignment -> assignment.equals(userId));
  }
  
  private boolean hasHistoryCommentsRight(String userId, String processId) {
	// The right is checked per process definition, so it covers every instance of that definition.
	String processDefId = SharkFunctions.getProcessDefId(processId);
	return Authorization.hasHistoryCommentsRight(userId, processDefId);
  }

  private void validate(final Comment comment) {
    // Checks run in a fixed order, and only the first blank field is reported, with its localized
    // name as the message.
    if (StringUtils.isBlank(comment.getActivityId())) {
      throw new EmptyPropertyException(messageHelper.getMessage("Id_zadania"));
    }
    
    if (StringUtils.isBlank(comment.getActivityDefId())) {
      throw new EmptyPropertyException(messageHelper.getMessage("Id_definicji_zadania"));
    }
    
    if (StringUtils.isBlank(comment.getProcessId())) {
      throw new EmptyPropertyException(messageHelper.getMessage("Id_procesu"));
    }
    
    if (StringUtils.isBlank(comment.getProcessDefId())) {
      throw new EmptyPropertyException(messageHelper.getMessage("Id_definicji_procesu"));
    }
    
    if (StringUtils.isBlank(comment.getComment())) {
      throw new EmptyPropertyException(messageHelper.getMessage("Komentarz"));
    }
  }

  /**
   * Cuts to the column length in UTF-16 chars, e.g. a length of 4000 and a 4005-char text keeps
   * chars 0 to 3999. The text must be non-null, which validate ensures on both create paths.
   */
  String ensureCommentLength(String comment) {
    final int length = ColumnLengthUtils.getColumnLength("pm_activitycomments", "activity_comment", 4000);
    if (comment.length() > length) {
      return comment.substring(0, length);
    }
    return comment;
  }

  private void appendDefinitionsIfNotPresent(Comment comment) {
    String processDefId = comment.getProcessDefId(); 
    String activityDefId = comment.getActivityDefId();
    // Runs only when both ids are null: if just one is missing, nothing is filled and validate
    // throws, and an empty string is not treated as missing.
    if (processDefId == null && activityDefId == null) {
      final Activity activity = activityFinder.getActivity(comment.getProcessId(), comment.getActivityId(),
          "process", "processDefinition");
      comment.setProcessDefId(activity.getProcess().getProcessDefinition().getProcessDefinitionId());
      comment.setActivityDefId(activity.getActivityDefinitionId());
    }
  }

  private CommentEvent getCommentEvent() {
    ApplicationContext applicationContext = SpringContext.getInstance();
    // here we try to get the desired class from application and it's parent contexts
    Map<String, CommentEvent> events = BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext,
        CommentEvent.class);
    // With several CommentEvent beans, the one used is whichever the map yields first; null means
    // none is registered. The lookup is repeated on each call.
    CommentEvent ce = null;
    for (String key : events.keySet()) {
      ce = events.get(key);
      break;
    }
    return ce;
  }

  public List<Comment> getCommentsForActivity(String activityId) {
    DetachedCriteria dc = DetachedCriteria.forClass(Comment.class);
    // Filters by activity id alone, without restricting the process.
    dc.add(Restrictions.eq("activityId", activityId));
    return findByCriteria(dc);
  }

}

/*
 * Describes one link between a stored file version and a workflow process, with an optional
 * activity, and builds the SQL that inserts it into pm_activity_document. The constructor takes an
 * object id from the DODS database manager. The insert binds procId and actId, not processId and
 * activityId, so callers set procId, and actId when needed, through the setters before the insert
 * runs. buildInsertQuery picks the column list and id source from
 * NativeSqlUtils.getDatabaseType(), and getInsertStatement fills the placeholders in a fixed order
 * that every dialect shares.
 */
package com.valdador.pwfl.shark;

import com.lutris.appserver.server.sql.CoreDO;
import com.lutris.appserver.server.sql.DBConnection;
import com.lutris.appserver.server.sql.DatabaseManagerException;
import com.lutris.appserver.server.sql.ObjectId;
import com.lutris.appserver.server.sql.ObjectIdException;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;
import org.enhydra.dods.DODS;

public class ActivityDocumentDo extends CoreDO {
 
 private static final long serialVersionUID = 1L;
 /**
  * Process and activity ids as strings; they appear in toString but are not bound by the insert.
  */
 private String processId;
 private String activityId;
 private Long userId;
 private Long fileId;
 private Long fileVersionId;
 /**
  * Numeric process key bound to the process column; it must be non-null at insert time because
  * setLong unboxes it.
  */
 private Long procId;
 /**
  * Numeric activity key; when null, the activity column and its placeholder are left out of the
  * insert.
  */
 private Long actId;
 private boolean addedHere;
 private ObjectId objectId;
 private Date date;
 
 private static Logger log = Logger.getLogger(ActivityDocumentDo.class);
 
 public ActivityDocumentDo(String processId, String activityId, Long userId, Long fileId, Long fileVersionId, Date date, boolean addedHere) throws ObjectIdException, DatabaseManagerException {
  // The object id is allocated before any field is set, so a failure in the database manager
  // aborts construction with ObjectIdException or DatabaseManagerException.
  this.set_OId(DODS.getDatabaseManager().allocateObjectId());
  this.processId = processId;
  this.activityId = activityId;
  this.userId = userId;
  this.fileId = fileId;
  this.fileVersionId = fileVersionId;
  this.addedHere = addedHere;
  this.date = date;
 }
 
 @Override
 public ObjectId get_OId() {
  return objectId;
 }
 
 @Override
 public void set_OId(ObjectId objectId) {
  this.objectId = objectId;
 }
 
 @Override
 public void dumpData(boolean arg0) {
  
 }
 
 @Override
 public PreparedStatement getDeleteStatement(DBConnection con) throws SQLException {
  return null;
 }
 
 @Override
 public PreparedStatement getInsertStatement(DBConnection con) throws SQLException {
  log.info("Dodawanie rekordu do pm_activity_document: "+ this);
  String sql = null;
  
  sql = buildInsertQuery();
  log.info("Wykonuje zapytanie: "+ sql);
  PreparedStatement ps = con.prepareStatement(sql);
  
  // Parameter order matches the column order of every dialect: fileid, process, userid, version,
  // addedhere, date, then activity. fileId, procId, userId, fileVersionId and date are unboxed or
  // dereferenced here, so each must be non-null.
  ps.setLong(1, fileId);
  ps.setLong(2, procId);
  ps.setLong(3, userId);
  ps.setLong(4, fileVersionId);
  ps.setBoolean(5, addedHere);
  ps.setTimestamp(6, new Timestamp(date.getTime()));
  // Placeholder 7 exists only when buildInsertQuery saw a non-null actId, so actId must not change
  // between building the SQL and binding it.
  if(actId!=null){
   ps.setLong(7, actId);
  }
  return ps;
 }
 
 private String buildInsertQuery(){
  String sql = null;
  
  // With actId null, this branch gives "INSERT INTO pm_activity_document
  // (fileid,process,userid,version,addedhere,date) values ( ?,?,?,?,?,?)", and the database
  // generates the id.
  if(NativeSqlUtils.getDatabaseType()==DatabaseType.MSSQL){
   sql = "INSERT INTO pm_activity_document (fileid,process,userid,version,addedhere,date";
   if(actId!=null){
    sql += ",activity";
   }
   sql += ") "; 
   sql += "values ( ";
   sql += "?,?,?,?,?,?";
   if(actId!=null){
    sql += ",?"; 
   }
   sql += ")";
   return sql;
  }
  else if(NativeSqlUtils.getDatabaseType()==DatabaseType.PostgreSQL){
   // The id comes from nextval on the sequence inside the SQL, so the bound placeholders stay at
   // indexes 1 to 6 (or 7), as in the other dialects.
   sql = "INSERT INTO pm_activity_document (id,fileid,process,userid,version,addedhere,date ";
   if(actId!=null){
    sql += ",activity";
   }
   sql += ") "; 
   sql += "values ( (select nextval('pm_activity_document_id_seq')) , ";
   sql += "?,?,?,?,?,?";
   if(actId!=null){
    sql += ",?"; 
   }
   sql += ")";
   return sql;
  }
  else if(NativeSqlUtils.getDatabaseType()==DatabaseType.DB2 || NativeSqlUtils.getDatabaseType()==DatabaseType.DB2AS400){
     // On DB2 the date column is double-quoted, because date is a reserved word there; the id is
     // left to the database, as on MSSQL.
     sql = "INSERT INTO pm_activity_document (fileid,process,userid,version,addedhere,\"date\" ";
     if(actId!=null){
      sql += ",activity";
     }
     sql += ") "; 
     sql += "values ( ";
     sql += "?,?,?,?,?,?";
     if(actId!=null){
      sql += ",?"; 
     }
     sql += ")";
     return sql;
    }
  else if(NativeSqlUtils.getDatabaseType()==DatabaseType.Oracle){
   // Oracle takes the id from the sequence's NEXTVAL and also quotes the date column.
   sql = "INSERT INTO pm_activity_document (id,fileid,process,userid,version,addedhere,\"date\" ";
   if(actId!=null){
    sql += ",activity";
   }
   sql += ") "; 
   sql += "values ( pm_activity_document_id_seq.NEXTVAL , ";
   sql += "?,?,?,?,?,?";
   if(actId!=null){
    sql += ",?"; 
   }
   sql += ")";
   return sql;
  }
  else {
   // Any other database type stops the insert with a ServiceException before a statement is
   // prepared.
   throw new ServiceException("Nieobsługiwany typ bazy danych: "+ NativeSqlUtils.getDatabaseType());
  }
 }
 
 @Override
 public PreparedStatement getUpdateStatement(DBConnection con) throws SQLException {
  return null;
 }
 
 @Override
 public String toString() {
  return "ActivityDocumentDo [processId=" + processId + ", activityId=" + activityId + ", userId=" + userId + ", fileId=" + fileId + ", fileVersionId=" + fileVersionId + ", procId="
    + procId + ", actId=" + actId + "]";
 }
 public String getProcessId() {
        return this.processId;
      }
 public String getActivityId() {
        return this.activityId;
      }
 public Long getUserId() {
        return this.userId;
      }
 public Long getFileId() {
        return this.fileId;
      }
 public Long getFileVersionId() {
        return this.fileVersionId;
      }
 public Long getProcId() {
        return this.procId;
      }
 public Long getActId() {
        return this.actId;
      }
 public boolean isAddedHere() {
        return this.addedHere;
      }
 public Date getDate() {
        return this.date;
      }
 public void setProcessId(final String processId) {
        this.processId = processId;
      }
 public void setActivityId(final String activityId) {
        this.activityId = activityId;
      }
 public void setUserId(final Long userId) {
        this.userId = userId;
      }
 public void setFileId(final Long fileId) {
        this.fileId = fileId;
      }
 public void setFileVersionId(final Long fileVersionId) {
        this.fileVersionId = fileVersionId;
      }
 public void setProcId(final Long procId) {
        this.procId = procId;
      }
 public void setActId(final Long actId) {
        this.actId = actId;
      }
 public void setAddedHere(final boolean addedHere) {
        this.addedHere = addedHere;
      }
 public void setDate(final Date date) {
        this.date = date;
      }
}

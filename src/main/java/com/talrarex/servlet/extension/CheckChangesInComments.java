package com.talrarex.servlet.extension;

import com.talrarex.database.DBManagement;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class CheckChangesInComments extends HttpServlet {
    
	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger("MojLog");
	
	/**
	 * The doPost method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to
	 * post.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	@SuppressWarnings({ "unchecked", "unchecked" })
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		PrintWriter printWriter = null;
		log.debug("CheckChangesInCommentsAction");

		String sProcessId = request.getParameter("param1");
		log.debug(sProcessId);
		String sActivityId = request.getParameter("param");
		log.debug(sActivityId);
		String dest = request.getParameter("dest");
		String message = "TRUE";

		Date activatedTime = getActivatedTaskTime(sActivityId);
		Date commentTime = getCommentTime(sProcessId);

		log.debug("Activated time: "+activatedTime +" - CommentTime: "+commentTime);

		boolean check = false;
		if(activatedTime!=null && commentTime!=null){
			check = commentTime.before(activatedTime);

		} else {
			check = true;
		}
		if(check){
			message="FALSE";
		}


		AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
		ajaxXmlBuilder.addItem(dest, message);

		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");

		printWriter = response.getWriter();

		String sAjaxResponse = ajaxXmlBuilder.toString();

		printWriter.print(sAjaxResponse);

	}

	/**
	 * The doGet method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	 public void doGet(
			 HttpServletRequest request, 
			 HttpServletResponse response) 
			 	throws ServletException, IOException {
		 
		 response.setContentType("text/html");
		 PrintWriter out = response.getWriter();
		 out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
		 out.println("<HTML>");
		 out.println("  <HEAD><TITLE>A Servlet</TITLE></HEAD>");
		 out.println("  <BODY>");
		 out.print("    This is ");
		 out.print(this.getClass());
		 out.println(", using the POST method");
		 out.println("  </BODY>");
		 out.println("</HTML>");
		 out.flush();
		 out.close();
	}
	 
	/**
	 * Initialization of the servlet. <br>
	 * 
	 * @throws ServletException
	 *             if an error occurs
	 */
	public void init() throws ServletException {
	}

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy();
	}

	private Date getActivatedTaskTime(String sActivityId){
		Date result = null;
		Long temp = null;

		log.debug("getActivatedTaskTime");

		String sQuery = "select activated from activities where id = ?";
		String sValue = "activated";

		temp = doSelectParamQuery(sQuery, sActivityId, sValue);

		log.debug("actTime OK");

		if(temp!=null){
			result = longToDate(temp);
		}

		return result;
	}



	private Date getCommentTime(String sProcessId){
		Date result = null;
		Long temp = null;

		log.debug("getCommentTime");

		 String sQuery = "select timestamp from pm_activitycomments where processid = ? order by timestamp asc ";
		 String sValue = "timestamp";
		 

		temp = doSelectParamQuery(sQuery, sProcessId, sValue);

		log.debug("comTime OK");

		if(temp!=null){
			result = longToDate(temp);
		}

		return result;
	}

	private Date longToDate(Long time){

		return new Date(time.longValue());

	}

	// Runs a query with one bound parameter and returns the last value of the given column
	private static Long doSelectParamQuery(String sQuery, String sParam, String sValue){

		Long result = null;
		Connection con = null;
		PreparedStatement st 	= null;

		try {
			con = DBManagement.ConnectToDB();
			if(!con.isClosed()){
				st = con.prepareStatement(sQuery);
				st.setString(1, sParam);
				ResultSet rs = null;
				log.debug("Querry: " + sQuery);
				rs = st.executeQuery();
				log.debug("Querry completed");

				while (rs.next()){

					result =  rs.getLong(sValue);

				}

			}
		} catch (Exception e) {
			log.error("Exception: "+e.getMessage());
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (java.sql.SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
				st = null;
			}
			if (con != null) {
				DBManagement.CloseConnection( con);
			}
		}

		return result;

	}

	public static Long doSelectQuery(String sQuery, String sValue){

		Long result = null;
		Connection con = null;
		Statement st 	= null;

		try {
			con = DBManagement.ConnectToDB();
			if(!con.isClosed()){
				st = con.createStatement();
				ResultSet rs = null;
				log.debug("Querry: " + sQuery);
				rs = st.executeQuery(sQuery);
				log.debug("Querry completed");

				while (rs.next()){

					result =  rs.getLong(sValue);

				}

			}
		} catch (Exception e) {
			log.error("Exception: "+e.getMessage());
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
				st = null;
			}
			if (con != null) {
				DBManagement.CloseConnection( con);
			}
		}

		return result;

	}

	public static Long doSelectDateQuery(String sQuery, String sValue){

		Long result = null;
		Connection con = null;
		Statement st 	= null;

		try {
			con = DBManagement.ConnectToDB();
			if(!con.isClosed()){
				st = con.createStatement();
				ResultSet rs = null;
				log.debug("Querry: " + sQuery);
				rs = st.executeQuery(sQuery);
				log.debug("Querry completed");

				while (rs.next()){

					result =  rs.getLong(sValue);

				}

			}
		} catch (Exception e) {
			log.error("Exception: "+e.getMessage());
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
				st = null;
			}
			if (con != null) {
				DBManagement.CloseConnection( con);
			}
		}

		return result;

	}

}

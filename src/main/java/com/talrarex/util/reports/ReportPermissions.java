/*
 * Decides whether a user may open a report. A System.Admin result of 0 grants access outright;
 * otherwise the report id must appear among the user's private or public reports.
 */
package com.talrarex.util.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.talrarex.util.Authorization;

import java.util.ArrayList;

public class ReportPermissions {


	public static boolean reportPermissions(String user, String reportId) {


		int iRes = Authorization.CheckRight("System.Admin",user,false);
	
		// administrator nie ma praw
		if(iRes != 0) {

			try {
				long id = Long.parseLong(reportId);

				DBManagement dbm = new DBManagement();
				ArrayList<ReportsTable> alReports = dbm.GetAllReportsForUserWithType(user, "private");
				for(ReportsTable t : alReports) {
					if(t.getId().longValue() == id) {
						return true;
					}
				}
				alReports = dbm.GetAllReportsForUserWithType(user, "public");
				for(ReportsTable t : alReports) {
					if(t.getId().longValue() == id) {
						return true;
					}
				}	
			}
			catch(Exception e) {
				// An unparsable id or any failure in the lookup falls back to the System.Reports
				// right, which grants access only when the check returns 0.
				try {
					int iRights = Authorization.checkRight("System.Reports",user,false,true);

					if(iRights != 0) {
						return false;
					}
					return true;
				} catch (Exception ex) {
					return false;
				}

			}
			// The id was numeric but found in neither list.
			return false;
		}
		
		// administrator zalogowany
		return true;
	}
}

/*
 * Decides whether a user may open a report. Administrators always may, and other users may when
 * the id is among their private or public reports. When the id is not a number or the lookup
 * fails, the general reports right decides.
 */
package com.talrarex.util.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;

import java.util.ArrayList;
import java.util.Iterator;

public class ReportPermissions
{	
	public static boolean reportPermissions(String user, String reportId)
	{
		// jesli admin aplikacji - zwracamy true
		int iRes = Authorization.CheckRight(RightTreeBuilder.builder().system().admin().build(), user, false);
		// CheckRight returning 0 means the right is granted.
		if (iRes == 0) { return true; }
		
		try
		{
			long id = Long.parseLong(reportId);
			DBManagement dbm = new DBManagement();
			ArrayList<ReportsTable> alReports = dbm.GetAllReportsForUserWithType(user, "private");
			Iterator iterator = alReports.iterator();
			while (iterator.hasNext())
			{
				ReportsTable t = (ReportsTable) iterator.next();
				// Ids are compared as numbers, so reportId must parse as a long.
				if (t.getId().longValue()==id)
				{
					return true;
				}
			}
			alReports = dbm.GetAllReportsForUserWithType(user, "public");
			iterator = alReports.iterator();
			while (iterator.hasNext())
			{
				ReportsTable t = (ReportsTable) iterator.next();
				if (t.getId().longValue()==id)
				{
					return true;
				}
			}
			return false;
		}
		catch (Exception e)
		{
			try
			{
				// jesli id nie jest liczba lub wystapil blad, sprawdzamy prawo do raportow
				int iRights = Authorization.checkRight(RightTreeBuilder.builder().system().reports().build(), user, false, true);
				// Any result from checkRight other than 0 denies access.
				if (iRights != 0) { return false; }
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
	}
}

/*
 * Administrative maintenance routines for Shark workflow packages, each a static method that logs
 * to sysTaskLog. updateAllProcessesFromVersion rewrites rows in processes, assignmentstable and
 * activities so that instances of older package versions refer to the current version's process
 * definition. It does this over one JDBC connection that is closed when it ends. updatePackages
 * asks Shark's PackageAdministration to close a range of older package versions and carries on
 * past versions that cannot be closed. TestQuery schedules a delayed background query on
 * activities and logs how long it took.
 */
package com.talrarex.util.plannedSystemTask;

import com.talrarex.database.DBManagement;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.Tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.PackageHasActiveProcesses;
import org.enhydra.shark.api.client.wfservice.PackageInUse;

public class SystemTask
{
    /**
     * Shared by all three methods; every start, finish and failure is written to the logger named
     * SystemTaskLog.
     */
    public static Logger sysTaskLog = Logger.getLogger("SystemTaskLog");
    
    /**
    * @param sPkgId
    * id xpdl
    * @param sProcessDefId
    * idproces
    * @param iFromVersion
    * najnizsza wersja paczki, ktorej procesy sa przenoszone na wersje biezaca
    * */
    public static void updateAllProcessesFromVersion(String sPkgId, String sProcessDefId, int iFromVersion)
    {
        sysTaskLog.info("updateAllProcessesFromVersion");
        Connection con = null;
        try
        {
            PackageAdministration pa = Shark.getInstance().getAdminInterface().getPackageAdministration();
        
            // The current version from Shark sets both the target name and the loop's upper bound;
            // a non-numeric version throws at the Integer conversion, and the outer catch logs it
            // before any update runs.
            String sPkgVersion = pa.getCurrentPackageVersion(sPkgId);
            int iCurrentVersion = new Integer(sPkgVersion);
            
            // Definition names follow package#version#process, e.g. package P, current version 5
            // and process X give P#5#X; old names are built the same way from the old version
            // number.
            String sNewProcDefName = sPkgId + "#" + iCurrentVersion + "#" + sProcessDefId;
        
            String sProcessDefinition = "";
            // Looks up the Shark object id of the current definition, because the processes update
            // writes that id alongside the new name.
            String sQuerry = "select "+NativeDatabase.getSharkObjectIdColumnName()+" from processdefinitions where name = ?";
            
            con = DBManagement.ConnectToDB();
            
            if(false == con.isClosed())
            {
                PreparedStatement st = null;
                try
                {
                    ResultSet rs = null;	
                    st = con.prepareStatement(sQuerry);
                    st.setString(1, sNewProcDefName);
                    rs = st.executeQuery();
                    
                    // Only the first matching row is read; when none matches, sProcessDefinition
                    // keeps its initial empty string and that is what the processes update writes.
                    if(rs.next())
                    {
                        sProcessDefinition = rs.getString(NativeDatabase.getSharkObjectIdColumnName());
                    }
                    
                }
                finally
                {
                     // Closing the statement also closes its ResultSet under JDBC; a failure to
                     // close is only logged, so the method goes on with the lookup's result.
                     if (st != null)
                     {
                         try
                         {
                             st.close();
                         }
                         catch (SQLException sqle)
                         {
                             sysTaskLog.error(sqle.getMessage(), sqle);
                         }
                     }
                }
            }
            
            // Versions from iFromVersion up to but excluding the current one are migrated, e.g.
            // iFromVersion 2 and current 5 handle versions 2, 3 and 4; when iFromVersion is not
            // below the current version nothing is updated.
            for(int i = iFromVersion;i<iCurrentVersion;i++)
            {
                String sOldProcDefName = sPkgId + "#" + i + "#" + sProcessDefId;
                
                // Each old version gets three updates in a fixed order: processes, then
                // assignmentstable, then activities, each with its own statement closed in its own
                // finally block.
                sQuerry = "update processes set pdefname = ? , processdefinition = ? where pdefname = ?";
                //processes										
                if(false == con.isClosed())
                {
                    PreparedStatement st = null;
                    try
                    {	
                        // Values are bound as parameters rather than concatenated into the SQL
                        // text.
                        st = con.prepareStatement(sQuerry);
                        st.setString(1, sNewProcDefName);
                        st.setString(2, sProcessDefinition);
                        st.setString(3, sOldProcDefName);
                        sysTaskLog.info("Start querry");
                        sysTaskLog.info("Querry: "+sQuerry);
                        st.execute();
                        sysTaskLog.info("End Querry");
                        
                    }
                    finally
                    {
                        if (st != null)
                        {
                            try
                            {
                                st.close();
                            }
                            catch (SQLException sqle)
                            {
                                sysTaskLog.error(sqle.getMessage(), sqle);
                            }
                        }
                    }
                }
                //processes





                //assignmentstable

                sQuerry = "update assignmentstable set activityprocessdefname = ? where activityprocessdefname = ?";
                
                // Assignment rows are matched and rewritten on the process definition name alone;
                // no object id is set in this table.
                if(false == con.isClosed())
                {
                    PreparedStatement st = null;
                    try
                    {	
                        st = con.prepareStatement(sQuerry);
                        st.setString(1, sNewProcDefName);
                        st.setString(2, sOldProcDefName);
                        sysTaskLog.info("Start querry");
                        sysTaskLog.info("Querry: "+sQuerry);
                        st.execute();
                        sysTaskLog.info("End Querry");
                        
                    }
                    finally
                    {
                        if (st != null)
                        {
                            try
                            {
                                st.close();
                            }
                            catch (SQLException sqle)
                            {
                                sysTaskLog.error(sqle.getMessage(), sqle);
                            }
                        }
                    }
                }
                // assignmentstable

                // activities 

                sQuerry = "update activities set pdefname = ? where pdefname = ?";
                
                // Activities are rewritten last, again by name only; an SQLException in any of the
                // three updates jumps to the outer catch, so the remaining tables and versions are
                // skipped in that run.
                if(false == con.isClosed())
                {
                    PreparedStatement st = null;
                    try
                    {	
                        st = con.prepareStatement(sQuerry);
                        st.setString(1, sNewProcDefName);
                        st.setString(2, sOldProcDefName);
                        sysTaskLog.info("Start querry");
                        sysTaskLog.info("Querry: "+sQuerry);
                        st.execute();
                        sysTaskLog.info("End Querry");
                        
                    }
                    finally
                    {
                        if (st != null)
                        {
                            try
                            {
                                st.close();
                            }
                            catch (SQLException sqle)
                            {
                                sysTaskLog.error(sqle.getMessage(), sqle);
                            }
                        }
                    }
                }
                // activities     
            }
        }
        catch(Exception e)
        {
            // Any failure, including number parsing and SQL errors, is logged and swallowed;
            // callers get no signal apart from the log.
            sysTaskLog.error(e.getMessage(), e);
        }
        finally
        {
            // Runs on both success and failure, so the connection is released either way.
            DBManagement.CloseConnection(con);
        }
        sysTaskLog.info("updateAllProcessesFromVersion finished");
    }

    /**
     * Zamyka paczki od wersji sVerFrom (domyslnie 1) do wersji sVerTo bez niej (domyslnie wersja biezaca).
     * @param sPkgId
     * id xpdl
     * @param sVerFrom
     * wersja od
     * @param sVerTo
     * wersja do
     */
    public static void updatePackages(String sPkgId,String sVerFrom,String sVerTo)
    {
        sysTaskLog.info("updatePackages");
        try
        {
            PackageAdministration pa = Shark.getInstance().getAdminInterface().getPackageAdministration();
    
            String sPkgVersion = pa.getCurrentPackageVersion(sPkgId);
            // Shark must be connected as a user before packages are closed; the name comes from
            // the SchedulerToolAgent.sharkUsername property with any double quotes removed.
            String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
            pa.connect(username);
            // Blank bounds fall back to defaults: an empty sVerTo becomes the current version and
            // an empty sVerFrom becomes 1, so with both empty every version below the current one
            // is closed.
            sVerFrom = sVerFrom.trim();
            sVerTo = sVerTo.trim();
            if (Tools.isNullOrEmpty(sVerTo))
            {
                sVerTo = sPkgVersion;
            }
            if (Tools.isNullOrEmpty(sVerFrom))
            {
                sVerFrom = "1";
            }
            
            int iVerTo = new Integer(sVerTo);
            int iVerFrom = new Integer(sVerFrom);
            
            // The upper bound is exclusive, e.g. from 1 to current 4 closes versions 1, 2 and 3
            // and leaves the current version open.
            for(int i = iVerFrom;i<iVerTo;i++)
            {	   
                try
                {
                    pa.closePackage(sPkgId, new Integer(i).toString());
                    sysTaskLog.info("Package closed succesful: Package:"+sPkgId+" Version:"+i);
                }
                catch (BaseException e)
                {
                    // Close failures are logged per version and the loop moves on, so one busy or
                    // in-use version does not stop the others from being closed.
                    sysTaskLog.error("Package close failed: Package:"+sPkgId+" Version:"+i+" Exception:"+e.getMessage(), e);
                }
                catch (PackageInUse e)
                {
                    sysTaskLog.error("Package in use, close failed: Package:"+sPkgId+" Version:"+i+" Exception:"+e.getMessage(), e);
                }
                catch (PackageHasActiveProcesses e)
                {
                    sysTaskLog.error("Package in use, close failed: Package:"+sPkgId+" Version:"+i+" Exception:"+e.getMessage(), e);
                }
            }
        }
        catch(Exception e)
        {
            // Failures before the loop, such as a non-numeric version or a failed connect, end the
            // method here.
            sysTaskLog.error("Exception: "+e.getMessage(), e);
        }
        sysTaskLog.info("updatePackages finished");
    }
    
    /**
     * Schedules one background task to run 5000 ms later; it selects all of activities, reads only
     * the first row, and logs the elapsed milliseconds tagged with the task index.
     */
    public static void TestQuery()
    {
        try
        {
            // The loop runs once, with i = 0, so each call creates a single Timer and task; fi
            // copies i because the anonymous task can only capture final locals.
            for (int i = 0; i < 1; i++)
            {
                final int fi = i;
                // Each call creates its own Timer, and the Timer's thread runs the task after the
                // delay, apart from the caller.
                Timer timerProcessDeadLine = new java.util.Timer();
                long lProcessDeadLineDelay = 5000;
                timerProcessDeadLine.schedule(new java.util.TimerTask()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Connection fcon = null;
                            Statement st = null;
                            try
                            {
                                fcon = DBManagement.ConnectToDB();
                                String sQuerry = "Select * from activities";
                                
                                if(false == fcon.isClosed())
                                {
                                    sysTaskLog.info("Start query: "+fi);
                                    // The measured interval covers creating the statement, running
                                    // the query, reading the first row and closing; the garbage
                                    // collection request comes after dtEnd, so it is not counted.
                                    Date dt = new Date();
                                    ResultSet rs = null;	
                                    st = fcon.createStatement();
                                    rs = st.executeQuery(sQuerry);
                                    
                                    if(rs.next())
                                    {
                                        
                                    }
                                    rs.close();
                                    st.clearBatch();
                                    // The statement is closed again in finally; under JDBC,
                                    // closing a Statement that is already closed has no effect.
                                    st.close();
                                    Date dtEnd = new Date();
                                    Runtime.getRuntime().gc();
                                    sysTaskLog.info("Time: "+fi+" :"+(dtEnd.getTime() - dt.getTime()));
                                }
                            }
                            catch(Exception e)
                            {
                                sysTaskLog.error(e.getMessage(), e);
                            }
                            finally
                            {
                                if (st != null)
                                {
                                    try
                                    {
                                        st.close();
                                    }
                                    catch (SQLException sqle)
                                    {
                                        sysTaskLog.error(sqle.getMessage(), sqle);
                                    }
                                }
                                // Each run opens and releases its own connection on the Timer
                                // thread.
                                DBManagement.CloseConnection(fcon);
                            }
                        }
                        catch (Exception e)
                        {
                            sysTaskLog.error("Exception: "+e.getMessage(), e);
                        }   
                    }
                }, lProcessDeadLineDelay);
            }
            // OK is logged as soon as the task is scheduled, before the query has run.
            sysTaskLog.info("OK");
        }
        catch (Exception e)
        {
            sysTaskLog.error("Exception: " + e.getMessage(), e);
        }
    }
}

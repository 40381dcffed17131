package com.talrarex.database;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Implementation;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcesses;
import org.springframework.context.i18n.LocaleContextHolder;

public class DBManagement{
  public static Logger log = Logger.getLogger(DBManagement.class);
  
  
  /**
   * Creates a query used for searching the processes. The query string
   * is based on the content of the searchVariables.
   * 
   * @param searchVariable all fields that are filled by the user are collected in this array.
   * @param sUserName the name of the user that started the search.
   * @param limit limitation of the query
   * @param offset offset of the Query
   * @param iSortOrderType the type of the sorting order (ASC or DESC)
   * @param sSortColumnName the name of the column for which the result is ordered.
   * @param vCountQuery a vector that should contain the count query string after executing the method
   * @param checkRights if this parameter is <code>true</code>, the search will deliver only processes which
   *  the user can see based of his rights.
   * @return the query string for search for processes
   */
  @Deprecated
  public String GetQueryForUserView(   AdvanceVariableForm[] searchVariable,
                              String sUserName,
                              int limit, int offset,
                              int iSortOrderType,
                              String sSortColumnName,
                              Vector vCountQuery,
                              boolean checkRights)
  {
    log.trace("******************************GetQueryForUserView********************");
    try 
    {  
      I18N i18nCommons = new I18N(LocaleContextHolder.getLocale());

      Date date = new Date();

      
      
      String selectStatment = " processes.id as procid ";
      String nolock = NativeDatabase.getImplementation().getNolock();
      String fromStatment = " processes "+nolock;
      String whereStatment = "";
      String whereStatment2="";
      String sQuery = "";
      String sProcessDefId = "";
      String sIdxProcessTable = "";
      boolean bProcessTableUse = false;
      boolean bTaskTableUse = false;
      boolean bVariableTableUse = false;
      boolean bLoggedUser = false;
      boolean bAcitiveTask = false;
      ArrayList alVariableList = new ArrayList();
      List usedProcessVariables = new ArrayList();
      HashMap<String, String> hmProcessVariables = new HashMap<String, String> ();
      HashMap<String, String> hmTaskVariables = new HashMap<String, String> ();
      Vector<String> vSubProcesses = new Vector<String> ();
            
      hmProcessVariables.put("processType", "processdefinitions.processdefinitionid");
      hmProcessVariables.put("procName", "processes.name");
      hmProcessVariables.put("procDescr", "processes.description");
      hmProcessVariables.put("procInitiator", "processes.resourcerequesterid");
      hmProcessVariables.put("procStateSelect", "processstates.name");
      hmProcessVariables.put("procStart", "processes.created");
      hmProcessVariables.put("procFinish", "processes.laststatetime");
      
      hmTaskVariables.put("taskName", "activities.name");
      hmTaskVariables.put("taskStateSelect", "activitystates.name");
      hmTaskVariables.put("taskUser", "activities.resourceid");
      hmTaskVariables.put("taskStart", "activities.activated");
      hmTaskVariables.put("taskFinish", "activities.laststatetime");
                
      //check if the user is admin and if true there should be no right check
      boolean bAdmin = false;
      int iAdmRight = Authorization.CheckRight("System",sUserName,false);
      if (iAdmRight==0) 
        bAdmin = true;
      
      String sTaskActive = searchVariable[15].getValue();
      if(sTaskActive!=null 
        && sTaskActive.compareToIgnoreCase("on")==0)
        bAcitiveTask=true;
      
      sTaskActive = searchVariable[16].getValue();
      if(sTaskActive!=null 
        && sTaskActive.compareToIgnoreCase("on")==0)
        bLoggedUser=true;
      
      for(int i=0; i< searchVariable.length; i++)
      {
        if(searchVariable[i]==null)
        {
          break;
        }
        alVariableList.add(searchVariable[i]);
        String sName = searchVariable[i].getName();
        String sValue = searchVariable[i].getValue();
        String sValue2 = searchVariable[i].getValue2();
        String sActive = searchVariable[i].getActive();
        String sSortType = searchVariable[i].getSortType();
        String sUpperCase=searchVariable[i].getUpperCase();//the field to be upper or lower case 
        
        boolean bUpperCase=false;
       
        if(!Tools.isNullOrEmpty(sUpperCase) && sUpperCase.compareToIgnoreCase("on")==0)
        {
          bUpperCase=true;
        }
        
        
        if( (sActive!=null 
          && sActive.compareToIgnoreCase("on")==0)  
          || (sValue!=null && sValue.compareToIgnoreCase("")!=0) 
          || (sValue2!=null && sValue2.compareToIgnoreCase("")!=0) )
        {
          if(i!=5
            && i!=15
            && i!=16)
            {
            if(selectStatment.compareToIgnoreCase("")!=0)
            {
              String sTemp = selectStatment.trim(); 
              if(!sTemp.endsWith(","))
                selectStatment += " , ";
            }
          }


          if(i<=8)
          {
            //Process Elements

            if(!bProcessTableUse)
            {

              if(!selectStatment.contains("procDefId"))
              {
                selectStatment += " processdefinitions.processdefinitionid as procDefId , " +
                                  "processstates.name as procTempState, " ;
              }
              fromStatment += " ,processdefinitions "+nolock+", " +
                              "processstates "+nolock;
              whereStatment += " processes.state = processstates."+NativeDatabase.getSharkObjectIdColumnName()+" " +
                               "and processes.processdefinition =  processdefinitions."+ NativeDatabase.getSharkObjectIdColumnName()+ " ";
              bProcessTableUse=true;
            }
             
            if(i!= 5)
            {
              if(sName.compareToIgnoreCase("procStart")==0
                || sName.compareToIgnoreCase("procFinish")==0)
              {
                sValue = Tools.SetValuesForDefaults(sValue, sUserName);
                sValue2 = Tools.SetValuesForDefaults(sValue2, sUserName);
                selectStatment += hmProcessVariables.get(sName)+" as "+sName;
                whereStatment2 = Tools.CreatWhere2ValuesStatement(whereStatment2, hmProcessVariables.get(sName)
                                                    , sValue, sValue2);
              }
              else if(sName.compareToIgnoreCase("processDeadline")==0)
              {
                String sStateValue = searchVariable[4].getValue();
                if(sStateValue!=null && sStateValue.startsWith("open"))
                {
                  selectStatment += " "+NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+"-processes.limittime as "+sName;
                  whereStatment2 = Tools.CreatWhere2DeadlineValuesStatement(whereStatment2, NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+"-processes.limittime"
                                                      , sValue, sValue2);
                }
                else if(sStateValue!=null && sStateValue.startsWith("closed"))
                {
                  selectStatment += " processes.laststatetime-processes.limittime  as "+sName;
                  whereStatment2 = Tools.CreatWhere2DeadlineValuesStatement(whereStatment2, "processes.laststatetime-processes.limittime"
                                                      , sValue, sValue2);
                }
                else
                {
                  selectStatment += " "+NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+"-processes.limittime as "+sName+", processes.state as deadlineprocstate ";
                  selectStatment += ", processes.laststatetime-processes.limittime  as "+sName+"_close";

                  if(sValue!=null && sValue.compareToIgnoreCase("")!=0 )
                  {
                    whereStatment2 += " and (( processes.laststatetime-processes.limittime > "+sValue+"  AND  processes.state < 1000006 ) OR ( processes.laststatetime-processes.limittime > "+sValue+"  AND  processes.state >= 1000006 ))";
                  }
                  if(sValue2!=null && sValue2.compareToIgnoreCase("") !=0 )
                  {

                    whereStatment2 += " and (( processes.laststatetime-processes.limittime < "+sValue2+"  AND  processes.state < 1000006 ) OR ( processes.laststatetime-processes.limittime < "+sValue2+"  AND  processes.state >= 1000006 ))";
                  }
                }

              }
              else 
              {
                selectStatment += hmProcessVariables.get(sName)+" as "+sName;
                if(sValue!=null && sValue.compareToIgnoreCase("") !=0 )
                {
                  whereStatment2 = Tools.CreatWhereStatement(whereStatment2, hmProcessVariables.get(sName), sValue, bUpperCase);
                }
              }
            }
          }
          else if(i<15 ) 
          {
            //Activity Elements
            if(!bTaskTableUse)
            {
              selectStatment +=" activities.id as activityid , activities.state as taskState , activities.resourceid as taskTempUser,";
              fromStatment += " ,activities " + nolock + ",activitystates " + nolock;
              if(whereStatment.compareToIgnoreCase("")!=0) 
                whereStatment += " and ";
              whereStatment += " activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state and processes.id = activities.processid ";
              bTaskTableUse=true;
            }
            if(sName.compareToIgnoreCase("taskStart")==0 
              || sName.compareToIgnoreCase("taskFinish")==0)
            {
              sValue = Tools.SetValuesForDefaults(sValue, sUserName);
              sValue2 = Tools.SetValuesForDefaults(sValue2, sUserName);
              selectStatment += hmTaskVariables.get(sName)+" as "+sName;
              whereStatment2 = Tools.CreatWhere2ValuesStatement(whereStatment2, hmTaskVariables.get(sName)
                                                  , sValue, sValue2);
            }
            else if(sName.compareToIgnoreCase("taskDeadline")==0)
            {
              fromStatment += " , deadlines " + nolock;
              whereStatment += " and deadlines.activity = activities." + NativeDatabase.getSharkObjectIdColumnName() + " ";
              String sStateValue = searchVariable[10].getValue();
              if((sStateValue!=null && sStateValue.startsWith("open")) || bAcitiveTask)
              {
                selectStatment += " "+NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+"-deadlines.timelimit as "+sName;
                whereStatment2 = Tools.CreatWhere2DeadlineValuesStatement(whereStatment2, NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+"-deadlines.timelimit"
                                                    , sValue, sValue2);

              }
              else if(sStateValue!=null && sStateValue.startsWith("closed"))
              {
                selectStatment += " activities.laststatetime-deadlines.timelimit  as "+sName;
                whereStatment2 = Tools.CreatWhere2DeadlineValuesStatement(whereStatment2, "activities.laststatetime-deadlines.timelimit"
                                                    , sValue, sValue2);
              }
              else
              {
                selectStatment += " "+NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart()+"-deadlines.timelimit as "+sName+", activities.state as deadlinetaskstate ";
                selectStatment += ", activities.laststatetime-deadlines.timelimit  as "+sName+"_close";

                if(sValue!=null && sValue.compareToIgnoreCase("")!=0 )
                {
                  whereStatment2 += " and (( activities.laststatetime-deadlines.timelimit > "+sValue+"  AND  activities.state < 1000006 ) OR ( activities.laststatetime-deadlines.timelimit > "+sValue+"  AND  activities.state >= 1000006 ))";
                }
                if(sValue2!=null && sValue2.compareToIgnoreCase("") !=0 )
                {

                  whereStatment2 += " and (( activities.laststatetime-deadlines.timelimit < "+sValue2+"  AND  activities.state < 1000006 ) OR ( activities.laststatetime-deadlines.timelimit < "+sValue2+"  AND  activities.state >= 1000006 ))";
                }
              }
            }
            else
            {
              if(i==11
                && bLoggedUser)
              {
                sValue=sUserName;
              }
              if(!bAcitiveTask 
              || i!=11)
              {
                selectStatment += hmTaskVariables.get(sName)+" as "+sName;
                if(sValue!=null && sValue.compareToIgnoreCase("")!=0)
                {
                  whereStatment2 = Tools.CreatWhereStatement(whereStatment2, hmTaskVariables.get(sName), sValue, bUpperCase);
                }
              }
              
            }
          }
          else if(i==17)
          {
            //Process Definition
            if(!bProcessTableUse)
            {
              fromStatment += " ,processdefinitions " + nolock + ", processstates " + nolock;
              if(whereStatment.compareToIgnoreCase("")!=0) 
                whereStatment += " and ";
              whereStatment += " processes.state = processstates." + NativeDatabase.getSharkObjectIdColumnName() + " " +
                               "and processes.processdefinition =  processdefinitions." + NativeDatabase.getSharkObjectIdColumnName() + " ";
              bProcessTableUse=true;
            }

            sProcessDefId = sValue;
            sIdxProcessTable = GetProcessTypesTable(sValue);

            //add idx table to query
            fromStatment += " , " + sIdxProcessTable + " " + nolock;
            //add def id and state
            if(!selectStatment.contains("procDefId"))
            {
              selectStatment += " processdefinitions.processdefinitionid as procDefId , " +
                                "processstates.name as procTempState, " ;
            }
            while(selectStatment.trim().endsWith(","))
            {
              selectStatment = selectStatment.substring(0, selectStatment.length()-1);
            }
            whereStatment += " and " + sIdxProcessTable + ".processId = processes.id ";
            whereStatment2 = Tools.CreatWhereStatement(whereStatment2, "processdefinitions.processdefinitionid", sValue, bUpperCase);

            
            //create the list of sub process ids
            WorkflowProcess wp1=SharkFunctions.getWorkflowProcessByDefId(sProcessDefId);
            Activities activities = wp1.getActivities();
            for(int p = 0; p < activities.size(); p++)
            {
              Activity act = (Activity)activities.get(p);
              int iType = act.getActivityType();
              String sId = act.getId();
              //activity type 3 is a subflow
              if(iType == 3)
              {
                Implementation implementtion = act.getActivityTypes().getImplementation();
                String subflowId = implementtion.getImplementationTypes().getSubFlow().getId();
                log.info("id = "+sId+" is a subflow with process id = "+subflowId);
                vSubProcesses.add(subflowId);
              }
            }
          }
          else if(i>17)
          {
            //Proces table from Process Definition
            selectStatment += sIdxProcessTable+"."+sName;
            usedProcessVariables.add(sName);

            WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(sProcessDefId);
            DataField dataField = wp.getDataField(sName);
            if(dataField!=null)
            {
              DataType dtType = dataField.getDataType();
              if(dtType!=null)
              {
                String sType = dtType.getDataTypes().getBasicType().getType().toString();
                String sSubType = "";
                //get the subtype
                ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
                if(variableExtendedAttributes.containsElement("SUBTYPE"))
                {
                  ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
                  sSubType = ea.getVValue();
                  log.info("SubType: "+sSubType);
                }

                sValue = Tools.SetValuesForDefaults(sValue, sUserName);
                sValue2 = Tools.SetValuesForDefaults(sValue2, sUserName);

                if(sType.compareToIgnoreCase("STRING")==0)
                {

                  if(sSubType.compareToIgnoreCase("DATE")==0)
                  {
                    if( 
                       (sValue!=null && sValue.compareToIgnoreCase("")!=0)    
                    || (sValue2!=null && sValue2.compareToIgnoreCase("")!=0) )
                    {
                      whereStatment2 = Tools.CreatWhere2DateValuesStatement(whereStatment2, sName
                                                                      , sValue, sValue2);
                    }
                  }
                  else if(sValue!=null && sValue.compareToIgnoreCase("")!=0)
                  {
                    whereStatment2 = Tools.CreatWhereStatement(whereStatment2, sName, sValue, bUpperCase);
                  }
                }
                else if(sType.compareToIgnoreCase("FLOAT")==0)
                {
                  if( 
                      ( sValue!=null && sValue.compareToIgnoreCase("")!=0)    
                  || (sValue2!=null && sValue2.compareToIgnoreCase("")!=0) )
                  { 
                    whereStatment2 = Tools.CreatWhere2NumericValuesStatement(whereStatment2, sName
                                                                      , sValue, sValue2);
                  }
                }
                else if(sType.compareToIgnoreCase("INTEGER")==0)
                {
                  if( 
                      ( sValue!=null && sValue.compareToIgnoreCase("")!=0)    
                  || (sValue2!=null && sValue2.compareToIgnoreCase("")!=0) )
                  { 
                    whereStatment2 = Tools.CreatWhere2NumericValuesStatement(whereStatment2, sName
                                                                      , sValue, sValue2);
                  }
                }
                else
                {
                  if( 
                      ( sValue!=null && sValue.compareToIgnoreCase("")!=0)    
                    || (sValue2!=null && sValue2.compareToIgnoreCase("")!=0) )
                  {   
                    whereStatment2 = Tools.CreatWhere2ValuesStatement(whereStatment2, hmProcessVariables.get(sName)
                                                        , sValue, sValue2);
                  }
                }
              }
            }
          } 
        }
      }
      
      if(searchVariable[11]!=null)
      {
        String sUserFiledActive = searchVariable[11].getActive();
        if(bLoggedUser
           && !bAcitiveTask)
        {
          String sUserFieldValue = sUserName;
          String sName = searchVariable[11].getName();
          if(!bTaskTableUse)
          {
            bTaskTableUse=true;
            String sTemp = selectStatment.trim(); 
            if(!sTemp.endsWith(","))
                  selectStatment += " , ";
            selectStatment +=" activities.id as activityid , activities.state as taskState , activities.resourceid as taskTempUser,";
            fromStatment += " ,activities " + nolock + ", activitystates " + nolock;

            sTemp = whereStatment.trim();
            if( sTemp.compareTo("")!=0)
              whereStatment += " and "; 
            whereStatment += " processes.id = activities.processid and activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state ";
          }
          if(!selectStatment.trim().endsWith(","))
                selectStatment += " , ";
          selectStatment += hmTaskVariables.get(sName)+" as "+sName;
          if(sUserFieldValue!=null && sUserFieldValue.compareToIgnoreCase("")!=0)
          {
            whereStatment2 = Tools.CreatWhereStatement(whereStatment2, hmTaskVariables.get(sName), sUserFieldValue, false);
          } 
        }
      }
      if(bAcitiveTask)
      {
        if(!bTaskTableUse)
        {
          bTaskTableUse=true;
          String sTemp = selectStatment.trim(); 
          if(!sTemp.endsWith(","))
                selectStatment += " , ";
          selectStatment +=" activities.id as activityid , activities.state as taskState,  ";
          fromStatment += " ,activities " + nolock + ", activitystates " + nolock;
          whereStatment += " and processes.id = activities.processid and activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state ";
        }
        String sTemp = selectStatment.trim(); 
        if(!sTemp.endsWith(","))
          selectStatment += " , ";
        selectStatment += " assignmentstable.resourceid as taskUser ";
        fromStatment += ", assignmentstable " + nolock;
        whereStatment += " and assignmentstable.activityid = activities.id  ";
        if(bLoggedUser)
        {
          String sName = "taskUser";
          if(sUserName!=null && sUserName.compareToIgnoreCase("")!=0)
          {
            whereStatment2 = Tools.CreatWhereStatement(whereStatment2, "assignmentstable.resourceid", sUserName, false);
          } 
        }
        else
        {
          String sValue = searchVariable[11].getValue();
          String sUpperCase=searchVariable[11].getUpperCase();//the field to be upper or lower case 
          boolean bUpperCase=false;
          if(!Tools.isNullOrEmpty(sUpperCase) && sUpperCase.compareToIgnoreCase("on")==0)
          {
            bUpperCase=true;
          }

          if(sValue!=null && sValue.compareToIgnoreCase("")!=0)
          {
            whereStatment2 = Tools.CreatWhereStatement(whereStatment2, "assignmentstable.resourceid", sValue, bUpperCase);
          }
        }
      }

      
      
      String sTemp = selectStatment.trim();
      
      if(sTemp.endsWith(","))
        sTemp=sTemp.substring(0,sTemp.length()-1);
      
      selectStatment=sTemp;
      
      if(true == checkRights)
      {
        Connection connection = null;
        try
        {
          connection = ConnectToDB();
          
          StringBuilder accessibleProcesses = new StringBuilder();

          List<org.enhydra.shark.xpdl.elements.Package> packages = SharkFunctions.getPackageManager().getPackages();
          for(org.enhydra.shark.xpdl.elements.Package pack : packages)
          {
            WorkflowProcesses workflowProcesses = pack.getWorkflowProcesses();
            for( int i = 0; i < workflowProcesses.size(); i++ )
            {
              WorkflowProcess workflowProcess = (WorkflowProcess)workflowProcesses.get( i );
              String rightLevel = RightTreeBuilder.builder().system().workflow().processes()
                                       .view().custom( workflowProcess.getId() ).build();

              if( -1 < Authorization.CheckRight( rightLevel , sUserName , false , connection ) )
              {
                accessibleProcesses.append( "'" ).append( workflowProcess.getId() ).append( "'," );
              }
            }

          }
          if( accessibleProcesses.length() > 0 )
          {
            whereStatment += " and processdefinitions.processdefinitionid in ("+ accessibleProcesses.deleteCharAt( accessibleProcesses.length() -1 ).toString() + ")";
            if( false == fromStatment.contains( "processdefinitions" ) )
              fromStatment += ", processdefinitions " + nolock;
            if( false == whereStatment.contains( "processes.processdefinition =  processdefinitions."+ NativeDatabase.getSharkObjectIdColumnName() ) )
              whereStatment += " and processes.processdefinition =  processdefinitions."+ NativeDatabase.getSharkObjectIdColumnName()+ " ";

          }
        }
        finally
        {
          DBManagement.CloseConnection( connection );
          connection = null;
        }
      }

      //create count Query string
      if( 0 == whereStatment.compareToIgnoreCase("") && 0 == whereStatment2.compareToIgnoreCase(""))
      {
        sQuery = "SELECT '<nr>' as nr, count(*) as count FROM ( SELECT Distinct " + selectStatment + " FROM " + fromStatment + " ) sQ1";
      }
      else
      {
        sQuery = "SELECT '<nr>' as nr, count(*) as count FROM ( SELECT Distinct " + selectStatment + " FROM " + fromStatment + "WHERE " + whereStatment+whereStatment2 + " ) sQ1";
      }

      if(sQuery.contains("activities.id as activityid"))
      {
        sQuery+=" left outer join pm_activity_status pma1 "+nolock+" on(sQ1.procid=pma1.process_id and sQ1.activityid=pma1.activity_id) " +
                "where (pma1.status_is_newest is null or pma1.status_is_newest="+
                HibernateUtil.getDialect().toBooleanValueString(true)+
                ") and (pma1.status_type is null or pma1.status_type<>1)";
      }

      boolean shouldCount = false;
      String sSubQuery = sQuery;
      for(int j=0; j<vSubProcesses.size(); j++)
      {
        String sSubProc = vSubProcesses.get(j);
        if(shouldAddSubflow(sSubProc, usedProcessVariables))
        {
          //create count query for subflows

          String sNewSubQuery = sSubQuery.replace(sProcessDefId, sSubProc);
          sNewSubQuery = sNewSubQuery.replace("<nr>", j+"");
          sQuery += " UNION "+sNewSubQuery;
          shouldCount = true;
        }
        else
        {
          log.warn("subflow with id = "+sSubProc+" does not contain all variables from parent process.");
        }
      }
      if(shouldCount)
        sQuery = "select sum(count) as count from ( "+sQuery+" ) subQuery ";

      vCountQuery.add(sQuery);

      if( 0 == whereStatment.compareToIgnoreCase("") && 0 == whereStatment2.compareToIgnoreCase(""))
      {
        sQuery = "SELECT Distinct " + selectStatment + " FROM " + fromStatment;
      }
      else
      {
        sQuery = "SELECT Distinct " + selectStatment + " FROM " + fromStatment + "WHERE " + whereStatment+whereStatment2;
      }


      AdvanceVariableListComp avc= new AdvanceVariableListComp();
      Collections.sort(alVariableList, avc);
      
      
      sSubQuery = sQuery;
      for(int j=0; j<vSubProcesses.size(); j++)
      {
        String sSubProc = vSubProcesses.get(j);
        if(shouldAddSubflow(sSubProc, usedProcessVariables))
        {
          //add the subflow query

          String sNewSubQuery = sSubQuery.replace(sProcessDefId, sSubProc);
          sQuery += " UNION "+sNewSubQuery;
        }
        else
        {
          log.warn("subflow with id = "+sSubProc+" does not contain all variables from parent process.");
        }
      }

      //add the sort type
      String sOrderBy="";
      if(iSortOrderType!=0)
      {
        sOrderBy = " ORDER BY "+sSortColumnName+" ";
        if(iSortOrderType==2)
          sOrderBy+="ASC ";
        if(iSortOrderType==1)
          sOrderBy+="DESC ";
        
        sQuery+=sOrderBy;
      }

      if(sQuery.contains("activities.id as activityid"))
      {
        sQuery="select * from ("+sQuery;
      }

      boolean bAddOrder=false;
      //add the advance order types
      for(int i=0; i<alVariableList.size(); i++)
      {
        AdvanceVariableForm var = (AdvanceVariableForm)alVariableList.get(i);
        String sName = var.getName();
        String sSortType = var.getSortType();
        String sActive = var.getActive();
        var.getPosition();
        if(sSortType!=null 
         && sSortType.compareTo("")!=0 
         && sActive.equals("on")) 
        {
          if(!bAddOrder)
          {
            sQuery+=" ORDER BY ";
            bAddOrder=true;
          }
          else
            sQuery+=" , ";
          
          sQuery+=sName+" "+sSortType+" ";
        }
      }

      if(sQuery.contains("activities.id as activityid"))
      {
        sQuery+=") v1 left outer join pm_activity_status pma1 on(v1.procid=pma1.process_id and v1.activityid=pma1.activity_id)" +
                        " where (pma1.status_is_newest is null or pma1.status_is_newest="+
                HibernateUtil.getDialect().toBooleanValueString(true)+
                ") and (pma1.status_type is null or pma1.status_type<>1)";
      }

      log.info("prepare Query:"+ sQuery);
      return sQuery;
      
    } 
    catch(Exception e) 
    {
      log.error("Exception:"+e.getLocalizedMessage());
      return null;
    }

  }
  
}

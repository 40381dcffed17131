/*
 * Builds the rows shown for the elements of an operation panel, each instance holding one stored
 * panel parameter (type, params, name, count flag, position) and rendering HTML links and labels
 * for it. The static GetAllOperationPanelView overloads load the parameter rows of a panel and
 * turn each into an instance through CopyOperationPanelParametersTable2View, keeping the order the
 * query returns. The instance getters then branch on elementType to build the edit and delete
 * links, the entry link or its bare URL, the type label and the element name. The name is looked
 * up on each call from XPDL translations, the document class, the link, the user view or the
 * report, unless setElementViewName has supplied one. For an element type none of the branches
 * match, the link, URL and label methods return an empty string.
 */
package com.talrarex.util.operationPanel;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.Tools;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;
import org.springframework.context.i18n.LocaleContextHolder;

public class OperationPanelView
{
  
      /**
       * Messages of the request that built this instance; the static GetElementViewName uses
       * its own messages for the locale current on the calling thread.
       */
      private I18N oMessage; 
  /**
   * Id of the stored panel parameter, as a string; getElementLink puts it into both the edit and
   * the delete request.
   */
  private String parameterId; 
  private String panelId; 
  private String name; 
  /**
   * CopyOperationPanelParametersTable2View always passes an empty string here.
   */
  private String elementCount; 
    private String elementType; 
  /**
   * Meaning depends on elementType: process definition id for "process", document class id for
   * "docclass", link id for "link", view id for "myview", report id for "report"; the other types
   * do not read it.
   */
  private String params; 
  /**
   * getIsCountedView unboxes this, so it must be non-null by the time that getter is called.
   */
  private Boolean isCounted; 
private Long position;

private String elementLink; 
/**
 * When non-null, getElementViewName returns this instead of running a lookup.
 */
private String viewName; 


   /**
    * Messages are built without a request, for callers that fill the fields through setters.
    */
   public OperationPanelView()
   {
     oMessage = new I18N();
   }
  
   /**
    * Position is not a constructor argument; CopyOperationPanelParametersTable2View sets it
    * afterwards.
    */
   public OperationPanelView(HttpServletRequest request_,String parameterId_ ,String panelId_,String name_, String elementCount_,String elementType_,String params_, String elementLink_, Boolean isCounted_)
   {
     oMessage = new I18N(request_);
    
     parameterId = parameterId_; 
     panelId = panelId_ ; 
     name = name_; 
     elementCount = elementCount_; 
     elementType = elementType_; 
     params = params_;
     elementLink = elementLink_;
     isCounted = isCounted_;
   }   
  
    
  public String getName()
  {
    return (name);
  }
  
    
  public void setName(String name_)
  {
    name = name_;
  }
  
    
  public String getElementCount()
  {
    return (elementCount);
  }
  
    
  public void setElementCount(String elementCount_)
  {
    elementCount = elementCount_;
  }
  
/**
 * Builds "Change | Delete" links for this element, both keyed by parameterId. The change link
 * opens the parameter form in a modal window. The delete link asks for confirmation, then posts
 * DeleteOperationPanelParameter.do through AjaxJspTag and refreshes the element with id
 * operationPanelParams, freezing the screen while the request runs.
 */
public String getElementLink()
{      
     
   String sLink="";
  
   
 // Link opening the form that changes this panel element
      sLink="<a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('"+oMessage.getString("Formularz_zmiany_elementu_panelu_uzytkownika")+"', 'GetOperationPanelParameters.do?parameterId="+getParameterId()+"&source=ChangePanelParameter'); return false;\">"+oMessage.getString("Zmien")+"</a>";
      
      // Link removing this panel element after confirmation
      sLink=sLink+" | "+"<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteOperationPanelParameter.do?parameterId="+getParameterId()+"\",  preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"operationPanelParams\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
    
        
  return (sLink);
  }
  
/**
 * Maps elementType to the page it opens, wrapped in an anchor. Types naming a single item append
 * params, e.g. type "docclass" with params "42" gives <a
 * href=ShowIndexesForArchiveSearch.do?docclassId=42> and the "Wejdz" label. Only "process" uses
 * the "Utworz" label. Any type not listed gives "". A null elementType throws NullPointerException
 * on the first compareTo.
 */
public String getElementViewLink()
{       
  String sLink="";    
  if(elementType.compareTo("task")==0)
    sLink="<a href=ShowWorkListAction.do>"+oMessage.getString("Wejdz")+"</a>";
  else if(elementType.compareTo("createprocess")==0)
       sLink="<a href=ViewProcessesToStart.do>"+oMessage.getString("Wejdz")+"</a>";
  else if(elementType.compareTo("process")==0)
       sLink="<a href=CreateProcess.do?processId="+getParams()+">"+oMessage.getString("Utworz")+"</a>";
  else if(elementType.compareTo("archive")==0)
    sLink="<a href=ShowArchiveViews.do>"+oMessage.getString("Wejdz")+"</a>";
   else if(elementType.compareTo("docclasses")==0)
    sLink="<a href=ShowArchiveViews.do>"+oMessage.getString("Wejdz")+"</a>";
  else if(elementType.compareTo("docclass")==0)
    sLink="<a href=ShowIndexesForArchiveSearch.do?docclassId="+getParams()+">"+oMessage.getString("Wejdz")+"</a>";
  else if(elementType.compareTo("links")==0)
    sLink="<a href=ShowArchiveViews.do?tab=links>"+oMessage.getString("Wejdz")+"</a>";
  else if(elementType.compareTo("link")==0)
    sLink="<a href=ShowIndexesForLinkSearch.do?linkId="+getParams()+">"+oMessage.getString("Wejdz")+"</a>";
  else if(elementType.compareTo("myviews")==0)
    sLink="<a href=NewViews.do>"+oMessage.getString("Wejdz")+"</a>";
  else if(elementType.compareTo("myview")==0) {
    // The Experimental bean is fetched from the Spring context on each call, so the flag is read
    // when the link is rendered.
    Experimental experimental = SpringContext.getBean(Experimental.class);
    // With the feature on, a fresh random searchId goes into every call, so two renders of the
    // same view produce different URLs.
    String url = experimental.hasFeature(ExperimentalFeature.NEW_ADVANCED_SEARCH_RESULTS) ? "NewAdvanceProcessSearchView.do?viewId=" + getParams() + "&searchId=" + UUID.randomUUID() : "SearchViewFromUserView.do?viewId=" + getParams();
    sLink = "<a href=" + url + ">" + oMessage.getString("Wejdz") + "</a>";
  }
 else if(elementType.compareTo("reports")==0)
    sLink="<a href=ShowReports.do>"+oMessage.getString("Wejdz")+"</a>";
 else if(elementType.compareTo("report")==0)
    sLink="<a href=CreateSavedReport.do?reportId="+getParams()+">"+oMessage.getString("Wejdz")+"</a>";
         

  return sLink;
}

/**
 * Returns the same targets as getElementViewLink without the anchor, so a new element type has to
 * be added to both methods to stay consistent.
 */
public String getHiddenElementIdLink()
{
String sLink="";

    if(elementType.compareTo("task")==0)
    sLink="ShowWorkListAction.do";
else
if(elementType.compareTo("createprocess")==0)
       sLink="ViewProcessesToStart.do";
else
if(elementType.compareTo("process")==0)
       sLink="CreateProcess.do?processId=".concat(getParams());
else
if(elementType.compareTo("archive")==0)
    sLink="ShowArchiveViews.do";
else
if(elementType.compareTo("docclasses")==0)
    sLink="ShowArchiveViews.do";

else
if(elementType.compareTo("docclass")==0)
    sLink="ShowIndexesForArchiveSearch.do?docclassId=".concat(getParams());
  else
if(elementType.compareTo("links")==0)
    sLink="ShowArchiveViews.do?tab=links";
  else
if(elementType.compareTo("link")==0)
    sLink="ShowIndexesForLinkSearch.do?linkId=".concat(getParams());
    else
if(elementType.compareTo("myviews")==0)
    sLink="NewViews.do";
        else
if(elementType.compareTo("myview")==0) {
    Experimental experimental = SpringContext.getBean(Experimental.class);
    // The random searchId here is drawn separately from the one in getElementViewLink, so the two
    // URLs for one "myview" element differ.
    sLink = experimental.hasFeature(ExperimentalFeature.NEW_ADVANCED_SEARCH_RESULTS) ? "NewAdvanceProcessSearchView.do?viewId=" + getParams() + "&searchId=" + UUID.randomUUID() : "SearchViewFromUserView.do?viewId=" + getParams();
}
 else
if(elementType.compareTo("reports")==0)
   sLink="ShowReports.do";
 else
if(elementType.compareTo("report")==0)
   sLink="CreateSavedReport.do?reportId=".concat(params);
return sLink;
}
  
  public void setElementLink(String elementLink_)
  {
    elementLink = elementLink_;
  }  
  
public String getElementType()
{
    return elementType;
}
    
    
public void setElementType(String elementType_)
{
    elementType=elementType_;
}


/**
 * Delegates to the static lookup, so a null elementType throws NullPointerException.
 */
public String getElementTypeView()
{
  return(GetElementTypeViewById(elementType));
}


public String getParams()
{
    return params;
}
    
    
public void setParams(String params_)
{
    params=params_;
}

/**
 * Without an explicit viewName, each call repeats the lookup, which for docclass, link, myview and
 * report queries the database or a service.
 */
public String getElementViewName()
{
    if(viewName!=null)
    return viewName;
    else
        return(GetElementViewName(elementType,params));
    
}


public void setElementViewName(String viewName_)
{
  viewName=viewName_;
    
}

public Boolean getIsCounted()
{
    return isCounted;
}

public String getIsCountedView()
{
  // Unboxing a null isCounted throws NullPointerException here.
  if(isCounted)
      return "<div id=\"img\" class=\"dvnt-icon-check-symbol dvnt-green-icon dvnt-icon-h6\"></div>";
    else
      return "<div id=\"img\" class=\"dvnt-icon-x-symbol dvnt-red-icon dvnt-icon-h6\"></div>";
    }    
    
    
public void setIsCounted(Boolean isCounted_)
{
    isCounted=isCounted_;
}
 
 
public String getPanelId()
{
    return panelId;
}
    
    
public void setPanelId(String panelId_)
{
    panelId=panelId_;
}
  

public String getParameterId()
{
    return parameterId;
}
    
    
public void setParameterId(String parameterId_)
{
    parameterId=parameterId_;
}

/**
 * Filled from the stored row; a null value means it was never set on the row or through
 * setPosition.
 */
public Long getPosition() {
  return position;
}

public void setPosition(Long position) {
  this.position = position;
}

   
    /**
    * Returns the views of all elements of the given operation panel as an ArrayList
    * 
    */
   public static ArrayList<OperationPanelView> GetAllOperationPanelView(HttpServletRequest request_,String sPanelId)
   {
       ArrayList<OperationPanelView> alOperationPanelView = new ArrayList<>();
      // A null or empty panel id returns an empty list without querying.
      if(!Tools.isNullOrEmpty(sPanelId))
      {
      // new Long throws NumberFormatException when the panel id is not numeric.
      List<OperationPanelParametersTable> operationPanelParameters = OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(new Long(sPanelId));
      
      for(OperationPanelParametersTable operationPanelParametersTable : operationPanelParameters)
      {
                
                OperationPanelView operationPanelView = OperationPanelView.CopyOperationPanelParametersTable2View(request_,operationPanelParametersTable);
                
                alOperationPanelView.add(operationPanelView);

      } // for loop ends here

          }
       return alOperationPanelView;
   }
   
   /**
    * Same as the overload above, except the query runs in the Hibernate session the caller passes
    * in rather than whatever session OperationPanelMethods opens itself.
    */
   public static ArrayList<OperationPanelView> GetAllOperationPanelView(Session localSession,HttpServletRequest request_,String sPanelId)
   {
       ArrayList<OperationPanelView> alOperationPanelView = new ArrayList<>();
       
      if(!Tools.isNullOrEmpty(sPanelId))
      {
      List<OperationPanelParametersTable> operationPanelParameters = OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(localSession,new Long(sPanelId));
      
      for(OperationPanelParametersTable operationPanelParametersTable : operationPanelParameters)
      {
                
                OperationPanelView operationPanelView = OperationPanelView.CopyOperationPanelParametersTable2View(request_,operationPanelParametersTable);
                
                alOperationPanelView.add(operationPanelView);

      } // for loop ends here

          }
       return alOperationPanelView;
   }

   public static OperationPanelView CopyOperationPanelParametersTable2View(HttpServletRequest request_,OperationPanelParametersTable operationPanelParametersTable) {
        // The row's id, its panel's id and its name, type, params and count flag become the view
        // fields; the row's id and operation panel must be non-null or toString throws
        // NullPointerException.
        OperationPanelView operationPanelView =
                new OperationPanelView(request_,
                                        operationPanelParametersTable.getId().toString(),
                                        operationPanelParametersTable.getOperation_panel().getId().toString(),
                                        operationPanelParametersTable.getName(),
                                        "",
                                        operationPanelParametersTable.getType(),
                                        operationPanelParametersTable.getParams(),
                                        "",
                                        operationPanelParametersTable.getIs_count()
                                        );
          // Position is copied last because the constructor does not take it.
          operationPanelView.setPosition(operationPanelParametersTable.getPosition());
     return operationPanelView;
   }
  
   
  /**
   * Returns the translated type label from MessageHelper. A single-item type shares its
   * collection's label: "process" with "createprocess", "docclass" with "docclasses", "link" with
   * "links", "myview" with "myviews", "report" with "reports". An unknown type returns "" and a
   * null type throws NullPointerException.
   */
  public static String GetElementTypeViewById(String elementTypeId) {
 String sViewElementType ="";
 
   if(elementTypeId ==null)
     throw new NullPointerException("elementTypeId is null:"+elementTypeId);
   
  if(elementTypeId.compareTo("task")==0)
    sViewElementType=MessageHelper.getMessage("Skrzynka_zadan");
  else if(elementTypeId.compareTo("createprocess")==0)
    sViewElementType=MessageHelper.getMessage("Utworz_proces");
        else if(elementTypeId.compareTo("process")==0)
    sViewElementType=MessageHelper.getMessage("Utworz_proces");
  else if(elementTypeId.compareTo("archive")==0)
    sViewElementType=MessageHelper.getMessage("Archiwum_dokumentow");
 else if(elementTypeId.compareTo("docclasses")==0)
    sViewElementType=MessageHelper.getMessage("Klasy_dokumentow");
  else if(elementTypeId.compareTo("docclass")==0)
    sViewElementType=MessageHelper.getMessage("Klasy_dokumentow");
 else if(elementTypeId.compareTo("links")==0)
    sViewElementType=MessageHelper.getMessage("Zestawy_dokumentow");
   else if(elementTypeId.compareTo("link")==0)
    sViewElementType=MessageHelper.getMessage("Zestawy_dokumentow");
  else if(elementTypeId.compareTo("myviews")==0)
    sViewElementType=MessageHelper.getMessage("Moje_widoki");
   else if(elementTypeId.compareTo("myview")==0)
    sViewElementType=MessageHelper.getMessage("Moje_widoki");
  else if(elementTypeId.compareTo("reports")==0)
    sViewElementType=MessageHelper.getMessage("Raporty");
   else if(elementTypeId.compareTo("report")==0)
    sViewElementType=MessageHelper.getMessage("Raporty");

return sViewElementType;
  }
  
  
    /**
     * Collection types get a fixed translated label, while single-item types look up the item
     * named by sParameter. "myviews" deliberately returns "". When a lookup finds nothing, the
     * result stays "".
     */
    public static String GetElementViewName(String elementTypeId,String sParameter) {
   // Process names come from XPDL translations in the current thread locale, while other labels
   // use a local oMessage built for the current locale.
   I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());  
   I18N oMessage = new I18N();
 String sElementViewName ="";
   
   if(elementTypeId ==null)
     throw new NullPointerException("elementTypeId is null:"+elementTypeId);
 
  if(elementTypeId.compareTo("task")==0)
    sElementViewName=oMessage.getString("Skrzynka_zadan");
  else if(elementTypeId.compareTo("createprocess")==0)
    sElementViewName=oMessage.getString("Utworz_proces");
  else if(elementTypeId.compareTo("process")==0){
  // A process definition id that no loaded XPDL package contains leaves packageId null and the
  // name empty.
  String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(sParameter);
  if (packageId!=null){
    // The translation key combines package and process ids, so the same process id in another
    // package would not match.
    String key = XpdlKey.forPackage(packageId).forProcess(sParameter).getKey();
    sElementViewName = xpdl.getString(key);
  }
    }
  else if(elementTypeId.compareTo("archive")==0)
    sElementViewName=oMessage.getString("Archiwum_dokumentow");
  else if(elementTypeId.compareTo("docclasses")==0)
    sElementViewName=oMessage.getString("Klasy_dokumentow");
  else if(elementTypeId.compareTo("docclass")==0)
{
 // A new DBManagement is created for each call, with no reuse across elements.
 DBManagement dbm = new DBManagement();
        DocClassTable oDocClass = dbm.getDocClass(sParameter);
        if (oDocClass != null) {
            sElementViewName = oDocClass.getDocClassName();
        }
  }
   else if(elementTypeId.compareTo("links")==0)
    sElementViewName=oMessage.getString("Zestawy_dokumentow");
 else if(elementTypeId.compareTo("link")==0)
{
     LinkService linkService = SpringContext.getBean(LinkService.class);
      // Long.valueOf throws NumberFormatException when sParameter is null or not numeric.
      Link oLink = linkService.getLink(Long.valueOf(sParameter));
      if (oLink != null) {
           sElementViewName = oLink.getName();
      }    
}
  else if(elementTypeId.compareTo("myviews")==0)
    sElementViewName="";
   else if(elementTypeId.compareTo("myview")==0)
{
  DBManagement dbm = new DBManagement();
  // The view id is passed to getUserSearchView as a string, without conversion.
  UserSearchViewTable oUserSearchViewTable = dbm.getUserSearchView(sParameter);
        if (oUserSearchViewTable != null) {
            sElementViewName = oUserSearchViewTable.getViewName();
        }    
}
  else if(elementTypeId.compareTo("reports")==0)
  sElementViewName=oMessage.getString("Raporty");
          else if(elementTypeId.compareTo("report")==0)
{
    DBManagement dbm = new DBManagement();
        // A report that no longer exists gives an empty name rather than an error.
        ReportsTable oReportTable = dbm.getReport(sParameter);
        if (oReportTable != null) {
            sElementViewName = oReportTable.getReportName();
        }
}
return sElementViewName;
  }    
}

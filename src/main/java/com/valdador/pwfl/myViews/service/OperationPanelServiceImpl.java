/*
 * Spring service that manages per-user operation panels and their parameters, and builds the menu
 * entries a user is allowed to see. Panels are found by id or by the owner's username through
 * Hibernate criteria. Parameters belong to one panel and store a type plus a params string, which
 * addParameter splits out of a "type|params" value. Two private fromEntity overloads turn entities
 * into wrappers before they leave the service. getUserViewData goes through its sections in a
 * fixed order (process creation, archive, document classes, links, saved views, reports), checks
 * rights for each, and appends flat entries whose ids follow insertion order.
 */
package com.valdador.pwfl.myViews.service;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Authorization;
import com.talrarex.util.UserViewData;
import com.talrarex.util.operationPanel.OperationPanelView;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.myViews.service.dao.OperationPanelParametersTableDao;
import com.valdador.pwfl.myViews.service.dao.OperationPanelTableDao;
import com.valdador.pwfl.operationPanel.OperationPanelParameterTableWrapper;
import com.valdador.pwfl.operationPanel.OperationPanelService;
import com.valdador.pwfl.operationPanel.OperationPanelTableWrapper;
import com.valdador.pwfl.operationPanel.UserViewDataDto;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.exception.OperationPanelNotFoundException;
import com.valdador.pwfl.view.exception.OperationPanelParameterNotFoundException;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.jfree.util.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OperationPanelServiceImpl implements OperationPanelService {

    /**
     * Panel DAO, used both for lookups by primary key and for criteria queries on userId.
     */
    @Autowired
    private OperationPanelTableDao dao;

    /**
     * Parameter DAO, also used for the link and view lookups that are delegated to its own query
     * methods.
     */
    @Autowired
    private OperationPanelParametersTableDao parametersDao;

    @Autowired
    private ViewService viewService;

    @Autowired
    private ReportService reportService;

    @Autowired
    private ProcessService processService;

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private LinkService linkService;

    /**
     * Deletes each parameter whose type is "docclass" and whose params equal the class id as
     * decimal text. This matches how addParameter stores "docclass|<id>", so id 42 matches params
     * "42".
     */
    @Override
    public void deleteParamsByDocClass(Long docClassId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(OperationPanelParametersTable.class);
        detachedCriteria.add(Restrictions.eq("type", "docclass"));
        detachedCriteria.add(Restrictions.eq("params", String.valueOf(docClassId)));
        parametersDao.findByCriteria(detachedCriteria).forEach(parametersDao::delete);
    }


    @Override
    public OperationPanelTableWrapper getOperationPanelForUser(String username) {
        // findOne assumes at most one panel per username. If the user has no panel, null is
        // returned instead of an exception.
        DetachedCriteria dc = DetachedCriteria.forClass(OperationPanelTable.class)
                .add(Restrictions.eq("userId", username));
        OperationPanelTable panel = dao.findOne(dc);
        return (panel == null) ? null : fromEntity(panel);
    }

    @Override
    public OperationPanelTableWrapper getOperationPanel(Long id) {
        // An unknown id returns null here, whereas getOperationPanelParameter throws for an
        // unknown id.
        OperationPanelTable panel = dao.get(id);
        return (panel == null) ? null : fromEntity(panel);
    }

    @Override
    public void updateOperationPanel(Long id, OperationPanelTableWrapper panelTableWrapper) {
        OperationPanelTable operationPanel = dao.get(id);
        // If no panel has the given id, a new panel is created for the current user, and that
        // panel receives the name and description instead. The id argument is then not used
        // further.
        if (operationPanel == null) {
            long idOfNewlyCreatedPanel = createOperationPanel(UserContext.current().getUser().getUserName());
            operationPanel = dao.get(idOfNewlyCreatedPanel);
        }

        // Name and description are trimmed before storing, so a null value in the wrapper makes
        // trim throw a NullPointerException.
        operationPanel.setName(panelTableWrapper.getName().trim());
        operationPanel.setDescription(panelTableWrapper.getDescription().trim());
        dao.update(operationPanel);
    }

    @Override
    public long createOperationPanel(String username) {
        // The new panel starts with an empty name and description, which updateOperationPanel can
        // fill in later.
        OperationPanelTable operationPanel = new OperationPanelTable("", "", username);

        // save returns the generated identifier as a Serializable, which is cast to Long and
        // unboxed to the long return value.
        return (Long) dao.save(operationPanel);
    }

    /**
     * Builds a right path with the given custom segment under the system node and asks
     * Authorization for the user's level. Both 0 and 1 count as granted and any other value as
     * denied. SQL errors propagate to the caller.
     */
    private boolean hasRight(String right, String username) throws SQLException {
        String rightLevel = RightTreeBuilder.builder().system().custom(right).build();
        int checkRight = Authorization.checkRight(rightLevel, username, false, false);

        return checkRight == 0 || checkRight == 1;
    }

    /**
     * Builds the menu for the current user. Each entry gets the current list size as its id, so
     * ids run 0, 1, 2 in insertion order. Levels are 0 for section headers, 1 for first-level
     * entries and 2 for items under them. The DTO list keeps the same order.
     */
    @Override
    public List<UserViewDataDto> getUserViewData() {
        String userName = UserContext.current().getUser().getUserName();

        ArrayList<UserViewData> UserViewItems = new ArrayList<UserViewData>();
        // Database helper used further down for the saved-view and report queries.
        DBManagement dbm = new DBManagement();
        
        // Holds the result of the links right check and, later, of the reports right check.
        int authorization =-1;
        
        // Level of the entry about to be added; it is overwritten before every call.
        int lViewType = 0;

        try {
            // The process-creation header needs the general create right. Each process type then
            // needs its own right under workflow, processes, create plus its definition id.
            if (hasRight("Workflow.Processes.create", userName)) {
                /*Nowy proces*/
                lViewType = 0;
                String sViewId = "createprocess";
                String sViewType = "main";
                String sViewName = MessageHelper.getMessage("Nowy_proces");
                String sImageName = "";
                String sViewTypeName = "Nowy_proces";
                createUserViewDataAndAddToArray(UserViewItems.size(), lViewType, sViewId, sViewType, sViewName, sImageName, sViewTypeName, UserViewItems);

                List<ProcessType> allProcessTypes = processService.getAllProcessTypes(false);
                for (ProcessType processType : allProcessTypes) {
                    String rightLevel = RightTreeBuilder.builder().system().workflow().processes().create().custom(processType.getProcessDefId()).build();
                    // Only level 0 grants a process-type entry here, whereas hasRight also accepts
                    // level 1.
                    if (Authorization.checkRight(rightLevel, userName, false, false) == 0) {
                        lViewType = 1;
                        // The entry id joins a prefix and the process definition id with "|".
                        sViewId = "process|" + processType.getProcessDefId();
                        sViewType = "createprocess";
                        sViewName = processType.getName();
                        sImageName = "pages/images/arrow.png";
                        sViewTypeName = "Nowy_proces";
                        createUserViewDataAndAddToArray(UserViewItems.size(), lViewType, sViewId, sViewType, sViewName, sImageName, sViewTypeName, UserViewItems);

                    }
                }
            }

            if (hasRight("Archive", userName)) {
                /*Archiwum dokumentów*/
                lViewType = 0;
                String sViewId = "archive";
                String sViewType = "main";
                String sViewName = MessageHelper.getMessage("Archiwum_dokumentow");
                String sImageName = "";
                String sViewTypeName = "Archiwum_dokumentow";
                createUserViewDataAndAddToArray(UserViewItems.size(), lViewType, sViewId, sViewType, sViewName, sImageName, sViewTypeName, UserViewItems);
            }

            // This check does not depend on the archive check above, so the document-classes entry
            // can appear without the archive header.
            if (hasRight("Archive.DocClasses", userName)) {
                /*Klasy dokumentów*/
                lViewType = 1;
                String sViewId = "docclasses";
                String sViewType = "main";
                String sViewName = MessageHelper.getMessage("Klasy_dokumentow");
                String sImageName = "pages/images/arrow.png";
                String sViewTypeName = "Klasy_dokumentow";
                createUserViewDataAndAddToArray(UserViewItems.size(), lViewType, sViewId, sViewType, sViewName, sImageName, sViewTypeName, UserViewItems);

            }
        } catch (SQLException e) {
            // An SQL error in any of the three right checks above aborts the whole menu build as
            // an unchecked exception.
            throw new RuntimeException(e);
        }

        // Items are added for every class the document class service returns for the user, with no
        // right check here. They come after the document-classes entry whether or not that entry
        // was added.
        List<DocumentClass> documentClassesForUser = documentClassService.getDocumentClassesForUser(userName);
        for (DocumentClass dc : documentClassesForUser) {
            /*Pozycja klasy dokumentów*/
            lViewType = 2;
            String sViewId = "docclass|" + dc.getId();
            String sViewType = "docclass";
            String sViewName = dc.getName();
            String sImageName = "pages/images/arrow.png";
            String sViewTypeName = "Klasy_dokumentow";
            createUserViewDataAndAddToArray(UserViewItems.size(), lViewType, sViewId, sViewType, sViewName, sImageName, sViewTypeName, UserViewItems);

        }

        try {
            authorization = Authorization.checkRight(RightTreeBuilder.builder().system().archive().links().build(), userName, false, false);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Level 0 or 1 on the links right adds the links header. The link items below are checked
        // separately, one by one.
        if (authorization == 1 || authorization == 0) {
            /*Zestawy dokumentów*/

            lViewType = 1;
            String sViewId = "links";
            String sViewType = "main";
            String sViewName = MessageHelper.getMessage("Zestawy_dokumentow");
            String sImageName = "pages/images/arrow.png";
            String sViewTypeName = "Zestawy_dokumentow";
            createUserViewDataAndAddToArray(UserViewItems.size(), lViewType, sViewId, sViewType, sViewName, sImageName, sViewTypeName, UserViewItems);
        }

        // Keeps only links on which the user holds level 0 or 1. It then overwrites the name and
        // description of each kept Link object with their translations, so the items show
        // translated text.
        List<Link> links = linkService.getAll()
                .stream()
                .filter(link1 -> {
                    try {
                        int auth = Authorization.checkRight(
                                RightTreeBuilder.builder()
                                .system()
                                .archive()
                                .links()
                                .custom(link1.getId())
                                .build(),
                                userName, false, false);
                        if (auth == 0 || auth == 1) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                })
                .map(link1 -> {
                    link1.setName(linkService.getLinkTranslation(link1.getId(), TranslatedFieldType.NAME));
                    link1.setDescription(linkService.getLinkTranslation(link1.getId(), TranslatedFieldType.DESCRIPTION));
                    return link1;
                })
                .collect(Collectors.toList());
        for (Link link : links) {
            /*Pozycja zestawu dokumentów*/
            lViewType = 2;
            String sViewId = "link|" + link.getId();
            String sViewType = "links";
            String sViewName = link.getName();
            String sImageName = "pages/images/arrow.png";
            String sViewTypeName = "Zestawy_dokumentow";
            createUserViewDataAndAddToArray(UserViewItems.size(), lViewType, sViewId, sViewType, sViewName, sImageName, sViewTypeName, UserViewItems);

        }
        
        /*Moje widoki*/
        ArrayList UserViews = dbm.GetAllUserSearchViewsForUser(userName);
        // Private saved views and saved views of type "public" are merged into one list. The
        // header and its items appear only when the merged list is non-empty.
        ArrayList UserViews2=dbm.GetAllUserSearchViewsForUserWithType(userName,"public");
        UserViews.addAll(UserViews2);
        if (UserViews.size() > 0) {
        	/*Moje widoki*/
            lViewType = 0;
            String sViewId = "myviews";
            String sViewType = "main";
            String sViewName = MessageHelper.getMessage("Moje_widoki");
            String sImageName = "";
            String sViewTypeName = "Moje_widoki";
            createUserViewDataAndAddToArray(UserViewItems.size(), lViewType, sViewId, sViewType, sViewName, sImageName, sViewTypeName, UserViewItems);

            // The HashSet drops views that UserSearchViewTable's equals and hashCode treat as
            // equal, such as a view returned by both queries. HashSet iteration order does not
            // follow query order, so the order of items under this header can vary.
            Set<UserSearchViewTable> uniqueUserViews=new HashSet<>();
            for (Object view : UserViews) {
            	UserSearchViewTable userView = (UserSearchViewTable) view;
            	uniqueUserViews.add(userView);
            }

            for (UserSearchViewTable userView : uniqueUserViews) {
            	/*Pozycja widoku wyszukiwania*/
                lViewType = 2;
                sViewId = "myview|" + userView.getId();
                sViewType = "myviews";
                // The label is the translated view name fetched by view id, not a field of the
                // loaded row.
                sViewName = viewService.getViewTranslation(userView.getId(), TranslatedFieldType.NAME);
                sImageName = "pages/images/arrow.png";
                sViewTypeName = "Moje_widoki";
                createUserViewDataAndAddToArray(UserViewItems.size(), lViewType, sViewId, sViewType, sViewName, sImageName, sViewTypeName, UserViewItems);

            }
        }

        /*Raporty*/
        try {
        	// Resetting to -1 first means a failed lookup leaves a value that is neither 0 nor the
        	// links result.
        	authorization= -1;
        	authorization = Authorization.checkRight(RightTreeBuilder.builder().system().archive().reports().build(), userName, false, false);
        } catch (SQLException e) {
            // A failed reports right check is only logged. authorization then stays -1, and the
            // section depends only on the report lists.
            Log.error(e.getLocalizedMessage(), e);
        }
        ArrayList userReports = dbm.GetAllReportsForUserWithType(userName, "private");
        ArrayList publicUserReports = dbm.GetAllReportsForUserWithType(userName, "public");

        // Only level 0 on the reports right counts here. Even with that right, the header and
        // items are added only when the merged list holds at least one report, because of the
        // inner size check.
        if (authorization == 0 || userReports.size() > 0 || publicUserReports.size() > 0)
        {
            // Public reports are appended after private ones. Unlike saved views, duplicates are
            // not removed, so a report returned by both queries gives two items.
            userReports.addAll(publicUserReports);
            if (userReports.size() > 0) {
            	/*Raporty*/
                lViewType = 0;
                String sViewId = "reports" ;
                String sViewType = "main";
                String sViewName = MessageHelper.getMessage("Raporty");
                String sImageName = "";
                String sViewTypeName = "Raporty";
                createUserViewDataAndAddToArray(UserViewItems.size(), lViewType, sViewId, sViewType, sViewName, sImageName, sViewTypeName, UserViewItems);

                for (Object userReport : userReports) {
                    ReportsTable reportTable = (ReportsTable) userReport;

                    /*Pozycja raportu*/
                    lViewType = 2;
                    sViewId = "report|" + reportTable.getId();
                    sViewType = "reports";
                    // The label is the translated report name, looked up by report id.
                    sViewName = reportService.getReportTranslation(reportTable.getId(), TranslatedFieldType.NAME);
                    sImageName = "pages/images/arrow.png";
                    sViewTypeName = "Raporty";
                    createUserViewDataAndAddToArray(UserViewItems.size(), lViewType, sViewId, sViewType, sViewName, sImageName, sViewTypeName, UserViewItems);

                }
            }
        }

        // translatedViewType is derived from the entry id through OperationPanelView. The other
        // fields are copied one to one from UserViewData.
        return UserViewItems.stream()
                .map(item -> UserViewDataDto
                        .builder()
                        .viewId(item.getSViewId())
                        .viewType(item.getSViewType())
                        .translatedViewType(OperationPanelView.GetElementTypeViewById(item.getSViewId()))
                        .viewName(item.getSViewName())
                        .viewLevel(item.getLViewLevel())
                        .id(item.getId())
                        .imageName(item.getSImageName())
                        .viewTypeName(item.getSViewTypeName())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * The UserViewData constructor takes viewId before viewLevel. The viewTypeName key is
     * translated through MessageHelper before storing, so the DTO carries translated text rather
     * than the key.
     */
    private static void createUserViewDataAndAddToArray(int id, int viewLevel, String viewId, String viewType, String viewName, String imageName, String viewTypeName, ArrayList<UserViewData> UserViewItems) {
        UserViewData userViewData = new UserViewData(id, viewId, viewType, viewName, viewLevel, imageName);
        userViewData.setSViewTypeName(MessageHelper.getMessage(viewTypeName));
        UserViewItems.add(userViewData);
    }

    /**
     * Converts a panel to its wrapper. It carries only the ids of the panel's parameters, in the
     * entity list's order, not the parameter objects.
     */
    private OperationPanelTableWrapper fromEntity(OperationPanelTable operationPanelTable) {
        List<OperationPanelParametersTable> operationPanelParameters = operationPanelTable.getOperation_panel_parameters();
        List<Long> parametersId = operationPanelParameters
                .stream()
                .map(OperationPanelParametersTable::getId)
                .collect(Collectors.toList());

        OperationPanelTableWrapper panelTableWrapper = OperationPanelTableWrapper.builder()
                .id(operationPanelTable.getId())
                .name(operationPanelTable.getName())
                .description(operationPanelTable.getDescription())
                .userId(operationPanelTable.getUserId())
                .operationPanelParametersId(parametersId).build();
        return panelTableWrapper;
    }

    @Override
    public List<OperationPanelParameterTableWrapper> getOperationPanelParameters(Long id) {
        // Filters on the association path operation_panel.id, so only parameters of that panel are
        // returned. An unknown id gives an empty list.
        DetachedCriteria dc = DetachedCriteria.forClass(OperationPanelParametersTable.class)
                .add(Restrictions.eq("operation_panel.id", id));
        return parametersDao.findByCriteria(dc)
                .stream()
                .map(this::fromEntity)
                .collect(Collectors.toList());
    }

    @Override
    public OperationPanelParameterTableWrapper getOperationPanelParameter(Long id) {
        OperationPanelParametersTable parameter = parametersDao.get(id);

        // An unknown id throws instead of returning null, unlike the panel getters.
        if (parameter == null) {
            throw new OperationPanelParameterNotFoundException(
                    MessageHelper.getMessage("Parametr_nie_istnieje"));
        } else {
            return fromEntity(parameter);
        }
    }

    @Override
    public void deleteParam(Long id) {
        String currentUserUsername = UserContext.current().getUser().getUserName();

        // Resolves the current user's own panel by username. That panel must exist even when the
        // parameter belongs to another panel.
        OperationPanelTable operationPanel = dao.findOne(DetachedCriteria.forClass(OperationPanelTable.class)
                .add(Restrictions.eq("userId", currentUserUsername)));

        OperationPanelParametersTable parameter = parametersDao.get(id);

        // Checks run in order: missing panel, then missing parameter, then ownership. A parameter
        // of another panel may be deleted only when the username is exactly "admin".
        if (operationPanel == null) {
            throw new OperationPanelNotFoundException(
                    MessageHelper.getMessage("Panel_nie_istnieje"));
        } else if (parameter == null) {
            throw new OperationPanelParameterNotFoundException(
                    MessageHelper.getMessage("Parametr_nie_istnieje"));
        } else if (!parameter.getOperation_panel().getId().equals(operationPanel.getId())
                && !currentUserUsername.equals("admin")) {

            throw new IllegalArgumentException(MessageHelper.getMessage("Parametr_nie_nalezy_do_panelu_uzytkownika"));
        } else {
            // Removes the parameter from the loaded panel's list by equals before deleting the
            // row. When the parameter belongs to another panel, the filter removes nothing.
            operationPanel.setOperation_panel_parameters(operationPanel.getOperation_panel_parameters()
                    .stream()
                    .filter(panelParameter -> !(parameter.equals(panelParameter)))
                    .collect(Collectors.toList()));
            parametersDao.delete(parameter);
        }
    }

    @Override
    public long addParameter(OperationPanelParameterTableWrapper operationPanelParameter) {
        // The target panel must exist before anything is built or saved.
        OperationPanelTable panel = dao.get(operationPanelParameter.getOperationPanelId());
        if (panel == null) {
            throw new OperationPanelNotFoundException(
                    MessageHelper.getMessage("Panel_nie_istnieje"));
        }

        // Splits the combined value on "|": "docclass|42" gives type "docclass" and params "42",
        // while "archive" gives type "archive" and params "". Any parts after the second are
        // dropped.
        String[] split = operationPanelParameter.getParams().split("\\|");
        // A missing position defaults to 0, and this also changes the caller's wrapper object.
        if (operationPanelParameter.getPosition() == null) {
            operationPanelParameter.setPosition(0L);
        }

        OperationPanelParametersTable parameter = OperationPanelParametersTable.builder()
                .name(operationPanelParameter.getName().trim())
                .type(split[0])
                .params(split.length > 1 ? split[1] : "")
                .is_count(operationPanelParameter.getIsCount())
                .position(operationPanelParameter.getPosition())
                .operation_panel(panel)
                .build();
        // Returns the generated identifier from save, cast to Long.
        return (Long) parametersDao.save(parameter);
    }

    @Override
    public void changePanelParameter(Long id, OperationPanelParameterTableWrapper operationPanelParameter) {
        // Both the parameter and the panel named in the wrapper must exist. The parameter is
        // reassigned to that panel, so this method can move it between panels.
        OperationPanelParametersTable parameter = parametersDao.get(id);

        if (parameter == null) {
            throw new OperationPanelParameterNotFoundException(MessageHelper.getMessage("Parametr_nie_istnieje"));
        }

        OperationPanelTable operationPanel = dao.get(operationPanelParameter.getOperationPanelId());
        if (operationPanel == null) {
            throw new OperationPanelNotFoundException(MessageHelper.getMessage("Panel_nie_istnieje"));
        }

        parameter.setName(operationPanelParameter.getName().trim());
        // Type and params are stored as given, without the "|" split done in addParameter.
        // Position gets no default, so a null position is written as it is.
        parameter.setType(operationPanelParameter.getType());
        parameter.setParams(operationPanelParameter.getParams());
        parameter.setIs_count(operationPanelParameter.getIsCount());
        parameter.setPosition(operationPanelParameter.getPosition());
        parameter.setOperation_panel(operationPanel);

        parametersDao.update(parameter);
    }

    @Override
    public List<OperationPanelParameterTableWrapper> getOperationPanelParametersWithLinkId(Long linkId) {
        // Selection by link id happens in the DAO query. The results are converted like any other
        // parameter.
        return parametersDao.getOperationPanelParametersWithLinkId(linkId)
                .stream()
                .map(this::fromEntity)
                .collect(Collectors.toList());
    }

    @Override
    public List<OperationPanelParameterTableWrapper> getOperationPanelParametersWithViewId(Long viewId) {
        // Selection by view id happens in the DAO query, with the same conversion.
        return parametersDao.getOperationPanelParametersWithViewId(viewId)
                .stream()
                .map(this::fromEntity)
                .collect(Collectors.toList());
    }

    /**
     * Builds a wrapper with raw and translated forms. The name is used as an I18NCustom key, the
     * type is translated through OperationPanelView, and params are resolved to an element name
     * from the type and params pair and then translated. A new I18NCustom is created on each call,
     * and the parameter must have a panel because its id is read.
     */
    private OperationPanelParameterTableWrapper fromEntity(OperationPanelParametersTable parameter) {
        I18NCustom i18NCustom = new I18NCustom();

        return OperationPanelParameterTableWrapper.builder()
                .id(parameter.getId())
                .name(parameter.getName())
                .translatedName(i18NCustom.getString(parameter.getName()))
                .type(parameter.getType())
                .translatedType(OperationPanelView.GetElementTypeViewById(parameter.getType()))
                .params(parameter.getParams())
                .translatedParams(i18NCustom.getString(OperationPanelView.GetElementViewName(parameter.getType(), parameter.getParams())))
                .isCount(parameter.getIs_count())
                .position(parameter.getPosition())
                .operationPanelId(parameter.getOperation_panel().getId())
                .build();
    }
}

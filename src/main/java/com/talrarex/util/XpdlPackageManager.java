package com.talrarex.util;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.xpdl.exception.XpdlPackageValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.PackageInvalid;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.Participants;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The XPDL packages loaded into the workflow engine: their versions, the package of a process
 * definition or of a process instance, and loading a new version. A process definition id
 * belongs to one package only, which loading checks.
 */
public class XpdlPackageManager {

    private static final Logger log = Logger.getLogger(XpdlPackageManager.class);

    /**
     * Eager singleton with no state of its own; every call asks the engine.
     */
    private static final XpdlPackageManager INSTANCE = new XpdlPackageManager();

    public static XpdlPackageManager getInstance() {
        return INSTANCE;
    }

    public XMLInterface getXmlInterface() {
        // Looked up from the engine on each call.
        return packageAdministration().getXMLInterface();
    }

    /** The package of that id and version, or null when it was never loaded. */
    public Package getPackage(String pkgId, String version) {
        return getXmlInterface().getPackageByIdAndVersion(pkgId, version);
    }

    /** The open versions of the package, oldest first. */
    public List<Package> getAllPackageVersions(String pkgId) {
        XMLInterface xmlInterface = getXmlInterface();
        List<Package> packages = new ArrayList<Package>();
        // Each version the engine lists is fetched as a package, in the engine's order.
        for (String version : xmlInterface.getAllPackageVersions(pkgId)) {
            packages.add(xmlInterface.getPackageByIdAndVersion(pkgId, version));
        }
        return packages;
    }

    /** The newest open version of every package. */
    public List<Package> getPackages() {
        // A later package with the same id replaces the earlier one but keeps its place. The
        // result is the newest only if versions come oldest first.
        Map<String, Package> newest = new LinkedHashMap<String, Package>();
        for (Package pkg : getXmlInterface().getAllPackages()) {
            newest.put(pkg.getId(), pkg);
        }
        return new ArrayList<Package>(newest.values());
    }

    public List<WorkflowProcess> getAllWorkflowProcessesForPackage(Package pkg) {
        return pkg.getWorkflowProcesses().toElements();
    }

    /** The newest open version that defines the process, or null when none does. */
    public Package getPackageByProcessDefinitionId(String procDefId) {
        // There is no break: the last match wins, so this leans on the same oldest-first order.
        Package found = null;
        for (Package pkg : getXmlInterface().getAllPackages()) {
            if (pkg.getWorkflowProcess(procDefId) != null) {
                found = pkg;
            }
        }
        return found;
    }

    public String getPackageIdByProcessDefinitionId(String procDefId) {
        Package pkg = getPackageByProcessDefinitionId(procDefId);
        return pkg == null ? null : pkg.getId();
    }

    /** The package version the process instance runs on, or null when there is no such process. */
    public Package getPackageByProcessId(SharkTransaction transaction, String procId) {
        String sql = "select pd.packageid, pd.processdefinitionversion from processes p join processdefinitions pd"
                + " on pd." + NativeDatabase.getSharkObjectIdColumnName() + " = p.processdefinition where p.id = ?";
        // This uses the transaction's own connection, so it sees that transaction's uncommitted
        // processes. Only the statement is closed here, not the connection.
        try (PreparedStatement statement = SharkTransactionInternalUtils.getAsExtendedSharkTransaction(transaction)
                .getConnection().prepareStatement(sql)) {
            statement.setString(1, procId);
            try (ResultSet rs = statement.executeQuery()) {
                // No row gives null; a package version the engine has not loaded also gives null
                // through getPackage.
                return rs.next() ? getPackage(rs.getString(1), rs.getString(2)) : null;
            }
        } catch (SQLException e) {
            // SQL failures become unchecked.
            throw new IllegalStateException("Cannot read the package of process " + procId, e);
        }
    }

    public Package getPackageByProcessId(String procId) {
        return TransactionWrapper.get().doInSharkTransaction(transaction -> getPackageByProcessId(transaction, procId));
    }

    /** The package version the process runs on; null for a null process. */
    public Package getPackageByWfProcess(SharkTransaction transaction, WfProcess process) {
        // key() is the process instance id.
        return process == null ? null : getPackageByProcessId(transaction, process.key());
    }

    public Package getPackageByWfProcess(WfProcess process) {
        return process == null ? null : getPackageByProcessId(process.key());
    }

    /**
     * Loads the package file at the URL (or file path) as the next version of its package, as the
     * user named by the engine property SchedulerToolAgent.sharkUsername, and stores the names of
     * the package and its processes, activities and participants as their XPDL translations.
     *
     * @throws PackageInvalid when the file is no XPDL package
     * @throws XpdlPackageValidationException when one of its processes is defined by another package
     */
    public Package loadPackage(String url) throws BaseException, ConnectFailed, NotConnected, PackageInvalid,
            XpdlPackageValidationException {
        // The file is read and checked before loading, so a package whose process belongs to
        // another package never reaches the engine.
        Package candidate = readPackage(url);
        for (WorkflowProcess process : candidate.getWorkflowProcesses().toElements()) {
            String owner = getPackageIdByProcessDefinitionId(process.getId());
            // The same package id is allowed; that is a new version of it.
            if (owner != null && !owner.equals(candidate.getId())) {
                throw new XpdlPackageValidationException("Process " + process.getId() + " of package "
                        + candidate.getId() + " is already defined by package " + owner);
            }
        }
        PackageAdministration administration = packageAdministration();
        // Quotes are stripped from the property value. The property must be set, or this fails
        // before connecting.
        administration.connect(Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername")
                .replaceAll("[\"]", ""));
        // The engine opens the URL itself, so the file is read a second time; the parsed candidate
        // is used only for the check.
        Package loaded = administration.openPkg(url);
        log.info("Loaded package " + loaded.getId() + " version " + loaded.getInternalVersion() + " from " + url);
        try {
            // The translations are written after the load. If they fail, the package stays loaded
            // and a BaseException is thrown.
            I18Nxpdl.addMissing(names(loaded));
        } catch (IOException e) {
            throw new BaseException(e);
        }
        return loaded;
    }

    /** The names and process descriptions of the package's elements, under the keys XpdlKey builds. */
    private static Map<String, String> names(Package pkg) {
        // Insertion order: the package, its participants, then each process with its participants
        // and activities.
        Map<String, String> names = new LinkedHashMap<String, String>();
        XpdlKey pkgKey = XpdlKey.forPackage(pkg.getId());
        names.put(pkgKey.getKey(), pkg.getName());
        putParticipants(names, pkgKey, pkg.getParticipants());
        for (WorkflowProcess process : pkg.getWorkflowProcesses().toElements()) {
            XpdlKey processKey = pkgKey.forProcess(process.getId());
            names.put(processKey.getKey(), process.getName());
            // The process description goes under the description key, beside its name.
            names.put(processKey.getKeyDesc(), process.getDescription());
            putParticipants(names, processKey, process.getParticipants());
            for (Activity activity : new ProcessData().getAllActivities(process).toElements()) {
                names.put(processKey.forActivity(activity.getId()).getKey(), activity.getName());
            }
        }
        return names;
    }

    private static void putParticipants(Map<String, String> names, XpdlKey ownerKey, Participants participants) {
        for (Participant participant : participants.toElements()) {
            names.put(ownerKey.forParticipant(participant.getId()).getKey(), participant.getName());
        }
    }

    private static Package readPackage(String url) throws BaseException, PackageInvalid {
        try (InputStream in = open(url)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Secure processing caps parser resource use such as entity expansion.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            return new Package(root, "");
        } catch (SAXException | IllegalArgumentException e) {
            throw new PackageInvalid(e);
        } catch (IOException e) {
            throw new BaseException(e);
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is a fault of the runtime, not of the file, so it
            // is unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static InputStream open(String url) throws IOException {
        try {
            // Text without a URL scheme, such as "packages/order.xpdl", fails here and is opened
            // as a file path.
            return new URL(url).openStream();
        } catch (MalformedURLException notAnUrl) {
            return Files.newInputStream(Paths.get(url));
        }
    }

    private static PackageAdministration packageAdministration() {
        return Shark.getInstance().getAdminInterface().getPackageAdministration();
    }
}

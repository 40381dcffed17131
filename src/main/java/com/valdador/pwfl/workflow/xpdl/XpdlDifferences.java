package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.i18n.I18N;
import com.talrarex.util.XpdlPackageManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class XpdlDifferences {
	private I18N oMessage;
	private static Logger log = Logger.getLogger(XpdlDifferences.class);
	private static final String HTML_TERMINATOR = "<br>...";
	
	public XpdlDifferences(I18N oMessage) {
		this.oMessage = oMessage;
	}
	
	/**
	 * An empty or null language falls back to the default I18N locale.
	 */
	public XpdlDifferences (String language) {
		if (!StringUtils.isEmpty(language)) {
	        Locale locale = new Locale(language);
	        oMessage = new I18N(locale);
		}
		else {
	        oMessage = new I18N();
		}
	}

	/**
	 * Method for comparing two version of the same package.
	 * 
	 * @param sPackageId
	 *            - package id which is to be compared
	 * @param sBasePackageVersion
	 *            - basic version of the package
	 * @param sNewPackageVersion
	 *            - new version of the package
	 * @return String - information about differences between given versions of
	 *         package
	 */
	public String getAllXpdlDifferences(String sPackageId,
			String sBasePackageVersion, String sNewPackageVersion) {

		String changes = new String();
		org.enhydra.shark.xpdl.elements.Package newPack;
		org.enhydra.shark.xpdl.elements.Package basePack = XpdlPackageManager.getInstance().getPackage(sPackageId,
				sBasePackageVersion);
		newPack = XpdlPackageManager.getInstance().getPackage(sPackageId,
				sNewPackageVersion);

		changes = getAllXpdlDifferences(basePack, newPack);

		return changes;
	}

	/**
	 * Method for comparing two version of the same package.
	 * 
	 * @param basePack
	 *            - basic version of the package
	 * @param newPack
	 *            - new version of the package
	 * @return String - information about differences between given versions of
	 *         package
	 */
	public String getAllXpdlDifferences(org.enhydra.shark.xpdl.elements.Package basePack,
			org.enhydra.shark.xpdl.elements.Package newPack) {

		String changes = new String();

		// When either package is missing, a warning is logged and the result is an empty string,
		// not null.
		if (basePack != null && newPack != null) {

			String msg1 = oMessage.getString("Pakiet");
			String msg2 = oMessage.getString("Wersje");
			DifferencesNode<String> root = new DifferencesNode<String>(null, msg1
					+ ": '" + basePack.getId() + "'. " + msg2 + ": "
					+ basePack.getInternalVersion() + " & "
					+ newPack.getInternalVersion());

			Pack allDifferences = new Pack(basePack, newPack, root, oMessage);

			DifferencesTree<String> drzewo = new DifferencesTree<String>(allDifferences.getRoot());
			changes = drzewo.getTree();

		} else {
			log.warn("Brak jednego z pakiet\u00f3w lub obu!!");
		}

		return changes;

	}

	/**
	 * Method for comparing two versions of the package and saving differences to file.
	 * 
	 * @param sPackageId
	 *            - package id which is to be compared
	 * @param sBasePackageVersion
	 *            - basic version of the package
	 * @param sNewPackageVersion
	 *            - new version of the package
	 * @param sPath
	 *            - path of file where differences will be saved
	 */
	public void allXpdlDifferencesToFile(String sPackageId,
			String sBasePackageVersion, String sNewPackageVersion, String sPath) {

		String changes = getAllXpdlDifferences(sPackageId, sBasePackageVersion,
				sNewPackageVersion);

		PrintWriter file;
		try {
			// PrintWriter(String) truncates an existing file. Any failure is logged and swallowed,
			// so the caller gets no signal. The writer is not closed when println throws.
			file = new PrintWriter(sPath);
			file.println("---### ZMIANY POMI\u0118DZY MAPAMI DLA PAKIETU '"
					+ sPackageId + "' W WERSJACH " + sBasePackageVersion
					+ " i " + sNewPackageVersion + " ###---");
			log.info(changes);
			file.println(changes);
			file.print("---### ZAKO\u0143CZONO POR\u00d3WNYWANIE ###---");
			file.close();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

    /**
     * Method for comparing two version of the same package with character limit.
     * HTML terminator | "..." | is used instead of whole text exceeding limit
     * 
     * @param sPackageId
     *            - package id which is to be compared
     * @param sBasePackageVersion
     *            - older version of the package
     * @param sNewPackageVersion
     *            - newer version of the package
     * @param characterLimit
     *            - char limit of returned string
     * @return String - information about differences between given versions of
     *         package in HTML format
     */
    public String getAllXpdlDifferencesHtml(String sPackageId, String sBasePackageVersion, String sNewPackageVersion, int characterLimit) {
        // The text is cut so that the terminator fits inside the limit. For example, a limit of
        // 100 keeps 93 characters plus the 7-character "<br>...". A limit below 7 makes substring
        // throw.
        String changes = getAllXpdlDifferencesHtml(sPackageId, sBasePackageVersion, sNewPackageVersion);
        if (changes.length() <= characterLimit)
            return changes;
        return changes.substring(0, characterLimit - HTML_TERMINATOR.length()) + HTML_TERMINATOR;
    }

    /**
	 * Method for comparing two version of the same package.
	 * 
	 * @param sPackageId
	 *            - package id which is to be compared
	 * @param sBasePackageVersion
	 *            - basic version of the package
	 * @param sNewPackageVersion
	 *            - new version of the package
	 * @return String - information about differences between given versions of
	 *         package in HTML format
	 */
	public String getAllXpdlDifferencesHtml(String sPackageId,
			String sBasePackageVersion, String sNewPackageVersion) {

		String changes = new String();
		org.enhydra.shark.xpdl.elements.Package newPack;
		org.enhydra.shark.xpdl.elements.Package basePack = XpdlPackageManager.getInstance().getPackage(sPackageId,
				sBasePackageVersion);
		newPack = XpdlPackageManager.getInstance().getPackage(sPackageId,
				sNewPackageVersion);

		if (basePack != null && newPack != null) {

			String msg1 = oMessage.getString("Pakiet");
			String msg2 = oMessage.getString("Wersje");
			DifferencesNode<String> root = new DifferencesNode<String>(null, msg1
					+ ": '" + basePack.getId() + "'. " + msg2 + ": "
					+ sBasePackageVersion + " & " + sNewPackageVersion);

			Pack allDifferences = new Pack(basePack, newPack, root, oMessage);

			DifferencesTree<String> drzewo = new DifferencesTree<String>(allDifferences.getRoot());

			// When the tree has no child nodes, meaning no differences, the result stays an empty
			// string instead of a header-only tree.
			if (!drzewo.getRoot().getChildren().isEmpty()) {
				changes = drzewo.getTreeHtml();
			}

		} else {
			log.warn("Brak jednego z pakiet\u00f3w lub obu!!");
		}
		return changes;
	}
	
	public List<String> getProcessDifferences(org.enhydra.shark.xpdl.elements.Package oldPackage,
			org.enhydra.shark.xpdl.elements.Package newPackage, String processId){
		
		String changes = new String();
		
		if (oldPackage != null && newPackage != null) {

			String msg1 = oMessage.getString("Pakiet");
			String msg2 = oMessage.getString("Wersje");
			DifferencesNode<String> root = new DifferencesNode<String>(null, msg1
					+ ": '" + oldPackage.getId() + "'. " + msg2 + ": "
					+ oldPackage.getInternalVersion() + " & "
					+ newPackage.getInternalVersion());

			Pack allDifferences = new Pack(oldPackage, newPackage, root, oMessage);

			DifferencesTree<String> drzewo = new DifferencesTree<String>(allDifferences.getRoot());
			
			// Without any differences, or when a package is missing, an empty list is returned
			// rather than null.
			if (!drzewo.getRoot().getChildren().isEmpty()) {
								
				return drzewo.getProcessDifferences(processId);

			}

		} else {
			log.warn("Brak jednego z pakiet\u00f3w lub obu!!");
		}
		
		return new ArrayList<String>();
	}
}

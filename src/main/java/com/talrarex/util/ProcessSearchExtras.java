/*
 * Adds optional extras to advanced process search results and then sorts each result's variables.
 * The constructor fetches PluginFramework and LicenseService from the Spring context, so it needs
 * that context to be started. resolve hands each extra that is switched on to a documents-preview
 * or documents-attach evaluator, but only when its name matches and the license feature, or for
 * attach the plugin, is available.
 */
package com.talrarex.util;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.comparators.AdvanceVariableComparator;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.features.documentsattach.DocumentsAttachEvaluator;
import com.valdador.pwfl.features.documentspreview.DocumentsPreviewEvaluator;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.util.SpringContext;

import java.util.Collections;
import java.util.List;

public class ProcessSearchExtras {

	private PluginFramework pluginFramework; 
	private LicenseService licenseService; 
	
	public ProcessSearchExtras() {
		this.pluginFramework = SpringContext.getBean(PluginFramework.class);
		this.licenseService = SpringContext.getBean(LicenseService.class); 
	}
	
	public void resolve(AdvanceVariableForm[] extras, List<AdvanceSearchResult> results, String username) {
		// A null result list skips both the extras and the sorting.
		if (results == null) {
			return;
		}
		// The loop stops at the first null entry, so any entries after it are never looked at.
		for (AdvanceVariableForm extra : extras) {
			if (extra == null) {
				break;
			}
			if (isActive(extra)) {
				String name = extra.getName(); 
				if (checkFeature(name, "process-search-documents-preview")) {
					DocumentsPreviewEvaluator evaluator = new DocumentsPreviewEvaluator(extra, results); 
					evaluator.addDocumentsPreviewToSearchResults();
				} else if (checkFeature(name, "process-search-documents-attach") || ("process-search-documents-attach".equals(name) && checkPlugin("com.valdador.plugin-wizards-attach-documents"))) {
					DocumentsAttachEvaluator evaluator = new DocumentsAttachEvaluator(extra, results, username);
					evaluator.addDocumentAttachToSearchResults();
				}
			}
		}
		for (AdvanceSearchResult result : results) {
			// Every result is sorted, even when no extra applied, so each result's variable list
			// must be non-null.
			Collections.sort(result.getAlVariables(), AdvanceVariableComparator.INSTANCE);
		}
	}
	
	private boolean checkPlugin(String pluginKey) {
		return pluginFramework.isActive(pluginKey);
	}
	
	private boolean checkFeature(String featureName, String featureToCheck) {
		// equals is called on the constant, so a null name simply gives false, and the license is
		// queried only when the names match.
		return featureToCheck.equals(featureName) && licenseService.hasFeature(featureName);
	}
	
	private boolean isActive(AdvanceVariableForm extra) {
		String active = extra.getActive();
		// Only the exact text "on" turns an extra on; null, "true" or "ON" leave it off.
		if ("on".equals(active)) {
			return true;
		} else {
			return false;
		}
	}
}

/*
 * Runs advanced process searches through AdvanceProcessSearcherContractorsFeature. A normal search
 * fetches one page. An export fetches repeated packs whose size comes from a system parameter.
 * Results are exposed either as a counted list or as a stream. The class also loads the search
 * variables of a saved view after confirming that the view exists. Every public method runs in a
 * Spring transaction, and both dependencies arrive through the generated autowired constructor.
 */
package com.valdador.pwfl.workflow.search;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.AdvanceProcessSearchDBHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.list.LoadingPageIterator;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.workflow.view.AdvanceProcessSearcherContractorsFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class AdvanceProcessSearchDBHelperImpl implements AdvanceProcessSearchDBHelper {

	private final static Logger log = LoggerFactory.getLogger(AdvanceProcessSearchDBHelperImpl.class);
	
	private ViewService viewService;
	private MessageHelperBean messageHelper;
	
	@Override
	public CountedResult<AdvanceSearchResult> search(AdvanceVariableForm[] searchVariables, String userName, int limit, int start,
			int orderType, String sortBy, boolean checkRights, Long viewId, boolean isExport,
			boolean exportArrayResultsInOneRow) {
		// The searcher leaves a count query in this vector, and its first element is read later to
		// compute the total.
		Vector<String> countQueryHolder = new Vector<String>();
		List<AdvanceSearchResult> results = new ArrayList<>();
		
		if (isExport) {
			int packSize = SystemProperties.getLong(DefinedSystemParameter.PACK_SIZE_IN_ADVANCE_SEARCH_EXPORT).intValue();
			int offset = 0;
			ArrayList<AdvanceSearchResult> partialResults;
			int i = 0;
			// Fetches pack after pack until one comes back shorter than the pack size. For
			// example, with a pack size of 500 and 1120 rows, calls run at offsets 0, 500 and
			// 1000, and the last returns 120 rows. For exactly 1000 rows, a third call returns
			// none.
			do {
				log.info(String.format("Iteration %d (offset: %d, limit: %d)", i, offset, packSize));
				partialResults = AdvanceProcessSearcherContractorsFeature.search(searchVariables, userName, packSize, offset, orderType, sortBy,
						countQueryHolder, checkRights, isExport, false, false, true, viewId, exportArrayResultsInOneRow);
				results.addAll(partialResults);
				i++;
				offset = i * packSize;
			} while (partialResults.size() >= packSize);
		} else {
			results = AdvanceProcessSearcherContractorsFeature.search(searchVariables, userName, limit, start, orderType, sortBy,
					countQueryHolder, checkRights, isExport, false, false, true, viewId, exportArrayResultsInOneRow);
		}

		if (results!=null && !results.isEmpty()) {
			Optional<String> countQuery = Optional.ofNullable(countQueryHolder.get(0));
			// The total comes from running the recorded count query when one exists, otherwise
			// from the number of rows collected.
			int count = countQuery.map(CoreTools::getSizeAdavanceProcessSearch)
					 .orElseGet(results::size);

			return new CountedResult<>(count, results);
		}

		// Null or empty results give a zero count and an empty list rather than null.
		return new CountedResult<>(0L, new ArrayList<>());
	}

	@Override
	public Stream<AdvanceSearchResult> streamSearch(AdvanceVariableForm[] searchVariables, String userName, int limit,
			int start, int orderType, String sortBy, boolean checkRights, Long viewId, boolean isExport,
			boolean exportArrayResultsInOneRow) {
		if (isExport) {
			int packSizeFromParameter = SystemProperties.getLong(DefinedSystemParameter.PACK_SIZE_IN_ADVANCE_SEARCH_EXPORT).intValue();
			// The lambda receives the offset and page size from LoadingPageIterator, which is
			// built with the configured pack size. Each call gets a throwaway vector, because a
			// stream carries no total.
			LoadingPageIterator<AdvanceSearchResult> loadingPageIterator = new LoadingPageIterator<>((offset, pageSize) -> {
				log.info("Iteration (offset: {}, limit: {})", offset, pageSize);
				return AdvanceProcessSearcherContractorsFeature.search(searchVariables, userName, pageSize, offset, orderType, sortBy,
						new Vector<String>(), checkRights, isExport, false, false, true, viewId, exportArrayResultsInOneRow);
			}, packSizeFromParameter);
			return loadingPageIterator.asStream();
		} else {
			List<AdvanceSearchResult> results = AdvanceProcessSearcherContractorsFeature.search(searchVariables, userName, limit, start, orderType, sortBy,
					new Vector<String>(), checkRights, isExport, false, false, true, viewId, exportArrayResultsInOneRow);
			// A null result from the searcher becomes an empty stream.
			if (results!=null && !results.isEmpty()) {
				return results.stream();
			}
			return Stream.empty();
		}
	}


	@Override
	public  List<AdvanceSearchVariableTable> getSearchVariablesForView(Long viewId) throws ViewDoesNotExistException {
		// A null id fails immediately with NullPointerException, before any lookup runs.
		Objects.requireNonNull(viewId);
		String viewIdText = viewId.toString();
		// Existence is checked through the user search view lookup. Only after that check passes
		// are the view's variables read by the same id text.
		ViewDto viewDto = viewService.getUserSearchView(viewIdText);
		if (viewDto == null) {
			throw new ViewDoesNotExistException(messageHelper.getMessage("view.does.not.exist.exception"));
		}
		return CoreTools.getAllAdvanceSearchVariableInView(viewIdText);
	}

}

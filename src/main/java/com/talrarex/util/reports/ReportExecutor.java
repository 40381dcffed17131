/*
 * Runs a report's paged query and turns each raw row into a ReportResult whose variables carry
 * both the stored value and a display string. execute gets the SQL from the Report, reads each
 * named column without regard to case, strips HTML from strings unless exporting, and formats
 * numbers. For VIEW reports, evaluateViewBasedReportResults first tries XPDL field formatting,
 * process name translation, state names, deadline days and timestamps. The total row count comes
 * from the report's separate count query. XPDL data fields for each process definition are held in
 * a short-lived cache owned by each instance.
 */
package com.talrarex.util.reports;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.Notifications;
import com.talrarex.util.ReportResult;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;
import com.valdador.pwfl.workflow.variable.format.DisplayValueBuilder;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class ReportExecutor {

	private static final Logger log = LoggerFactory.getLogger(ReportExecutor.class);

	/**
	 * One SimpleDateFormat is shared by all instances; the class is not thread-safe, so every use
	 * is wrapped in synchronized (sdf).
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static DisplayValueBuilder displayValueBuilder = SpringContext.getBean(DisplayValueBuilder.class);
	private static VariableTypeResolver variableTypeResolver = SpringContext.getBean(VariableTypeResolver.class);
	/**
	 * Captures the locale of the thread that builds this executor; later translations use that
	 * locale.
	 */
	private I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());

	private Report report;
	private DecimalFormat decimalFormatter;

	/**
	 * Maps a process definition id to its data fields, keyed by lower-cased field id; it holds at
	 * most 1000 definitions, and each is reloaded 10 seconds after it was loaded.
	 */
	private LoadingCache<String, Map<String, DataField>> processesFieldsCache = CacheBuilder.newBuilder()
			.maximumSize(1000)
			.expireAfterWrite(10, TimeUnit.SECONDS)
			.build(new CacheLoader<String, Map<String, DataField>>() {

				@Override
				public Map<String, DataField> load(String processDefId) {
					Map<String, DataField> fields = Maps.newHashMap();
					DataFields xmlFields = XpdlPackageManager.getInstance()
							.getPackageByProcessDefinitionId(processDefId)
							.getWorkflowProcess(processDefId)
							.getDataFields();
					
					for (int i = 0; i < xmlFields.size(); i++) {
						DataField field = (DataField) xmlFields.get(i);
						// Keys are lower-cased because report column names are lower-cased before
						// the lookup.
						fields.put(field.getId().toLowerCase(), field);
					}
					
					return fields;
				}
			});

	public ReportExecutor(Report report) {
		this.report = report;
		// The decimal separator is the first character of the DECIMAL_SEPARATOR parameter; pattern
		// # adds no grouping, so 1234.5 with a comma separator prints as 1234,5, with up to 16
		// fraction digits kept.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator(
				SystemProperties.getString(DefinedSystemParameter.DECIMAL_SEPARATOR).charAt(0));
		decimalFormatter = new DecimalFormat("#", otherSymbols);
		decimalFormatter.setMaximumFractionDigits(16);
	}

	public ReportResults execute(int sortDirection, String sortProperty, int start, int limit) {
		// Treated as a non-export call, so string values are cleaned of HTML.
		return execute(sortDirection, sortProperty, start, limit, false);
	}

	public ReportResults execute(int sortDirection, String sortProperty, int start, int limit, boolean isExport) {
		log.info("Executing report...");
		// The report builds the sort direction and property into its SQL; start and limit page the
		// result in SimpleQuery.
		String sQuery = report.query(sortDirection, sortProperty);
		log.info("Report query: " + sQuery);
		SimpleQuery simpleQuery = new SimpleQuery(sQuery);
		List<Map<String, Object>> reportResult = simpleQuery.list(start, limit);
		ArrayList<ReportResult> results = Lists.newArrayList();

		List<String> vars = report.names();
		for (Map<String, Object> resultRow : reportResult) {
			ReportResult result = new ReportResult();

			for (String name : vars) {
				// Lower-cased once, so the same name serves the row lookup, the view name and the
				// result variable.
				name = name.toLowerCase();
				Object value = getResultValue(resultRow, name);
				if (value instanceof String) {
					// Strings shown on screen keep only Jsoup's basic tag list; exports keep the
					// raw text.
					if (!isExport) {
						value = Jsoup.clean((String) value, Safelist.basic());
					}
				}
				
				// View-based handling runs first; when it recognises the column it adds the
				// variable itself, and the generic formatting below is skipped.
				if (report.getType() == Report.ReportType.VIEW) {
					boolean evaluated = evaluateViewBasedReportResults(name, value, resultRow, result);
					if (evaluated) {
						continue;
					}
				}

				String displayValue = (value == null) ? "" : value.toString();
				// Only Double, Float and BigDecimal go through the decimal formatter; integer
				// types keep their toString form.
				if (doubleValue(value)) {
					displayValue = decimalFormatter.format(value);
				}
				result.addVariable(name, report.variableViewName(name), value, displayValue);
			}

			results.add(result);
		}

		// The count query gives the total across all pages, not the size of this page.
		int records = getSizeReportCreate(report.countQuery());
		return new ReportResults(results, records);
	}

	/*
	 * Oblicza ilość wszystkich rekordów zwracanych przez zapytanie
	 */
	private int getSizeReportCreate(String sCountQuery) {
		SimpleQuery simpleQuery = new SimpleQuery(sCountQuery);
		List<Map<String, Object>> reportResult = simpleQuery.list(0, 1);
		// Expects at least one row; the count is read from a count or COUNT column and is 0 when
		// neither is present.
		return getCountValue(reportResult.get(0));
	}

	private Integer getCountValue(Map<String, Object> result) {
		Object size = 0;

		if (result.containsKey("count")) {
			size = result.get("count");
		} else if (result.containsKey("COUNT")) {
			size = result.get("COUNT");
		}
		return Integer.valueOf(size.toString());
	}

	private static <T> T getResultValue(Map<String, Object> result, String key) {
		Object value = result.get(key);
		if (value == null) {
			// Falls back to the upper-cased key when the lower-case key is missing or maps to
			// null; the cast to T is unchecked.
			return (T) result.get(key.toUpperCase());
		}
		return (T) value;
	}

	private boolean evaluateViewBasedReportResults(String name, Object value, Map<String, Object> resultRow,
			ReportResult result) {
		boolean valueEvaluated = false;
		String displayValue = (value == null) ? "" : value.toString();
		Type type = null;
		
		// The process definition id comes from the row's procdefid column; without it no XPDL
		// field lookup is tried.
		String processDefId = getResultValue(resultRow, "procdefid");
		try {
			// Aggregate prefixes are stripped before the lookup, so aggrfn_sum_amount is matched
			// against the field amount.
			DataField field = (processDefId == null) ? null : processesFieldsCache.get(processDefId).get(cleanVariableName(name));
			
			if (field != null) {
				displayValue = displayValueBuilder.buildDisplayValue(field, value);
				type = variableTypeResolver.guessType(field);
				valueEvaluated = true;
			} else if (value instanceof String && StringUtils.isNotBlank(displayValue)) {
				// For processtype the value itself is a process definition id, and it is replaced
				// by the process's localised name found through its package.
				if (StringUtils.equals(name, "processtype")) {
					String packageId = XpdlPackageManager.getInstance()
							.getPackageIdByProcessDefinitionId(displayValue);
					displayValue = xpdl
							.getString(XpdlKey.forPackage(packageId).forProcess(displayValue).getKey());
					valueEvaluated = true;
				} else if (StringUtils.equals(name, "procname")) {
					// Replaces the process_name_mask placeholder in the stored name with the
					// localised mask text of the row's process; names without the placeholder, or
					// rows without procdefid, fall through unchanged.
					if (displayValue.contains("process_name_mask") && StringUtils.isNotBlank(processDefId)) {
						String packageId = XpdlPackageManager.getInstance()
								.getPackageIdByProcessDefinitionId(processDefId);
						String mainPart = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processDefId)
								.forProcessNameMask().getKey());
						displayValue = displayValue.replace("process_name_mask", mainPart);
						valueEvaluated = true;
					}
				} else if (name.equals("procstateselect")) {
					// Process and task states use the same converter, with true for process states
					// and false for task states.
					displayValue = LanguageUtils.changeStateName(displayValue, true);
					valueEvaluated = true;
				} else if (name.equals("taskstateselect")) {
					displayValue = LanguageUtils.changeStateName(displayValue, false);
					valueEvaluated = true;
				}
			} else if (value instanceof BigInteger || value instanceof Long) {
				// BigInteger and Long are both reduced to a long; zero is left to generic
				// formatting.
				Long valueLong = (value instanceof Long) ?
						(Long) value : ((BigInteger) value).longValue();
				
				if (valueLong != 0) {
					// name is lower-cased, so both tests use lower-case names; names containing
					// "taskdeadline" or "processdeadline" take this branch.
					if (name.contains("taskdeadline") || name.contains("processdeadline")) {
						// Names containing _count_ are not converted here and fall through to
						// generic formatting.
						if (!name.contains("_count_")) {
							float fTime = valueLong.floatValue();
							// Values beyond plus or minus 4,000,000,000,000 ms show the literal
							// brak.
							if ((fTime < -4000000000000L) || (fTime > 4000000000000L)) {
								displayValue = "brak";
							} else {
								Notifications notification = new Notifications();
								Date currTime = new Date();
								// Free days between now minus the value and now are subtracted at
								// one day each; e.g. 259200000 ms with one free day counted leaves
								// 172800000, which becomes 2.0 after dividing by 86400000 and
								// rounding to two decimals.
								float fDeadline = currTime.getTime() - fTime;
								long lFreeDay = notification.getFreeDayCnt((long) fDeadline, currTime.getTime());
								fTime = (fTime - (lFreeDay * 24 * 60 * 60 * 1000));

								fTime = (fTime / 1000 / 3600 / 24);
								fTime = Math.round(fTime * 100);
								fTime = fTime / 100;
								displayValue = fTime + "";
							}
							valueEvaluated = true;
						}
					} else if (name.contains("procstart") || name.contains("procfinish")
							|| name.contains("taskstart") || (name.contains("taskfinish"))) {
						// Timestamps are epoch milliseconds shown as yyyy-MM-dd HH:mm:ss; _count_
						// columns show the raw number, and both are typed DATETIME.
						if (!name.contains("_count_")) {
							synchronized (sdf) {
								displayValue = sdf.format(new Date(valueLong));
							}
						} else {
							displayValue = valueLong.toString();
						}
						valueEvaluated = true;
						type = Types.DATETIME;
					}
				}
			}		
		} catch (ExecutionException | UncheckedExecutionException e) {
			// A failed cache load leaves valueEvaluated false, so the caller formats the value in
			// the generic way.
			log.error("Could not find process based on definition {}", processDefId, e);
		}
		
		if (valueEvaluated == false) {
			return false;
		}
		result.addVariable(name, report.variableViewName(name), value, displayValue, type);
		return true;
	}

	private String cleanVariableName(String name) {
		// Every occurrence of each prefix is removed, e.g. aggrfn_max_price becomes price; names
		// without aggrfn_ are returned unchanged.
		if (StringUtils.isNotBlank(name) && name.startsWith("aggrfn_")) {
			name = name.replace("aggrfn_", "").replace("sum_", "").replace("avg_", "").replace("min_", "")
					.replace("max_", "");
		}
		return name;
	}

	private boolean doubleValue(Object value) {
		return (value instanceof Double) || (value instanceof BigDecimal) || (value instanceof Float);
	}

}

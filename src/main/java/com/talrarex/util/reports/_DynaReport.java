package com.talrarex.util.reports;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.FilterVariableForm;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.Tools;
import com.talrarex.util.reports.sqlquery.SQLQuery;
import com.talrarex.util.reports.view.View;
import com.talrarex.util.reports.view._SearchView;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.database.DBUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.DynaActionForm;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Klasa implementująca wynikowe zapytanie z aplikacji. Zawiera dynamicznie
 * podmieniany SQL wyznaczany filtrem.
 */
public class _DynaReport implements Report {

	private View view;
	// multiple layer language
	private I18N oMessage = new I18N(
			LocaleContextHolder.getLocale());
	private ArrayList<ReportVariableForm> rvf;
	private ReportVariableForm[] reportVariableForms;
	private SQLQuery query;
	private FilterVariableForm[] filterVar;
	private HashMap<String, String> viewnames;
	private String sOrderClause;
    
	private final HashMap<String,String> descr = new HashMap<String, String>();

	
	//multiple layer language
	{
		descr.put("sum",oMessage.getString("Suma"));
		descr.put("avg",oMessage.getString("Srednia"));
		descr.put("min",oMessage.getString("Minimum"));
		descr.put("max",oMessage.getString("Maksimum"));
		descr.put("count",oMessage.getString("Liczba"));
	}
	
	private static Logger log = Logger.getLogger(_DynaReport.class);

	/**
	 * Konstruktor
	 * 
	 * @param view -
	 *            raport widoku
	 * @param reportVariableForm -
	 *            zmienne raportu widoku
	 */
	public _DynaReport(View view, ReportVariableForm[] reportVariableForm) {
		this.view = view;
		
		reportVariableForms = reportVariableForm;
		int size = 0;
		for (ReportVariableForm r : reportVariableForm) {
			if (r.getName() != null) {
				r.setName(r.getName().toLowerCase());
				size++;
			}
		
		}
		if (size < reportVariableForm.length) {
			ReportVariableForm[] newR = new ReportVariableForm[size];
			for (int i=0; i < newR.length; i++) {
				newR[i] = reportVariableForm[i];
			}
			reportVariableForms = newR;
		}
		viewnames = new HashMap<String, String>();
		rvf = new ArrayList<ReportVariableForm>();

		ArrayList<FilterVariableForm> filterList = new ArrayList<FilterVariableForm>();
		boolean hasProcessDefId = false;
		query = new SQLQuery();
		SQLQuery q1 = new SQLQuery();

		String viewSQL = removeOrderByIfNecessary(this.view.toSQL());
		q1.addSource(viewSQL);
		for (ReportVariableForm v : reportVariableForms) {
			if (v == null)
				break;

			String name = v.getName();
			if(StringUtils.equalsIgnoreCase(name, "procdefid")){
				hasProcessDefId = true;
			}
			
			String type = view.type(name);
			q1.addCol(name, v.getActive(), v.getGrouped(), "", type);
			rvf.add(v);

			if (on(v.getActive())) {
				viewnames.put(v.getName(), v.getViewname());
				filterList.add(filterVariableForm(v, null));
			}
			if (on(v.getSum()))
				manifest(v, "sum", filterList, q1);
			if (on(v.getAvg()))
				manifest(v, "avg", filterList, q1);
			if (on(v.getMax()))
				manifest(v, "max", filterList, q1);
			if(on(v.getMin()))
				manifest(v, "min", filterList, q1);
			if(on(v.getCount()))
				manifest(v, "count", filterList, q1);
				
		}
		
		if(!hasProcessDefId && isSearchView()){
			q1.addCol("procdefid", "on", "", "", "STRING");
		}
		
		query.addSource(q1);
		query.addOrder(q1);
		filterVar = new FilterVariableForm[filterList.size()];
		filterVar = filterList.toArray(filterVar);
		reportVariableForms = rvf.toArray(reportVariableForms);
	}
	
	private boolean isSearchView() {
		return view instanceof _SearchView;
	}
	
	/**
	 * QOSZMARA: jako zadne zapytanie znalazlem: SELECT ROW_NUMBER() OVER (ORDER BY procname ), ...
	 * wobec tego pomijam znalezieniem ostatniego ORDER BY w zapytaniu, parsuje ja
	 * a na koniec wstawiam na powrot ostatnie ORDER BY, bez ktorego wstawienie ROW_NUMBER spowoduje bledy zapytania
	 * ze wzgledu na brak ORDER BY w definicji ROW_NUMBER 
	 * @param viewSql
	 * @return
	 */
	private String removeOrderByIfNecessary(String viewSql) {
		viewSql = viewSql.replace(NativeDatabase.getImplementation()
				.getSelectPartForAdvancedSearchContractor(), "{0}");
		if (viewSql.toLowerCase()
				.contains("order by")) {
			int orderIndex = getOrderByIndex(viewSql);
			if(orderIndex > 0) {
				sOrderClause = viewSql.substring(orderIndex);
				viewSql = viewSql.substring(0, orderIndex);
			}
		}
		viewSql = viewSql.replace("{0}", NativeDatabase.getImplementation()
				.getSelectPartForAdvancedSearchContractor());
		return viewSql;
	}

	/**
	 * funkcja poszukuje ostatniego ORDER BY w zapytaniu, a resztę ignoruje
	 * @param viewSql
	 * @return
	 */
	private int getOrderByIndex(String viewSql) {
		Pattern pattern = Pattern.compile(".*over\\s*\\((?!.*\\)).*", Pattern.DOTALL);
		String query = viewSql.toLowerCase();
		String substring = "";
		int index = 0;
		int oldIndex = -1;
		Boolean matches = false;
		while (index > -1) {
			index = query.indexOf("order by",oldIndex+1);
			if (index == -1) {
				break;
			}
			substring = query.substring(0, index);
			matches = pattern.matcher(substring).matches();
			oldIndex = index;
		}
		if(matches){
			return 0;
		}
		return oldIndex;
	}

	/**
	 * Uzupełnia roletę w edytorze raportu o etykiety funkcji agregujących oraz
	 * podstawia poprawny SQL realizujący zapytanie.
	 * 
	 * @param v -
	 *            zmienna raportu
	 * @param fn -
	 *            nazwa funkcji agregującej
	 * @param filterList -
	 *            lista zmiennych raportu
	 * @param q1 -
	 *            zapytanie SQL raportu
	 */
	private void manifest(ReportVariableForm v, String fn,
			ArrayList<FilterVariableForm> filterList, SQLQuery q1) {
		viewnames.put("aggrfn_" + fn + "_" + v.getName().toLowerCase(), v.getViewname()
				+ " (" + descr.get(fn) + ")");
		filterList.add(filterVariableForm(v, fn));
		rvf.add(reportVariableForm("aggrfn_" + fn + "_" + v.getName().toLowerCase()));
		String name = v.getName();
		String type = view.type(name);
		q1.addCol(name, "on", v.getGrouped(), fn, type);
	}

	/**
	 * Tworzy zmienną raportu na podstawie przekazanych parametrów.
	 * 
	 * @param rv -
	 *            istniejąca zmienna raportu
	 * @param aggr -
	 *            nazwa funkcji agregującej
	 * @return - obiekt <code>FilterVariableForm</code>
	 */
	private FilterVariableForm filterVariableForm(ReportVariableForm rv, String aggr) {
		FilterVariableForm fv = new FilterVariableForm();
		boolean isAggr = !(aggr == null || aggr.equals(""));
		String name = !isAggr ? rv.getName() : "aggrfn_" + aggr + "_" + rv.getName();
		fv.setName(name);
		fv.setViewName(rv.getViewname() + (!isAggr ? "" : " (" + descr.get(aggr) + ")"));
		fv.setValue(rv.getValue());
		fv.setValue2(rv.getValue2());
		fv.setPosition(rv.getPosition());
		fv.setSortType(rv.getSortType());
		fv.setVisible((on(rv.getActive()) || aggr != null) ? "on" : "off");
		fv.setAggr(isAggr ? "true":"");
		
		String type = view.type(name);

		if(name.equalsIgnoreCase("procstart") || name.equalsIgnoreCase("taskstart") || name.equalsIgnoreCase("procfinish") || name.equalsIgnoreCase("taskfinish")){
			type = "SYSTEMDATE";
		}
		if(isAggr){
			type = aggr.equals("count") ? "INTEGER" : "FLOAT";
		}
		fv.setType(type);
		return fv;
	}

	/**
	 * Zwraca zapytanie SQL raportu.
	 * 
	 * @return - zapytanie SQL
	 */
	@Override
	public String query(int sortOrderType, String sortColumnName) {
		try {
			int colnr = Integer.parseInt(sortColumnName) - 1;
			for (int i = 0; i<filterVar.length && i<=colnr; i++){
				if (filterVar[i] == null || filterVar[i].getVisible() == null ||
						!filterVar[i].getVisible().equals("on")){
					colnr++;					
				}
			}
			String type = sortOrderType == 1 ? "desc" : "asc";
			int oldord = query.additionalOrder(type, colnr);
			filterVar[colnr].setSortType(type);
			if ((oldord >= 0) && (oldord != colnr)) {
				filterVar[oldord].setSortType("");
			}
		} catch (Exception e) {
		}
		String sql = query.toSQL();
		if(sOrderClause != null && !sOrderClause.isEmpty()){
			sql = sql + " " + sOrderClause;
		}
		return sql;
	}

	/**
	 * Zwraca zapytanie SQL pobierające liczbę rekordów spełniających kryteria
	 * raportu.
	 * 
	 * @return - zapytanie SQL
	 */
	@Override
	public String countQuery() {
		return query.selectCount();
	}

	/**
	 * Metoda zawsze zwraca "true". Informuje, że wyniki zapytania mogą zostać
	 * sfiltrowane
	 * 
	 * @return - "true", wartość determinująca
	 */
	@Override
	public String canFilterResult() {
		return "true";
	}

	/**
	 * Metoda zwraca domyślną nazwę raportów widoków.
	 * 
	 * @return - nazwa
	 */
	@Override
	public String name() {
		return oMessage.getString("Nowy_raport");
	}

	/**
	 * Metoda zawsze zwraca "false". Informuje, że raport nie ma wyświetlać
	 * formularza wyszukiwania.
	 * 
	 * @return - "false", wartość determinująca
	 */
	@Override
	public String showFormOnResult() {
		return "false";
	}

	/**
	 * Tworzy zmienną raportu o podanej nazwie.
	 */
	private ReportVariableForm reportVariableForm(String name) {

		ReportVariableForm rv = new ReportVariableForm(name, null, null, null,
				null, null, null, null, null);
		return rv;

	}
	private static boolean on(String par) {
		return par != null && par.compareToIgnoreCase("on") == 0;
	}

	/**
	 * Zwraca etykietę dla zmiennej raportu.
	 * 
	 * @param name -
	 *            nazwa zmiennej raportu
	 * @return - Etykieta
	 */
	@Override
	public String variableViewName(String name) {
		return viewnames.get(name);
	}

	/**
	 * Implementuje logikę filtrowania wyników raportu.
	 * 
	 * @param filter -
	 *            definicja filtra
	 * @return - tablica obiektów <code>FilterVariableForm</code>
	 */
	@Override
	public FilterVariableForm[] filterVariables(FilterVariableForm[] filter) {
		if (filter == null)
			filter = sort(filterVar);
		else
			filterVar = sort(filter);
		
		//zmienna pomocnicza, która odpowiada poprawnemu ustawieniu pola position
		int i = 0;
		for (FilterVariableForm v : filterVar) {
			if(v.getPosition() != null && !v.getPosition().equals("999")){
				i++;
				v.setPosition(Integer.toString(i));
			}
		}
		
		boolean empty = true;
		for (FilterVariableForm v : filterVar) {
			if (v.getVisible() != null && v.getVisible().equals("on")) {
				empty = false;
				break;
			}
		}

		boolean isExactSearch = SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH);
		String name, viewName, value1, value2, sortType;
		int sqlPos = 0;
		for (FilterVariableForm v : filterVar) {
			name = v.getName();
			viewName = v.getViewName();
			value1 = v.getValue();
			value2 = v.getValue2();
			sortType = v.getSortType();
			viewnames.put(name, viewName);
			long lValue1;
			if(v.getType().equalsIgnoreCase("SYSTEMDATE")) {
				try {
					if(!Tools.isNullOrEmpty(value1)) {
						lValue1 =  Date.parse(Tools.FormatDateString(value1));
						value1 =  String.valueOf(lValue1);
					}
					if(!Tools.isNullOrEmpty(value2)) {
						long lValue2 =  Date.parse(Tools.FormatDateString(value2));
						value2 =  String.valueOf(lValue2);
					}
				}
				catch(Exception ex) {
					log.info("Niepoprawny format daty: " +name+" - "+value1 +"  "+value2);
				}
			} else if(v.getType().equalsIgnoreCase("STRING") && !isExactSearch) {
				value1 = DBUtils.valueForLike(value1, false);
				value2 = DBUtils.valueForLike(value2, false);
			}
			
			query.constraints(name, value1, value2);
			query.sort(name, sortType, sqlPos++);
			
			if (empty)
				v.setVisible("on");
			boolean visible = empty || (v.getVisible() != null && v.getVisible().equals("on")); 
			query.showHide(name, visible);
			log.info(String.format("Report filter: %d. %s (%s), %s - %s, %s",sqlPos, name, viewName, value1, value2, sortType));
		}

		query.compile();
		return filterVar;
	}
	/**
	 * Sortuje tablicę zmiennych raportu.
	 * 
	 * @param filter -
	 *            tablica obiektów <code>FilterVariableForm</code>
	 * @return - posortowana tablica obiektów <code>FilterVariableForm</code>
	 */
	private FilterVariableForm[] sort(FilterVariableForm[] filter) {
		List<FilterVariableForm> list = Arrays.asList(filter);
		Collections.sort(list, new Comparator<FilterVariableForm>() {
			@Override
			public int compare(FilterVariableForm f1, FilterVariableForm f2) {
				try {
					return Integer.parseInt(f1.getPosition())
							- Integer.parseInt(f2.getPosition());
				} catch (Exception e) {
					return 0;
				}
			}
		});
		filter = list.toArray(filter);
		return filter;
	}

	/**
	 * Zwraca etykiety zmiennych raportu.
	 * 
	 * @return - Lista etykiet zmiennych
	 */
	@Override
	public List<String> names() {
		List<String> names = new ArrayList<String>(filterVar.length);

		for (FilterVariableForm v : filterVar) {
			if (v.getVisible() != null && v.getVisible().equals("on")) {
				names.add(v.getName());
			}
		}
		return names;
	}

	/**
	 * Metoda zapisująca raport. Nie ma zastosowania w klasie
	 * <code>_DynaReport</code>.
	 * 
	 * @param form -
	 *            nie ma zastosowania
	 */
	@Override
	public long save( DynaActionForm form) {
		return -1;
	}
	

	/**
	 * Metoda wypełniająca <code>DynaActionForm</code> na potrzeby edycji
	 * raportu.
	 * 
	 * @param form -
	 *            <code>DynaActionForm</code>
	 */
	@Override
	public void fulfill(DynaActionForm form) {
		form.set("variable", reportVariableForms);
	}

	@Override
	public String description() {
		return "";
	}

	@Override
	public ReportType getType() {
		return isSearchView() ? ReportType.VIEW : ReportType.SQL;
	}

}

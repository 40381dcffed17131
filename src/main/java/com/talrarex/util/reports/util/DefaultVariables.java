package com.talrarex.util.reports.util;

import com.talrarex.i18n.I18N;

import java.util.HashMap;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Fixed tables describing the built-in report variables, all keyed by the same variable names. The
 * accessors return copies of the maps, so callers can change them freely, but the String arrays
 * inside are shared.
 */
public final class DefaultVariables {
	/**
	 * The locale is read once at class load, so the view names stay in that locale for the life of
	 * the class.
	 */
	private static I18N oMessage = new I18N(LocaleContextHolder.getLocale());
	private static HashMap<String, Integer> hmVariables = new HashMap<String, Integer>();
	private static HashMap<String, String> hmVariablesViewName = new HashMap<String, String>();
	private static HashMap<String, String> hmVariablesTypes = new HashMap<String, String>();
	private static HashMap<String, String> hmVariablesSubTypes = new HashMap<String, String>();
	private static HashMap<String, String[]> hmVariablesListValues = new HashMap<String, String[]>();
	private static HashMap<String, String[]> hmVariablesListKeys = new HashMap<String, String[]>();

	static {

//		Each default variable is mapped to its position.

		hmVariables.put("processType",		Integer.valueOf(0));	// Typ procesu
		hmVariables.put("procName",			Integer.valueOf(1));	// Nazwa procesu
		hmVariables.put("procDescr",		Integer.valueOf(2));	// Opis procesu
		hmVariables.put("procInitiator",	Integer.valueOf(3));	// Inicjator
		hmVariables.put("procStateSelect",	Integer.valueOf(4));	// Status
		hmVariables.put("realizationPercent",Integer.valueOf(5));	// Procent realizacji
		hmVariables.put("procStart",		Integer.valueOf(6));	// Data rozpoczęcia
		hmVariables.put("procFinish",		Integer.valueOf(7));	// Data zakończenia
		hmVariables.put("processDeadline",	Integer.valueOf(8));	// Przekroczenie terminu procesu
		hmVariables.put("taskName",			Integer.valueOf(9));	// Nazwa zadania
		hmVariables.put("taskStateSelect",	Integer.valueOf(10));	// Status zadania
		hmVariables.put("taskUser",			Integer.valueOf(11));	// Użytkownik
		hmVariables.put("taskStart",		Integer.valueOf(12));	// Data rozpoczęcia
		hmVariables.put("taskFinish",		Integer.valueOf(13));	// Data zakończenia
		hmVariables.put("taskDeadline",		Integer.valueOf(14));	// Przekroczenie terminu zadania
		hmVariables.put("onlyActiveTask",	Integer.valueOf(15));	// Tylko zadania do wykonania
		hmVariables.put("onlyLoggedUserTask",Integer.valueOf(16));	// Tylko moje zadania
		hmVariables.put("procDefId",		Integer.valueOf(17));	// ID wzorca procesu
		hmVariables.put("taskDeadlineName",	Integer.valueOf(18));	// Nazwa terminu ostatecznego
		hmVariables.put("resultsInOneRow",	Integer.valueOf(19));	// Wyświetl wyniki zmiennych tabelarycznych w jednym wierszu

		hmVariablesViewName.put("processType",		oMessage.getString("Typ_procesu"));
		hmVariablesViewName.put("procName",			oMessage.getString("Nazwa_procesu"));
		hmVariablesViewName.put("procDescr",		oMessage.getString("Opis_procesu"));
		hmVariablesViewName.put("procInitiator",	oMessage.getString("Inicjator"));
		hmVariablesViewName.put("procStateSelect",	oMessage.getString("Status_procesu"));
		hmVariablesViewName.put("realizationPercent",oMessage.getString("Procent_realizacji"));
		hmVariablesViewName.put("procStart",		oMessage.getString("Data_rozpoczecia"));
		hmVariablesViewName.put("procFinish",		oMessage.getString("Data_zakonczenia"));
		hmVariablesViewName.put("processDeadline",	oMessage.getString("Przekroczenie_terminu_w_dn"));
		hmVariablesViewName.put("taskName",			oMessage.getString("Nazwa_zadania"));
		hmVariablesViewName.put("taskStateSelect",	oMessage.getString("Status_zadania"));
		hmVariablesViewName.put("taskUser",			oMessage.getString("Uzytkownik"));
		hmVariablesViewName.put("taskStart",		oMessage.getString("Data_rozpoczecia"));
		hmVariablesViewName.put("taskFinish",		oMessage.getString("Data_zakonczenia"));
		hmVariablesViewName.put("taskDeadline",		oMessage.getString("Przekroczenie_terminu_zadania_w_dn"));
		hmVariablesViewName.put("onlyActiveTask",	oMessage.getString("Tylko_zadania_do_wykonania"));
		hmVariablesViewName.put("onlyLoggedUserTask",oMessage.getString("Tylko_moje_zadania"));
		hmVariablesViewName.put("procDefId",		oMessage.getString("n_a"));
		hmVariablesViewName.put("taskDeadlineName",	oMessage.getString("Nazwa_terminu_ostatecznego"));
		hmVariablesViewName.put("resultsInOneRow",	oMessage.getString("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu"));

		// onlyActiveTask and onlyLoggedUserTask have no entry, so a lookup for them returns null.
		hmVariablesTypes.put("processType",			"STRING");
		hmVariablesTypes.put("procName",			"STRING");
		hmVariablesTypes.put("procDescr",			"STRING");
		hmVariablesTypes.put("procInitiator",		"STRING");
		hmVariablesTypes.put("procStateSelect",		"STRING");
		hmVariablesTypes.put("realizationPercent",	"STRING");
		hmVariablesTypes.put("procStart",			"DATE");
		hmVariablesTypes.put("procFinish",			"DATE");
		hmVariablesTypes.put("processDeadline",		"INTEGER");
		hmVariablesTypes.put("taskName",			"STRING");
		hmVariablesTypes.put("taskStateSelect",		"STRING");
		hmVariablesTypes.put("taskUser",			"STRING");
		hmVariablesTypes.put("taskStart",			"DATE");
		hmVariablesTypes.put("taskFinish",			"DATE");
		hmVariablesTypes.put("taskDeadline",		"INTEGER");
		hmVariablesTypes.put("procDefId",			"STRING");
		hmVariablesTypes.put("taskDeadlineName",	"STRING");
		hmVariablesTypes.put("resultsInOneRow",		"STRING");

		// Only these two variables are list boxes, and only they have list values and keys below.
		hmVariablesSubTypes.put("procStateSelect",	"LISTBOX");
		hmVariablesSubTypes.put("taskStateSelect",	"LISTBOX");

		// This array is parallel to the matching array in hmVariablesListKeys: label i belongs to
		// key i. Both must keep the same order and length.
		hmVariablesListValues.put("procStateSelect", new String[] {
				oMessage.getString("Uruchomiony"),
				oMessage.getString("Oczekujacy_na_uruchomienie"),
				oMessage.getString("Zawieszony"),
				oMessage.getString("Zakonczony"),
				oMessage.getString("Przerwany"),
				oMessage.getString("Anulowany")});

		hmVariablesListValues.put("taskStateSelect", new String[] {
				oMessage.getString("Uruchomione"),
				oMessage.getString("Oczekujace_na_uruchomienie"),
				oMessage.getString("Zawieszone"),
				oMessage.getString("Zakonczone"),
				oMessage.getString("Przerwane"),
				oMessage.getString("Anulowane")});

		hmVariablesListKeys.put("procStateSelect", new String[] {
				"open.running",
				"open.not_running.not_started",
				"open.not_running.suspended",
				"closed.completed",
				"closed.terminated",
				"closed.aborted"});

		hmVariablesListKeys.put("taskStateSelect", new String[] {
				"open.running",
				"open.not_running.not_started",
				"open.not_running.suspended",
				"closed.completed",
				"closed.terminated",
				"closed.aborted"});
	}

	/**
	 * The constructor is private so the class cannot be instantiated; all access is static.
	 */
	private DefaultVariables() {
	}

	public static HashMap<String, Integer> hmVariables() {
		return new HashMap<String, Integer>(hmVariables);
	}

	public static HashMap<String, String> hmVariablesViewName() {
		return new HashMap<String, String>(hmVariablesViewName);
	}

	public static HashMap<String, String> hmVariablesTypes() {
		return new HashMap<String, String>(hmVariablesTypes);
	}

	public static HashMap<String, String> hmVariablesSubTypes() {
		return new HashMap<String, String>(hmVariablesSubTypes);
	}

	public static HashMap<String, String[]> hmVariablesListValues() {
		return new HashMap<String, String[]>(hmVariablesListValues);
	}

	public static HashMap<String, String[]> hmVariablesListKeys() {
		return new HashMap<String, String[]>(hmVariablesListKeys);
	}

	/**
	 * Counts the positions map only; the other maps may hold fewer entries.
	 */
	public static int size() {
		return hmVariables.size();
	}
}

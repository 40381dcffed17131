/*
 * Holds a fixed table of the default report variables, filled once by the static initializer when
 * the class loads and not changed afterwards by this class. Each variable name keys several
 * parallel maps: its position, a message key for its label, its data type, an optional subtype,
 * and, for the two status selectors, option labels and state keys. The accessors build new maps on
 * every call, so callers can add or remove entries without touching the table. The label and
 * option accessors also translate message keys through I18N on each call.
 */
package com.talrarex.util.reports.util;

import com.talrarex.i18n.I18N;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class DefaultVariables {
	/**
	 * Position of each variable, 0 to 19 with no gaps or repeats; size() reports the count of this
	 * map, which is 20.
	 */
	private static HashMap<String, Integer> hmVariables = new HashMap<String, Integer>();
	/**
	 * Values are message keys, not display text; procStart and taskStart share one key, so both
	 * get the same translated label.
	 */
	private static HashMap<String, String> hmVariablesViewName = new HashMap<String, String>();
	/**
	 * Holds 18 of the 20 names: onlyActiveTask and onlyLoggedUserTask have no entry, so looking
	 * them up in the returned copy gives null.
	 */
	private static HashMap<String, String> hmVariablesTypes = new HashMap<String, String>();
	/**
	 * Only the two status selectors have a subtype; any other name gives null.
	 */
	private static HashMap<String, String> hmVariablesSubTypes = new HashMap<String, String>();
	/**
	 * Index i of each label array pairs with index i of the same variable's array in
	 * hmVariablesListKeys; for example, index 3 "Zakonczony" goes with "closed.completed".
	 * Reordering one array without the other breaks that pairing.
	 */
	private static HashMap<String, String[]> hmVariablesListValues = new HashMap<String, String[]>();
	/**
	 * Both selectors use the same six state keys in the same order, so a given state has the same
	 * index for processes and for tasks.
	 */
	private static HashMap<String, String[]> hmVariablesListKeys = new HashMap<String, String[]>();

	static {

//		Each default variable is mapped to its position; labels and list values are message keys,
//		translated for the current user when they are read.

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

		hmVariablesViewName.put("processType",		"Typ_procesu");
		hmVariablesViewName.put("procName",			"Nazwa_procesu");
		hmVariablesViewName.put("procDescr",		"Opis_procesu");
		hmVariablesViewName.put("procInitiator",	"Inicjator");
		hmVariablesViewName.put("procStateSelect",	"Status_procesu");
		hmVariablesViewName.put("realizationPercent","Procent_realizacji");
		hmVariablesViewName.put("procStart",		"Data_rozpoczecia");
		hmVariablesViewName.put("procFinish",		"Data_zakonczenia");
		hmVariablesViewName.put("processDeadline",	"Przekroczenie_terminu_w_dn");
		hmVariablesViewName.put("taskName",			"Nazwa_zadania");
		hmVariablesViewName.put("taskStateSelect",	"Status_zadania");
		hmVariablesViewName.put("taskUser",			"Uzytkownik");
		hmVariablesViewName.put("taskStart",		"Data_rozpoczecia");
		hmVariablesViewName.put("taskFinish",		"Data_zakonczenia");
		hmVariablesViewName.put("taskDeadline",		"Przekroczenie_terminu_zadania_w_dn");
		hmVariablesViewName.put("onlyActiveTask",	"Tylko_zadania_do_wykonania");
		hmVariablesViewName.put("onlyLoggedUserTask","Tylko_moje_zadania");
		hmVariablesViewName.put("procDefId",		"n_a");
		hmVariablesViewName.put("taskDeadlineName",	"Nazwa_terminu_ostatecznego");
		hmVariablesViewName.put("resultsInOneRow",	"Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu");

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

		hmVariablesSubTypes.put("procStateSelect",	"LISTBOX");
		hmVariablesSubTypes.put("taskStateSelect",	"LISTBOX");

		hmVariablesListValues.put("procStateSelect", new String[] {
				"Uruchomiony",
				"Oczekujacy_na_uruchomienie",
				"Zawieszony",
				"Zakonczony",
				"Przerwany",
				"Anulowany"});

		hmVariablesListValues.put("taskStateSelect", new String[] {
				"Uruchomione",
				"Oczekujace_na_uruchomienie",
				"Zawieszone",
				"Zakonczone",
				"Przerwane",
				"Anulowane"});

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
	 * Private so the class is used only through its static accessors.
	 */
	private DefaultVariables() {
	}

	public static HashMap<String, Integer> hmVariables() {
		// Only the map is copied, but Integer values are immutable, so the copy is fully
		// independent.
		return new HashMap<String, Integer>(hmVariables);
	}

	public static HashMap<String, String> hmVariablesViewName() {
		// Created on each call, so translation happens when the method runs, not when the class
		// loads.
		I18N oMessage = new I18N();
		HashMap<String, String> names = new HashMap<String, String>();
		for (Map.Entry<String, String> name : hmVariablesViewName.entrySet()) {
			// The result is keyed by variable name with the translated label as its value, one
			// entry for each of the 20 keys.
			names.put(name.getKey(), oMessage.getString(name.getValue()));
		}
		return names;
	}

	public static HashMap<String, String> hmVariablesTypes() {
		return new HashMap<String, String>(hmVariablesTypes);
	}

	public static HashMap<String, String> hmVariablesSubTypes() {
		return new HashMap<String, String>(hmVariablesSubTypes);
	}

	public static HashMap<String, String[]> hmVariablesListValues() {
		I18N oMessage = new I18N();
		HashMap<String, String[]> values = new HashMap<String, String[]>();
		for (Map.Entry<String, String[]> list : hmVariablesListValues.entrySet()) {
			// The stream keeps element order, so translated labels stay index-aligned with the
			// arrays from hmVariablesListKeys(); each call builds new arrays.
			values.put(list.getKey(), Arrays.stream(list.getValue()).map(oMessage::getString).toArray(String[]::new));
		}
		return values;
	}

	public static HashMap<String, String[]> hmVariablesListKeys() {
		// The copy constructor copies references, so the returned arrays are the very arrays
		// stored here; a change to an element shows up in later calls.
		return new HashMap<String, String[]>(hmVariablesListKeys);
	}

	public static int size() {
		// Counts positions, so it is one more than the highest index (19 + 1 = 20); the type map
		// holds only 18 names, so this is not its count.
		return hmVariables.size();
	}
}

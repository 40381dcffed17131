package com.valdador.pwfl.language;

import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Names of process and activity states in the current request's language. A state is given by its
 * name in the engine ("open.running", ...) or by the id of that state's row in the engine's
 * processstates / activitystates tables.
 */
public final class LanguageUtils {

    /**
     * The three arrays are parallel, with index i naming the same state in each. Their order also
     * fixes the row ids, so keep them aligned and in this order.
     */
    private static final String[] STATES = {"open.running", "open.not_running.not_started",
            "open.not_running.suspended", "closed.completed", "closed.terminated", "closed.aborted"};
    private static final String[] PROCESS_STATE_KEYS = {"Uruchomiony", "Oczekujacy_na_uruchomienie",
            "Zawieszony", "Zakonczony", "Przerwany", "Anulowany"};
    private static final String[] ACTIVITY_STATE_KEYS = {"Uruchomione", "Oczekujace_na_uruchomienie",
            "Zawieszone", "Zakonczone", "Przerwane", "Anulowane"};

    /**
     * Ids of the state rows: the engine numbers them from 1000000 alternately, process state,
     * activity state, in the order of {@link #STATES} (1000000 open.running of a process, 1000001
     * of an activity, ..., 1000007 closed.completed of an activity).
     */
    private static final int FIRST_STATE_ID = 1000000;

    /**
     * Keys are the engine's state names in lower case, and lookups lowercase their input to match.
     */
    private static final Map<String, String> PROCESS_STATES = new HashMap<>();
    private static final Map<String, String> ACTIVITY_STATES = new HashMap<>();

    static {
        for (int i = 0; i < STATES.length; i++) {
            PROCESS_STATES.put(STATES[i], PROCESS_STATE_KEYS[i]);
            ACTIVITY_STATES.put(STATES[i], ACTIVITY_STATE_KEYS[i]);
        }
    }

    private LanguageUtils() {
    }

    /**
     * @param iState the id of the state's row
     * @return the state's name in the current language, or the id as text when it names no state
     *         of that kind
     */
    public static String changeStateName(int iState, boolean bIsProcess) {
        String state = stateOf(iState, bIsProcess);
        // An id that is not a state of this kind comes back as plain digits, e.g. 1000001 for a
        // process gives "1000001".
        return state != null ? changeStateName(state, bIsProcess) : String.valueOf(iState);
    }

    /**
     * @param sState the engine's state name (any case) or the id of the state's row
     * @return the state's name in the current language, or sState unchanged when it names no state
     */
    public static String changeStateName(String sState, boolean bIsProcess) {
        // A numeric string is read as a row id, and one too large for int becomes -1, which names
        // no state. A null sState is returned as null.
        String state = StringUtils.isNumeric(sState)
                ? stateOf(NumberUtils.toInt(sState, -1), bIsProcess)
                : StringUtils.lowerCase(sState);
        String key = (bIsProcess ? PROCESS_STATES : ACTIVITY_STATES).get(state);
        return key != null ? new I18N().getString(key) : sState;
    }

    /**
     * The process's name in the current request's language (see
     * {@link #getProcessName(I18Nxpdl, String, String)}).
     */
    public static String getProcessName(String procName, String processDefId) {
        return getProcessName(new I18Nxpdl(), procName, processDefId);
    }

    /**
     * @param procName the process's name in the engine
     * @return the XPDL translation of the process definition, keyed by its package and id; the
     *         name given when there is none or the name is empty
     */
    public static String getProcessName(I18Nxpdl xpdl, String procName, String processDefId) {
        // A null or empty name is returned as it is, without the package lookup.
        if (StringUtils.isEmpty(procName)) {
            return procName;
        }
        String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
        String key = XpdlKey.forPackage(packageId).forProcess(processDefId).getKey();
        String text = xpdl.getString(key);
        // A missing translation shows up as null or as the key echoed back. Both fall back to the
        // engine's name.
        return text == null || text.equals(key) ? procName : text;
    }

    private static String stateOf(int id, boolean isProcess) {
        // For example, 1000004 gives index 4, which is even, so it is a process's STATES[2]
        // (open.not_running.suspended). 1000005 is the same state of an activity, and from 1000012
        // up the result is null.
        int index = id - FIRST_STATE_ID;
        // Even offsets are process states and odd ones are activity states, so an id of the other
        // kind gives null.
        if (index < 0 || index >= 2 * STATES.length || (index % 2 == 0) != isProcess) {
            return null;
        }
        return STATES[index / 2];
    }
}

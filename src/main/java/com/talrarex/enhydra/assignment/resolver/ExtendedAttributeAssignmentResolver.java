/*
 * Resolves assignees from the activity's SET_ASSIGNMENT attribute in two stages:
 * getInputAssignments picks one source of candidates (listed usernames, superiors, superiors with
 * the activity role, or role holders), then filterOutAssignments narrows them by organizational
 * unit and removes an exception list. Attribute values name process variables, read from the
 * previous activity's context if set or else from the Shark process context, and Variable splits
 * them on semicolons. handleNewAssignment can set forceDefaultAssignment on the definition, which
 * the unit filter reads later, so input must be resolved before filtering.
 */
package com.talrarex.enhydra.assignment.resolver;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.talrarex.enhydra.assignment.SetAssignmentDefinition;
import com.talrarex.enhydra.assignment.resolver.support.AssignmentCriterias;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Resolves assignments based on the [SET_ASSIGNMENT] extended attribute of the activity.
 */
public class ExtendedAttributeAssignmentResolver implements AssignmentResolver {

	private static final Logger logger = LoggerFactory.getLogger(ExtendedAttributeAssignmentResolver.class);

	private QueryExecutor queryExecutor;

	protected QueryExecutor queryExecutor() {
		if (queryExecutor == null) {
			queryExecutor = (QueryExecutor) SpringContext.getBean(QueryExecutor.class);
		}
		return queryExecutor;
	}

	@SuppressWarnings("unchecked")
	protected List<User> findUsers(DetachedCriteria criteria) {
		// DISTINCT_ROOT_ENTITY merges duplicate root rows that joined criteria can return, so each
		// user appears once.
		criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		return (List<User>) queryExecutor().findByCriteria(criteria);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<User> resolveAssignments(AssignmentContext context) {
		// Returns null when the attribute is absent; any failure while resolving, including the
		// helpers' IllegalStateExceptions, is rethrown wrapped in a RuntimeException.
		SetAssignmentDefinition setAssignment = SetAssignmentDefinition.parse(context.getActivityDefinition().getExtendedAttributes());
		if (setAssignment != null) {
			try {

				// The previous activity's variables take precedence; only when there are none is
				// the running process's context loaded.
				Map<String, Object> variables = context.getPrevActivityContext() == null ? getProcessContext(context) : context.getPrevActivityContext();
				List<User> users = getInputAssignments(setAssignment, context, variables);
				return filterOutAssignments(users, setAssignment, context, variables);
			}
			catch (Exception e) {
				throw new RuntimeException("Could not resolve assignment based on [SET_ASSIGNMENT]", e);
			}
		}
		logger.info("Extended attribute [SET_ASSIGNMENT] not found");
		return null;
	}

	/**
	 * Loads the process by id within the context's Shark transaction and returns its variable map;
	 * Shark errors reach the wrapping catch in resolveAssignments.
	 */
	private Map<String, Object> getProcessContext(AssignmentContext context) throws BaseException, ConnectFailed, NotConnected {
		SharkTransaction sharkTransaction = context.getSharkTransaction();
		WfProcess process = SharkFunctions.getWfProcess(sharkTransaction, context.getProcessId());
		return process.process_context(sharkTransaction);
	}

	/* ==== ASSIGNMENTS ==== */

	private List<User> getInputAssignments(SetAssignmentDefinition setAssignment, AssignmentContext context, Map<String, Object> variables) {
		List<User> users = null;
		// Only the first present option is used, in the order newAssignment, superior,
		// superior_role, then plain role as fallback.
		if (setAssignment.hasNewAssignment()) {
			users = handleNewAssignment(setAssignment, context, variables);
		}
		else if (setAssignment.hasSuperior()) {
			users = handleSuperior(setAssignment.getSuperior(), context, variables);
		}
		else if (setAssignment.hasSuperiorRole()) {
			users = handleSuperiorRole(setAssignment.getSuperiorRole(), context, variables);
		}
		else {
			users = handleRoleAssignment(context.getRole());
		}
		return users;
	}

	/**
	 * Input assignment based on just role
	 */
	protected List<User> handleRoleAssignment(Role role) {
		return findUsers(AssignmentCriterias.roleCriteria(role));
	}

	/**
	 * Input assignment based on new_assignment attribute
	 */
	protected List<User> handleNewAssignment(SetAssignmentDefinition setAssignment, AssignmentContext context, Map<String, Object> variables) {
		Variable var = getVariable(setAssignment.getNewAssignment(), variables);
		// The raw value must be non-blank and not exactly <ROLEID>; e.g. "u1; u2" looks up users
		// u1 and u2, while "" or "<ROLEID>" falls through to role assignment.
		if (!var.isEmpty() && !var.valueEquals("<ROLEID>")) {
			List<User> users = findUsers(AssignmentCriterias.usersCriteria(var.value));
			// Compares with the de-duplicated names, so requesting "u1;u1" and finding u1 gives no
			// warning; missing users only warn and never fail.
			if (users.size() < var.value.length && logger.isWarnEnabled()) {
				logger.warn("Could not find all users defined in [newAssignment]. Expected to find {} but found {}", var.value, asUsernames(users));
			}
			return users;
		}
		logger.info("Variable defined in [newAssignment={}] value is [{}]. Using default assignment by role.", setAssignment.getNewAssignment(), var.rawValue);
		// Setting this before filtering makes isNotRoleAssignment false, so the unit filter then
		// also requires a position carrying the activity role.
		setAssignment.setForceDefaultAssignment(true); // force filtration by role
		return handleRoleAssignment(context.getRole());
	}

	/**
	 * Input assignment based on superior user
	 */
	protected List<User> handleSuperior(String value, AssignmentContext context, Map<String, Object> variables) {
		return doHandleSuperior(value, false, context, variables);
	}

	/**
	 * Input assignment based on superior user and his positions having activity role
	 */
	protected List<User> handleSuperiorRole(String value, AssignmentContext context, Map<String, Object> variables) {
		return doHandleSuperior(value, true, context, variables);
	}

	protected List<User> doHandleSuperior(String value, boolean withRole, AssignmentContext context, Map<String, Object> variables) {
		// Unlike newAssignment there is no fallback: an empty variable or a lookup finding no
		// superiors stops resolution with an exception.
		Variable var = getVariable(value, variables);
		if (var.isEmpty()) {
			throw new IllegalStateException("Variable [" + value + "] defined in [superior|superior_role] cannot be empty");
		}
		DetachedCriteria criteria = withRole ? AssignmentCriterias.superiorRoleCriteria(var.value, context.getRole()) : AssignmentCriterias.superiorCriteria(var.value);
		List<User> users = findUsers(criteria);

		if (users.isEmpty()) {
			throw new IllegalStateException("Could not find any superiors for users " + Arrays.toString(var.value) + (withRole ? " with " + context.getRole() : ""));
		}
		return users;
	}

	/* ==== FILTERING ==== */

	private List<User> filterOutAssignments(List<User> assignments, SetAssignmentDefinition setAssignment,
			AssignmentContext context, Map<String, Object> variables) {
		UnitFilter filter = getUnitFilter(setAssignment, variables);
		// Filtering runs only when an ou key is present and its variable holds at least one entry;
		// otherwise candidates go straight to the exception step.
		if (filter != null && !filter.variable.isEmpty()) {
			String[] ous = filter.variable.value;
			// Symbol keys find units by symbol, the others by name; membership checks afterwards
			// compare units by symbol either way.
			DetachedCriteria criteria = (filter.symbol) ? AssignmentCriterias.organizationalUnitBySymbolCriteria(ous) : AssignmentCriterias.organizationalUnitByNameCriteria(ous);

			@SuppressWarnings("unchecked")
			List<OrganizationalUnit> units = (List<OrganizationalUnit>) queryExecutor().findByCriteria(criteria);

			if (units.isEmpty()) {
				throw new IllegalStateException("Could not filter by organizational unit due to empty filter set. Expected to find " + Arrays.toString(ous));
			}

			logger.info("Filtering assigned users: {} by organizational units: {}", asUsernames(assignments), asUnitSymbols(units));
			List<User> result = new ArrayList<>();
			// Candidates keep their input order, and the break adds each user at most once even
			// when several filter units match.
			for (User candidate : assignments) {
				for (OrganizationalUnit unit : units) {
					if (isUnitMember(candidate, unit, filter.direct, context, setAssignment)) {
						logger.info("User [{}] is a member of organizational unit with symbol [{}]", candidate.getUserName(), unit.getSymbol());
						result.add(candidate);
						break;
					}
					else {
						logger.info("User [{}] is NOT a member of organizational unit with symbol [{}]", candidate.getUserName(), unit.getSymbol());
					}
				}
			}
			return applyException(result, setAssignment, variables);
		}

		logger.info("SetAssignment organizational unit filter not found or is empty and will be skipped");
		return applyException(assignments, setAssignment, variables);
	}

	/**
	 * Drops users whose username exactly equals an entry of the exception variable; e.g. exception
	 * "u2;u3" turns [u1, u2] into [u1].
	 */
	private List<User> applyException(List<User> users, SetAssignmentDefinition setAssignment, Map<String, Object> variables) {
		if (!setAssignment.hasException()) {
			return users;
		}

		Variable variable = getVariable(setAssignment.getException(), variables);

		List<User> filtered = new ArrayList<>();

		List<String> exception = Arrays.asList(variable.value);
		for (User user : users) {
			if (!exception.contains(user.getUserName())) {
				filtered.add(user);
			}
			else {
				logger.info("User [{}] is on exception list [{}] - skipping", user.getUserName(), exception);
			}
		}
		return filtered;
	}

	/**
	 * True when one of the user's positions lies in the unit itself (direct) or in the unit or any
	 * descendant (not direct), and, for role-based assignments, that same position carries the
	 * activity role; positions without a unit are skipped. E.g. with unit A containing A1, a
	 * position in A1 matches ou but not ou_direct.
	 */
	private boolean isUnitMember(User user, OrganizationalUnit unit, boolean direct, AssignmentContext context, SetAssignmentDefinition setAssignment) {

		for (Position position : user.getPositions()) {
			OrganizationalUnit candidate = position.getOrganizationalUnit();
			if (candidate != null) {
				if (direct) {
					if (unitEquals(unit, candidate)) {

						boolean isUnitMember = isNotRoleAssignment(setAssignment) ||
						                       roleBelongsToPosition(position.getRoles(), context.getRole());
						if (isUnitMember) {
							return true;
						}
					}
				}
				else {
					if (isUnitSubUnit(candidate, unit)) {

						boolean isUnitMember = isNotRoleAssignment(setAssignment) ||
						                       roleBelongsToPosition(position.getRoles(), context.getRole());
						if (isUnitMember) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Depth-first search of testedAgainstUnit and its sub-units for one whose symbol equals
	 * testedUnit's.
	 */
	private boolean isUnitSubUnit(OrganizationalUnit testedUnit, OrganizationalUnit testedAgainstUnit) {
		if (unitEquals(testedUnit, testedAgainstUnit)) {
			return true;
		}

		for (OrganizationalUnit subUnit : testedAgainstUnit.getSubOus()) {
			if (isUnitSubUnit(testedUnit, subUnit)) {
				return true;
			}
		}
		return false;
	}

	private boolean unitEquals(OrganizationalUnit lhs, OrganizationalUnit rhs) {
		return lhs.getSymbol().equals(rhs.getSymbol());
	}

	/**
	 * False for role-based definitions and after handleNewAssignment forced the role fallback;
	 * then membership also needs the role on the position.
	 */
	private boolean isNotRoleAssignment(SetAssignmentDefinition setAssignment) {
		return !setAssignment.isRoleAssignment() && !setAssignment.isForceDefaultAssignment();
	}

	private boolean roleBelongsToPosition(Set<Role> positionRoles, Role assignmentRole) {
		return !positionRoles.isEmpty() && positionRoles.contains(assignmentRole);
	}

	private List<String> asUsernames(List<User> users) {
		List<String> usernames = new ArrayList<>();
		for (User user : users) {
			usernames.add(user.getUserName());
		}
		return usernames;
	}

	private List<String> asUnitSymbols(List<OrganizationalUnit> units) {
		List<String> symbols = new ArrayList<>();
		for (OrganizationalUnit unit : units) {
			symbols.add(unit.getSymbol());
		}
		return symbols;
	}

	static class UnitFilter {

		/**
		 * symbol selects units by symbol instead of name; direct requires the position's own unit
		 * rather than any unit below the filter unit.
		 */
		boolean symbol;
		boolean direct;
		Variable variable;

		public UnitFilter(Variable variable) {
			Assert.notNull(variable);
			this.variable = variable;
		}
	}

	private UnitFilter getUnitFilter(SetAssignmentDefinition setAssignment, Map<String, Object> variables) {
		// The key found fixes both flags: a _direct part sets direct, a _symbol part sets symbol.
		Map.Entry<String,String> filterDef = setAssignment.getFirstEntry("ou", "ou_direct", "ou_symbol", "ou_direct_symbol");
		if (filterDef == null) {
			return null;
		}

		UnitFilter filter = new UnitFilter(getVariable(filterDef.getValue(), variables));

		String type = filterDef.getKey();
		if (type.equals("ou")) {
			filter.direct = false;
			filter.symbol = false;
		}
		else if (type.equals("ou_direct")) {
			filter.direct = true;
			filter.symbol = false;
		}
		else if (type.equals("ou_symbol")) {
			filter.direct = false;
			filter.symbol = true;
		}
		else if (type.equals("ou_direct_symbol")) {
			filter.direct = true;
			filter.symbol = true;
		}

		return filter;
	}

	/**
	 * rawValue keeps the text as read; value holds the trimmed, de-duplicated, non-blank entries
	 * in first-seen order.
	 */
	static class Variable {

		String[] value;
		String rawValue;

		Variable(String value) {
			Assert.notNull(value);
			this.rawValue = value;

			// E.g. "u1; ;u2;u1" splits into u1, a blank, u2 and u1; the blank is skipped and the
			// LinkedHashSet keeps [u1, u2].
			Set<String> temp = new LinkedHashSet<>();
			for (String val : value.split(";")) {
				if (StringUtils.hasText(val)) {
					temp.add(val.trim());
				}
			}
			this.value = temp.toArray(new String[temp.size()]);
		}

		boolean valueEquals(String expected) {
			return rawValue.equals(expected);
		}

		/**
		 * Also empty when the text holds only separators or blanks, such as " ; ".
		 */
		boolean isEmpty() {
            return rawValue.isEmpty() || value.length == 0;
        }
	}

	private Variable getVariable(String name, Map<String, Object> variables) {
		String value = null;
		// A name like "approvers[1]" selects entry 1 of variable approvers; only the first [ and
		// first ] count, and a non-numeric index throws NumberFormatException.
		int openBrace = name.indexOf('[');
		int closeBrace = name.indexOf(']');
		if ((openBrace > -1) && (closeBrace > -1) && (openBrace < closeBrace)) {
			int index = Integer.parseInt(name.substring(openBrace + 1, closeBrace));
			value = getIndexedVariableValue(name.substring(0, openBrace), index, variables);
		}
		else {
			value = getVariableValue(name, variables);
		}
		return new Variable(value);
	}

	private String getVariableValue(String name, Map<String, Object> variables) {
		// A missing key is an error, while a key mapped to null reads as "", which Variable
		// reports as empty; non-String values are rejected.
		if (!variables.containsKey(name)) {
			throw new IllegalStateException("No [newAssignment] variable [" + name + "] found in process context");
		}
		Object varValue = variables.get(name);
		if (varValue == null) {
			return "";
		}
		else if (varValue instanceof String) {
			return (String) variables.get(name);
		}
		throw new IllegalStateException("Variable [" + name + "] type is incorrect - expected String");
	}

	private String getIndexedVariableValue(String varName, int index, Map<String, Object> variables) {
		String value = getVariableValue(varName, variables);
		// No trimming or blank skipping here, so indexes count raw entries: in "u1;;u3" index 1 is
		// "" and index 2 is u3; String.split drops only trailing empty entries.
		String[] rows = value.split(";");
		// An out-of-range or negative index is rethrown naming the variable and index.
		try {
			return rows[index];
		}
		catch (IndexOutOfBoundsException e) {
			throw new RuntimeException("Variable [" + varName + "] value at index " + index + " does not exists", e);
		}
	}

}

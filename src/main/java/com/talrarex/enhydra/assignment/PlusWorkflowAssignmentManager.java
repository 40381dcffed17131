/*
 * Decides which users receive a Shark workflow activity and notifies the ones who do not already
 * hold it. Shark calls the nine-argument getAssignments, which passes the participant's package id
 * and expression to the six-argument form. That form builds an AssignmentContext from the process
 * definition and role, then runs the resolver chain inside a Spring transaction. It swaps inactive
 * users for their redirections, appends substitutes and returns de-duplicated usernames. An empty
 * result or an Exception falls back to configured default users, or "admin" if none of them
 * exists; the resolver list stays empty until configure runs.
 */
package com.talrarex.enhydra.assignment;

import com.talrarex.enhydra.assignment.resolver.AssignmentResolver;
import com.talrarex.enhydra.assignment.resolver.DeactivationAssignmentResolver;
import com.talrarex.enhydra.assignment.resolver.DefaultAssignmentResolver;
import com.talrarex.enhydra.assignment.resolver.ExtendedAttributeAssignmentResolver;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.substitution.SubstitutionHook;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.assignment.TransferType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.assignment.AssignmentManager;
import org.enhydra.shark.api.internal.assignment.PerformerData;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class PlusWorkflowAssignmentManager implements AssignmentManager {
	
	private static final Logger log = LoggerFactory.getLogger(PlusWorkflowAssignmentManager.class);
	
	/**
	 * Ordered resolver chain filled by configure; resolveAssignments stops at the first resolver
	 * returning non-null.
	 */
	private final List<AssignmentResolver> assignmentResolvers = new ArrayList<AssignmentResolver>();

	/**
	 * Order matters: the deactivation resolver is asked first and the default resolver last, so
	 * later resolvers only see contexts that earlier ones answered with null.
	 */
	public void configure(CallbackUtilities cus) throws RootException {
		assignmentResolvers.add(new DeactivationAssignmentResolver());
		assignmentResolvers.add(new ExtendedAttributeAssignmentResolver());
		assignmentResolvers.add(new DefaultAssignmentResolver());
	}

	public List<String> getAssignments(SharkTransaction t, String packageId, String processId, 
			String activityId, String performer) throws RootException {
		return getAssignments(t, packageId, processId, activityId, performer, null);
	}
	
	public List<String> getAssignments(SharkTransaction t, String packageId, String processId, 
			String activityId, String performer, Map<String, Object> prevActivityContext) throws RootException {
		// Read before the try block only so both fallback branches can log it; defaultUsers reads
		// the property again and validates each name.
		List<String> emptyTaskUsers = getEmptyTaskUsers();
		List<String> assignments = null;
		try {
			assignments = resolveAssignmentsInTransaction(createAssignmentContext(t, 
					packageId, processId, activityId, performer, prevActivityContext));
			// Both null and an empty list fall back to the default users.
			if (CollectionUtils.isEmpty(assignments)) {
				log.info("Activity [{}] assignment could not be resolved. Assigning to default users [{}]", 
						activityId, emptyTaskUsers);
				assignments = defaultUsers();
			}
			return assignments;
		} catch (Exception e) {
			log.error("Could not get activity [{}] assignment because of exception. Assigning to default users [{}]",
					activityId, emptyTaskUsers, e);
			assignments = defaultUsers();
			return assignments;
		} catch (Error e) {
			log.error("Activity [{}] assignment could not be finished. "
					+ "Fatal error occured. Activity acceptance will be rolled back", activityId, e);
			throw e;
		}
	}

	private AssignmentContext createAssignmentContext(SharkTransaction transaction, String packageId, 
			String processId, String activityId, String performer, Map<String, Object> prevActivityContext) 
					throws Exception {
		String processDefId = SharkFunctions.getProcessDefId(transaction, processId);
		// The role is looked up by package id, process definition id and the performer expression.
		Role role = ServiceFactory.getRoleService().getRole(packageId, processDefId, performer);
		return new AssignmentContext(transaction, processId, activityId, role, prevActivityContext);
	}

	/**
	 * Only the participant's package id and participantIdOrExpression are used; the user,
	 * responsible and requester arguments are ignored.
	 */
	public List<String> getAssignments(SharkTransaction t, String engineName, String procId, String actId,
			List userIds, List responsibleIds, String processRequesterId,
			PerformerData xpdlParticipant, List xpdlResponsibleParticipants)
			throws RootException {
		List<String> assignments = null;
		try {
			assignments = getAssignments(t, xpdlParticipant.pkgId, procId, 
					actId, xpdlParticipant.participantIdOrExpression);
			return assignments;
		} finally {
			if (assignments != null) {
				ActivityFinder activityFinder = FinderFactory.getActivityFinder();

				List<String> newAssignments = new ArrayList<String>();
				// Users who already hold this activity of this process are filtered out so they
				// are not notified twice.
				for (String assignment : assignments) {
					List<Activity> tasks = activityFinder
							.findActivitiesAssignedToUserFromProcess(assignment, procId);

					boolean isAlreadyAssignedToUser = tasks.stream()
							.anyMatch(activity -> activity.getActivityId().equals(actId)
							&& activity.getProcessId().equals(procId));

					if (!isAlreadyAssignedToUser) {
						newAssignments.add(assignment);
					}
				}

				// Example: assignments [u1, u2] where u1 already holds the task notifies [u2]; if
				// both hold it nothing is sent. An empty assignments list still calls
				// sendNotifications, with an empty list.
				if (assignments.size() == 0 || newAssignments.size() > 0) {
					log.info("Notifying assigned users [{}]",
							StringUtils.collectionToCommaDelimitedString(newAssignments));
					// A notification failure is only logged and never changes the returned
					// assignments.
					try {
						sendNotifications(t, procId, actId, newAssignments);
					} catch (Exception e) {
						log.error("Could not send notifications to assigned users", e);
					}
				}
			}
		}
	}
	
	/**
	 * TransactionTemplate commits when the lambda returns and rolls back if it throws a runtime
	 * exception, which then reaches the caller's catch.
	 */
	private List<String> resolveAssignmentsInTransaction(final AssignmentContext context) {
		PlatformTransactionManager transactionManager = SpringContext.getInstance()
				.getBean("transactionManager", PlatformTransactionManager.class);
		TransactionTemplate template = new TransactionTemplate(transactionManager);
		return template.execute(status -> resolveAssignments(context));
	}

	protected List<String> resolveAssignments(AssignmentContext context) {
		log.info("Resolving assignments started: {}", context);
		List<User> assignments = null;
		for (AssignmentResolver resolver : assignmentResolvers) {
			try {
				assignments = resolver.resolveAssignments(context);
				// Null means the resolver does not apply, so the next one is tried; an empty list
				// is a real answer and ends the chain.
				if (assignments == null) {
					continue;
				}
				log.info("AssignmentResolver [{}] resolved assignments for [{}]", resolver, context);
			} catch (RuntimeException e) {
				// Wrapped so the log shows which resolver failed.
				throw new RuntimeException("AssignmentResolver [" + resolver + "] threw unexpected exception", e);
			}
			// Reached only for a non-null result.
			break;
		}
		if (assignments == null) {
			throw new IllegalStateException("Registered AssignmentResolvers could not"
					+ " resolve assigments for [" + context + "]");
		}
		if (log.isDebugEnabled()) {
			log.info("Resolved assignments before delegations processing: {} for [{}]", 
					StringUtils.collectionToCommaDelimitedString(asUsernameList(assignments)), context);
		}
		if (!assignments.isEmpty()) {
			// Inactive users are replaced before substitution, so substitutes are also looked up
			// for the redirection targets.
			assignments = handleInactiveUsers(assignments, context);
			assignments.addAll(getSubstitutions(assignments, context));
			// asUsernameList removes duplicates that redirections and substitutions can introduce.
			return asUsernameList(assignments);
		} else {
			// Empty here makes the caller use the default users.
			return Collections.emptyList();
		}
	}

	/**
	 * Active users are kept in order; each inactive user is replaced by its redirections for this
	 * process and activity definition, each recorded as a DEACTIVATION delegation. An inactive
	 * user without redirections is dropped, so the result can be empty.
	 */
	private List<User> handleInactiveUsers(List<User> assignments, AssignmentContext assignmentContext) {
		ActivityRedirectionService redirectionService = SpringContext.getBean(ActivityRedirectionService.class);
		List<User> filtered = new ArrayList<User>();
		ActivityService activityService = ServiceFactory.getActivityService();
		for (User assignment : assignments) {
			if (!assignment.isActive()) {
				log.info("User [{}] is not active. Looking for redirections", assignment.getUserName());
				Set<User> redirections = redirectionService.getRedirections(assignment.getUserName(),
						assignmentContext.getProcessDefinitionId(),
						assignmentContext.getActivityDefinitionId());
				log.info("Found {} redirections for user [{}]", redirections.size(), assignment.getUserName());
				for (User user : redirections) {
					DelegatedActivity delegatedActivity = new DelegatedActivity(
							assignmentContext.getActivityId(), assignment.getUserName(),
							user.getUserName(), TransferType.DEACTIVATION
					);
					activityService.addActivityDelegation(delegatedActivity);
				}
				filtered.addAll(redirections);
			} else {
				filtered.add(assignment);
			}
		}
		return filtered;
	}

	/**
	 * Returns only the substitutes to append, recording a SUBSTITUTION delegation for each; users
	 * whose hook refuses substitution are skipped.
	 */
	private List<User> getSubstitutions(List<User> assignments, AssignmentContext context) {
		List<User> delegated = new ArrayList<User>();
		List<String> delegatedUsernames = new ArrayList<String>();
		ActivityService activityService = ServiceFactory.getActivityService();
		SubstitutionService substitutionService = ServiceFactory.getSubstitutionService();
		
		for (User user : assignments) {
			String username = user.getUserName();

			// check if substitutions are permitted for user
			HookRegistry hookRegistry = SpringContext.getBean(HookRegistry.class);
			if (hookRegistry.invoke(SubstitutionHook.class)
					.shouldAssign(username, context.getProcessDefinitionId()) == false) {
				continue;
			}

			List<User> delegatedUsers = substitutionService
					.getSubstituteUsersForProcess(username, context.getProcessId(), context.getRole());
			for (User delegatedUser : delegatedUsers) {
				String delegatedUsername = delegatedUser.getUserName();
				// Checks only the list passed in, so a substitute shared by two assignees is
				// recorded once per assignee; asUsernameList later keeps a single name.
				if (containsUser(delegatedUsername, assignments)) {
					continue;
				}
				log.info("User [{}] is valid delegate of user [{}] for this assignment", 
						delegatedUsername, username);
				DelegatedActivity delegatedActivity = new DelegatedActivity(
						context.getActivityId(), username, delegatedUsername, TransferType.SUBSTITUTION);
				activityService.addActivityDelegation(delegatedActivity);
				delegated.add(delegatedUser);
				delegatedUsernames.add(delegatedUsername);
			}
		}
		return delegated;
	}

	protected void sendNotifications(SharkTransaction transaction, String processId, 
			String activityId, List<String> assignments) {
		Tools.sendNotifications(transaction, processId, activityId, assignments);
	}
	
	/**
	 * Order-preserving de-duplication by exact username.
	 */
	private List<String> asUsernameList(List<User> users) {
		List<String> result = new ArrayList<String>();
		for (User user : users) {
			String username = user.getUserName();
			if (!result.contains(username)) {
				result.add(username);
			}
		}
		return result;
	}

	/**
	 * Exact, case-sensitive username comparison.
	 */
	private boolean containsUser(String username, List<User> users) {
		for (User user : users) {
			if (username.equals(user.getUserName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns assignment to default users configured in system properties
	 * {@link DefinedSystemParameter#EMPTY_TASK_USER_NAME}.
	 *
	 * @return list of users
	 */
	private List<String> defaultUsers() {
		UserService userService = ServiceFactory.getUserService();

		List<String> valid = new ArrayList<String>();
		for (String user : getEmptyTaskUsers()) {
			// A configured name counts as valid only when the user service returns a user for it.
			if (userService.getUser(user) != null) {
				valid.add(user);
			} else {
				log.warn("User [{}] defined in property [{}] as default assignment does not exists or is not active",
						user, DefinedSystemParameter.EMPTY_TASK_USER_NAME.getKey());
			}
		}
		if (!valid.isEmpty()) {
			return valid;
		}

		// Last resort when no configured default user is found.
		return Collections.singletonList("admin");
	}
	
	/**
	 * Example: the property value "u1; u2;;" loses its quotes, splits on ';', drops blank parts
	 * and trims, giving [u1, u2].
	 */
	private List<String> getEmptyTaskUsers() {
		List<String> emptyTaskUsers = new LinkedList<String>();
		String emptyTaskUsersText = SystemProperties.getString(DefinedSystemParameter.EMPTY_TASK_USER_NAME);
		String property = emptyTaskUsersText.replaceAll("[\"]", "");
		for (String user : property.split(";")) {
			if (StringUtils.hasText(user)) {
				emptyTaskUsers.add(user.trim());
			}
		}
		return emptyTaskUsers;
	}
}

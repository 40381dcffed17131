/*
 * Resolves assignees from the usernames held by the current DeactivationAssignmentContext,
 * fetching those users through a QueryExecutor obtained from Spring on first use.
 */
package com.talrarex.enhydra.assignment.resolver;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.talrarex.enhydra.assignment.resolver.support.AssignmentCriterias;
import com.valdador.pwfl.administration.user.DeactivationAssignmentContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;

public class DeactivationAssignmentResolver implements AssignmentResolver {

	private QueryExecutor queryExecutor;

	@SuppressWarnings({"unchecked"})
	@Override
	public List<User> resolveAssignments(AssignmentContext assignmentContext) {
		// Each map step runs only when a current context exists: the username set becomes an
		// array, then a criteria, then a distinct user list copied into a new ArrayList; with no
		// context the result is null, not an empty list.
		return DeactivationAssignmentContext.LOCAL
			.currentOptional()
			.map(DeactivationAssignmentContext::getNewUsernames)
			.map(userNamesSet -> userNamesSet.stream().toArray(String[]::new))
			.map(AssignmentCriterias::usersCriteria)
			.map(this::findUsers)
			.map(ArrayList::new)
			.orElse(null);
	}

	@SuppressWarnings("unchecked")
	protected List<User> findUsers(DetachedCriteria criteria) {
		criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		return (List<User>) queryExecutor().findByCriteria(criteria);
	}

	/**
	 * Fetched from the Spring context on the first call and then reused from the field.
	 */
	protected QueryExecutor queryExecutor() {
		if (queryExecutor == null) {
			queryExecutor = (QueryExecutor) SpringContext.getBean(QueryExecutor.class);
		}

		return queryExecutor;
	}

}

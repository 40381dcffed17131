package com.talrarex.database.authorization;

import com.talrarex.util.ChangeRightListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.ClassUtils;

/**
 * The rights granted to users and groups, stored one path per {@link Right}. Every grant and
 * removal is told to the {@link ChangeRightListener}s: the implementations found in the
 * application's packages, each created once. Within a Spring transaction they are told after it
 * commits.
 */
public class RightsManager {

    private static final Logger log = LoggerFactory.getLogger(RightsManager.class);

    private static final String[] LISTENER_PACKAGES = { "com.talrarex", "com.valdador" };

    private static volatile List<ChangeRightListener> listeners;

    private RightsManager() {
    }

    /**
     * The right granted on exactly this path (letter case aside) to the user or group, or null
     * when there is none; a right held on a higher path is not returned.
     */
    public static Right getRight(Session session, String resourceId, boolean isGroup, String rightName) {
        return (Right) session.createCriteria(Right.class)
                .add(Restrictions.eq("resourceId", resourceId))
                .add(Restrictions.eq("isGroup", isGroup))
                .add(Restrictions.eq("rightName", rightName).ignoreCase())
                .setMaxResults(1)
                .uniqueResult();
    }

    /**
     * Rights of one kind of holder: users, or groups when isGroup is set.
     */
    @SuppressWarnings("unchecked")
    public static List<Right> getRights(Session session, boolean isGroup) {
        return session.createCriteria(Right.class)
                .add(Restrictions.eq("isGroup", isGroup))
                .list();
    }

    /**
     * Grants the right on the path to the user or group; a right granted already is kept as it is.
     *
     * @return the stored right
     */
    public static Right addRight(Session session, String resourceId, boolean isGroup, String rightName) {
        Right right = getRight(session, resourceId, isGroup, rightName);
        if (right == null) {
            right = new Right(null, resourceId, isGroup, rightName);
            session.save(right);
            fireRightChanged(resourceId, isGroup);
        }
        return right;
    }

    /**
     * Takes the right on exactly this path away from the user or group.
     *
     * @return whether there was such a right
     */
    public static boolean deleteRight(Session session, String resourceId, boolean isGroup, String rightName) {
        Right right = getRight(session, resourceId, isGroup, rightName);
        if (right == null) {
            return false;
        }
        session.delete(right);
        fireRightChanged(resourceId, isGroup);
        return true;
    }

    private static void fireRightChanged(String resourceId, boolean isGroup) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCommit() {
                    notifyListeners(resourceId, isGroup);
                }
            });
        } else {
            notifyListeners(resourceId, isGroup);
        }
    }

    private static void notifyListeners(String resourceId, boolean isGroup) {
        for (ChangeRightListener listener : getListeners()) {
            try {
                listener.rightChanged(resourceId, isGroup);
            } catch (RuntimeException e) {
                // the right is changed already; one failing listener must not keep the others
                // from hearing of it
                log.error("Listener " + listener.getClass().getName() + " failed on the change of rights of "
                        + resourceId + ": " + e.getMessage(), e);
            }
        }
    }

    private static List<ChangeRightListener> getListeners() {
        if (listeners == null) {
            synchronized (RightsManager.class) {
                if (listeners == null) {
                    listeners = Collections.unmodifiableList(findListeners());
                }
            }
        }
        return listeners;
    }

    private static List<ChangeRightListener> findListeners() {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(ChangeRightListener.class));
        List<ChangeRightListener> found = new ArrayList<>();
        for (String basePackage : LISTENER_PACKAGES) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
                Class<?> type = ClassUtils.resolveClassName(candidate.getBeanClassName(), RightsManager.class.getClassLoader());
                found.add((ChangeRightListener) BeanUtils.instantiateClass(type));
                log.info("Change of rights listener: " + type.getName());
            }
        }
        return found;
    }
}

/*
 * Gives static code the application's Spring beans. Each getter asks SpringContext for the bean of
 * its type at the time of the call, so nothing is cached here, and any getter called before Spring
 * has given SpringContext its context fails with IllegalStateException. The custom service is the
 * one exception: it is built anew on every call instead of being looked up.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;
import java.io.Serializable;

/**
 * Static access to the services of the Spring context, for code that is not itself a bean.
 */
public class ServiceFactory {

    /**
     * Lookup is by type, so Spring throws when the context holds no bean of that type or more than
     * one.
     */
    public static SequenceService getSequenceService() {
        return SpringContext.getBean(SequenceService.class);
    }

    /**
     * Service reading entities of the class by ids of the given class.
     */
    public static <T, K extends Serializable> CustomService<T, K> getCustomService(Class<T> entityClass, Class<K> idClass) {
        // Built with new rather than taken from the context, so each call yields a separate
        // instance.
        return new CustomService<>(entityClass);
    }

    /**
     * Like the getters below, this resolves the bean on every call and returns the context's own
     * instance.
     */
    public static UserService getUserService() { return SpringContext.getBean(UserService.class); }

    public static UserSettingsService getUserSettingsService() { return SpringContext.getBean(UserSettingsService.class); }

    public static RoleService getRoleService() { return SpringContext.getBean(RoleService.class); }

    public static SubstitutionService getSubstitutionService() { return SpringContext.getBean(SubstitutionService.class); }

    public static StructureService getStructureService() { return SpringContext.getBean(StructureService.class); }

    public static ActivityService getActivityService() { return SpringContext.getBean(ActivityService.class); }

    public static ProcessService getProcessService() { return SpringContext.getBean(ProcessService.class); }

    public static DocumentClassService getDocumentClassService() { return SpringContext.getBean(DocumentClassService.class); }

    public static DocumentService getDocumentService() { return SpringContext.getBean(DocumentService.class); }

    public static ArchiveStorageService getArchiveStorageService() { return SpringContext.getBean(ArchiveStorageService.class); }

    public static DocumentClassActionService getDocumentClassActionService() { return SpringContext.getBean(DocumentClassActionService.class); }
}

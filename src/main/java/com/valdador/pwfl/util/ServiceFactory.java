package com.valdador.pwfl.util;

import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.support.CustomService;

import java.io.Serializable;

/**
 * Static access to the services of the Spring context, for code that is not itself a bean.
 */
public class ServiceFactory {

    public static SequenceService getSequenceService() {
        return SpringContext.getBean(SequenceService.class);
    }

    /**
     * Service reading entities of the class by ids of the given class.
     */
    public static <T, K extends Serializable> CustomService<T, K> getCustomService(Class<T> entityClass, Class<K> idClass) {
        return new CustomService<>(entityClass);
    }
}

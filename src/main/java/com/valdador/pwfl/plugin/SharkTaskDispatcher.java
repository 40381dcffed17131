/*
 * Routes a workflow tool-agent call to an execute method inside a plugin. Each shorter public
 * overload pads its missing parameter slots with null and delegates to the eight-argument execute.
 * That method drops the nulls and looks up the plugin through the Spring-held PluginFramework. It
 * then loads the named class with the plugin's class loader, takes its bean from the plugin
 * context and reflectively invokes execute with one AppParameter per non-null argument. Failures
 * inside the reflective part are logged and rethrown as ServiceException.
 */
package com.valdador.pwfl.plugin;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharkTaskDispatcher {
    private static final Logger log = LoggerFactory.getLogger(SharkTaskDispatcher.class);
    
	public static void execute(AppParameter className, 
							   AppParameter pluginId,
							   AppParameter param1,	
							   AppParameter param2,	
							   AppParameter param3,	
							   AppParameter param4,	
							   AppParameter param5, 
							   AppParameter param6
							   ) {
		log.info("Wywołuje SharkTaskDispatcher");
		// Both values are cast to String. A non-String value throws ClassCastException here,
		// before the try block, so that error is not wrapped in ServiceException.
		String pluginIdValue = (String) pluginId.the_value;
		String classNameValue = (String) className.the_value;
		log.info("PluginId: {}", pluginIdValue);
		log.info("ClassName: {}", classNameValue);	
		// Null parameters are dropped, so the target signature depends only on how many are
		// non-null. If param1 is null and param2 is set, the call is execute(AppParameter) with
		// param2 as its only argument.
		AppParameter[] params = readParams(param1, param2, param3, param4, param5, param6);
		Class<?>[] paramTypes = getParamTypes(params.length);
		PluginFramework pf = SpringContext.getBean(PluginFramework.class);
		Plugin plugin = pf.getPlugin(pluginIdValue);
		
		try {
			// The class must be loaded through the plugin's own class loader, and the bean comes
			// from the plugin's context, so both are resolved in the plugin's scope.
			Class<?> clazz = plugin.getClassLoader().loadClass(classNameValue);
			Object bean = plugin.getContext().getBean(clazz);
			// getDeclaredMethod only sees methods declared on the class itself, not inherited
			// ones, and needs an exact match of n AppParameter arguments. A mismatch throws
			// NoSuchMethodException, which the catch below wraps.
			Method method = clazz.getDeclaredMethod("execute", paramTypes);
			method.invoke(bean, (Object[]) params);	
		} catch (Exception e) {
			log.error("Błąd poczas ładowania klasy: {} z wtyczki: {}", classNameValue, pluginIdValue, e);
			throw new ServiceException(e);
		}
	}

	/**
	 * Builds the reflective signature as length copies of AppParameter.class. For example, length
	 * 3 gives (AppParameter, AppParameter, AppParameter).
	 */
	private static Class<?>[] getParamTypes(int length) {
		Class<?>[] types = new Class<?>[length];
		for (int i = 0; i < length; i++) {
			types[i] = AppParameter.class;
		}
		return types;
	}

	/**
	 * Keeps the non-null arguments in their original order. With all six null it returns an empty
	 * array, which targets a no-argument execute.
	 */
	private static AppParameter[] readParams(AppParameter param1, AppParameter param2, AppParameter param3, AppParameter param4, AppParameter param5, AppParameter param6) {
		List<AppParameter> params = new ArrayList<AppParameter>();
		if (param1 != null) {
			params.add(param1);
		}
		if (param2 != null) {
			params.add(param2);
		}
		if (param3 != null) {
			params.add(param3);
		}
		if (param4 != null) {
			params.add(param4);
		}
		if (param5 != null) {
			params.add(param5);
		}
		if (param6 != null) {
			params.add(param6);
		}
		return params.toArray(new AppParameter[params.size()]);
	}
	
	/**
	 * Overloads for two to seven arguments. Each one fills the unused trailing slots with null,
	 * which readParams later discards.
	 */
	public static void execute(AppParameter className, 
			   AppParameter pluginId,
			   AppParameter param1,	
			   AppParameter param2,	
			   AppParameter param3,	
			   AppParameter param4,	
			   AppParameter param5) {
				   SharkTaskDispatcher.execute(className, pluginId, param1, param2, param3, param4, param5, null);
	}
	
	public static void execute(AppParameter className, 
			   AppParameter pluginId,
			   AppParameter param1,	
			   AppParameter param2,	
			   AppParameter param3,	
			   AppParameter param4
			   ) {
				   SharkTaskDispatcher.execute(className, pluginId, param1, param2, param3, param4, null, null);
	}
	
	public static void execute(AppParameter className, 
			   AppParameter pluginId,
			   AppParameter param1,	
			   AppParameter param2,	
			   AppParameter param3
			   ) {
				   SharkTaskDispatcher.execute(className, pluginId, param1, param2, param3, null, null, null);
	}
	
	public static void execute(AppParameter className, 
			   AppParameter pluginId,
			   AppParameter param1,	
			   AppParameter param2
			   ) {
				   SharkTaskDispatcher.execute(className, pluginId, param1, param2, null, null, null, null);
	}
	
	public static void execute(AppParameter className, 
			   AppParameter pluginId,
			   AppParameter param1
			   ) {
				   SharkTaskDispatcher.execute(className, pluginId, param1, null, null, null, null, null);
	}
	
	public static void execute(AppParameter className, 
			   AppParameter pluginId
			   ) {
				   SharkTaskDispatcher.execute(className, pluginId, null, null, null, null, null, null);
	}
}

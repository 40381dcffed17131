// Stand-in for the workflow engine's (Enhydra Shark) tool agent manager: the contract the project's manager extends, with the engine's own behaviour.
package org.enhydra.shark.api.internal.toolagent;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.EngineTables;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Application;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Tool;

/**
 * Runs the application of a tool activity when the engine makes it active. The engine creates the
 * class named by the property {@code ToolAgentManagerClassName} (this class when none is named)
 * once. An application names its tool agent in the extended attribute {@code ToolAgentClassName}
 * and, for the Java-class tool agent (the only one the stand-in has), its class in {@code AppName}:
 * <pre>
 * &lt;Application Id="app"&gt;&lt;FormalParameters&gt;&lt;FormalParameter Id="p" Mode="IN"&gt;...&lt;/FormalParameters&gt;
 *   &lt;ExtendedAttributes&gt;&lt;ExtendedAttribute Name="ToolAgentClassName" Value="org.enhydra.shark.toolagent.JavaClassToolAgent"/&gt;
 *   &lt;ExtendedAttribute Name="AppName" Value="com.example.SomeTool"/&gt;&lt;/ExtendedAttributes&gt;&lt;/Application&gt;
 * </pre>
 */
public class ToolAgentManager {

    public static final String JAVA_CLASS_TOOL_AGENT = "org.enhydra.shark.toolagent.JavaClassToolAgent";

    /**
     * Calls the static {@code execute} method of the application's class with one AppParameter per
     * formal parameter, holding the value of the process variable its actual parameter names (the
     * stand-in evaluates no other expressions); then writes the values of the OUT and INOUT
     * parameters back to those variables.
     */
    public void executeActivity(SharkTransaction transaction, String processId, Activity activity) throws BaseException {
        Tool tool = activity.getActivityTypes().getImplementation().getImplementationTypes().getTool();
        Application application = EngineTables.processDefinition(transaction, processId).getApplication(tool.getId());
        if (application == null) {
            throw new BaseException("Activity " + activity.getId() + " names no application: " + tool.getId());
        }
        ExtendedAttribute toolAgent = application.getExtendedAttributes().getFirstExtendedAttributeForName("ToolAgentClassName");
        if (toolAgent == null || !JAVA_CLASS_TOOL_AGENT.equals(toolAgent.getVValue())) {
            throw new BaseException("Application " + application.getId() + " names no tool agent the stand-in has");
        }
        List<String> modes = application.getFormalParameterModes();
        List<String> actual = tool.getActualParameters();
        Map<String, Object> variables = EngineTables.variables(transaction, EngineTables.Variables.PROCESS, processId);
        if (actual.size() != modes.size() || !variables.keySet().containsAll(actual)) {
            throw new BaseException("Activity " + activity.getId() + " does not give one process variable per formal"
                    + " parameter of application " + application.getId());
        }
        AppParameter[] parameters = new AppParameter[modes.size()];
        Class<?>[] types = new Class<?>[modes.size()];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = new AppParameter();
            parameters[i].the_value = variables.get(actual.get(i));
            types[i] = AppParameter.class;
        }
        try {
            Method execute = Class.forName(application.getExtendedAttributes().getFirstExtendedAttributeForName("AppName")
                    .getVValue(), true, Thread.currentThread().getContextClassLoader()).getMethod("execute", types);
            execute.invoke(null, (Object[]) parameters);
        } catch (ReflectiveOperationException e) {
            throw new BaseException(e);
        }
        for (int i = 0; i < parameters.length; i++) {
            if (Arrays.asList("OUT", "INOUT").contains(modes.get(i))) {
                EngineTables.putVariable(transaction, EngineTables.Variables.PROCESS, processId, actual.get(i),
                        parameters[i].the_value);
            }
        }
    }
}

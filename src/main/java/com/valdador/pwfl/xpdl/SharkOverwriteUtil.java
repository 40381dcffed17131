package com.valdador.pwfl.xpdl;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.enhydra.shark.JdbcSharkTransaction;

/**
 * Patches classes of the workflow engine before its first use (before Shark.configure), so that
 * the engine works with what the project gives it. Each patch is made once per class loader run;
 * it fails once the engine class is loaded.
 */
public class SharkOverwriteUtil {

    private static final String SHARK_CLASS = "org.enhydra.shark.Shark";

    /**
     * Guarded by the class lock, because the method is synchronized. It is set only after the
     * patched class has been defined, so a later call returns before it touches the pool again.
     */
    private static boolean engineInitPatched;

    /**
     * The engine in use reads its packages with its own XMLInterface constructor and needs
     * nothing from the project there, so there is nothing to patch.
     */
    public static void overwriteXmlInterfaceConstructor(Class<?> caller) {
    }

    /**
     * Makes the engine's start (Shark.configure) name the project's transaction class,
     * {@link ExtendedSharkTransaction}, as the property SharkTransactionClassName: the project
     * casts the engine's transactions to it.
     */
    public static synchronized void overwriteSharkEngineManagerInit(Class<?> caller) {
        // Javassist freezes a CtClass after toClass, and a loader cannot define Shark twice, so a
        // second patch would fail.
        if (engineInitPatched) {
            return;
        }
        ClassPool pool = ClassPool.getDefault();
        // Lets the default pool find the engine's classes through the caller's class loader as
        // well as the system class path.
        pool.insertClassPath(new ClassClassPath(caller));
        try {
            CtClass shark = pool.get(SHARK_CLASS);
            CtMethod configure = shark.getDeclaredMethod("configure",
                    new CtClass[] {pool.get("java.util.Properties")});
            // $1 is javassist's name for configure's Properties argument. The line runs before
            // configure's own body, so it replaces any SharkTransactionClassName the caller
            // passed.
            configure.insertBefore("$1.setProperty(\"SharkTransactionClassName\", \""
                    + ExtendedSharkTransaction.class.getName() + "\");");
            // Defined next to a class of the engine's package that does not load Shark itself.
            shark.toClass(JdbcSharkTransaction.class);
            engineInitPatched = true;
        } catch (NotFoundException | CannotCompileException e) {
            throw new IllegalStateException("Cannot patch " + SHARK_CLASS + "; it must not be loaded before", e);
        }
    }

    /**
     * The engine in use keeps its utilities as the project needs them, so there is nothing to
     * patch.
     */
    public static void overwriteSharkUtilities(Class<?> caller) {
    }

    /**
     * The engine in use takes its database driver and connection from the properties it is
     * configured with (DatabaseManager.DB.sharkdb.*), so there is no driver property lookup to
     * patch.
     */
    public static void overwriteGetDriverPropertyMethod(Class<?> caller) {
    }
}

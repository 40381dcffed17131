package com.valdador.plugin.framework.core;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.config.home.HomeDirectory;

import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleWiring;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.annotation.ScannedGenericBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.UrlResource;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * The plugin framework on Apache Felix: at start it installs and starts the bundles (*.jar) of the
 * home directory's plugin folder ({@value #PLUGINS_FOLDER}) and gives each started bundle a Spring
 * context of its component classes, child of the application's context. Bundles see the
 * application's classes (and the libraries below) through boot delegation to the class loader of
 * the framework; the application's beans marked {@link Provides} are also offered as OSGi services.
 */
@Component
public class OsgiPluginFramework implements PluginFramework {

    private static final Logger log = Logger.getLogger(OsgiPluginFramework.class);

    static final String PLUGINS_FOLDER = "plugins";
    static final String STORAGE_FOLDER = "felix-cache";
    /** Packages a bundle loads from the application rather than from itself or its imports. */
    static final String BOOT_DELEGATION = "com.talrarex.*,com.valdador.*,org.enhydra.*,org.springframework.*,"
            + "org.hibernate.*,org.slf4j.*,org.apache.log4j.*,com.fasterxml.jackson.*,org.joda.time.*,"
            + "javax.*,sun.*,com.sun.*";

    @Autowired
    private ApplicationContext applicationContext;

    /** Registered by the listener; without it the system property of the home directory is read. */
    @Autowired(required = false)
    private HomeDirectory homeDirectory;

    private Framework framework;
    /**
     * The lock must be held while iterating, which is a rule of Collections.synchronizedMap; hence
     * the synchronized(plugins) blocks. Start order is kept, which is jar-name order.
     */
    private final Map<String, OsgiPlugin> plugins = Collections.synchronizedMap(new LinkedHashMap<String, OsgiPlugin>());

    /**
     * Starts Felix with the bundles of the plugin folder. Without a known home directory no
     * container starts and no plugin runs; a bundle that fails to install or start is logged and
     * left out.
     */
    public synchronized void startOsgiContainer() throws BundleException, IOException {
        // A second start is a no-op.
        if (framework != null) {
            log.warn("The plugin container is already started");
            return;
        }
        Path home = homeLocation();
        if (home == null) {
            log.warn("No home directory is known, so no plugins are started");
            return;
        }
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, home.resolve(STORAGE_FOLDER).toString());
        // The cache is cleared when the framework is first initialised, so jars changed in the
        // folder are installed anew instead of being reused from the cache.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Boot delegation goes to the framework's class loader rather than the JVM's boot loader.
        // Without this, the application's packages in BOOT_DELEGATION would not resolve.
        config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, BOOT_DELEGATION);
        // Felix would otherwise replace the JVM-wide URL handler factory, which the host owns.
        config.put("felix.service.urlhandlers", "false");
        framework = new FrameworkFactory().newFramework(config);
        framework.init();
        framework.start();
        log.info("Plugin container started, storage in " + config.get(Constants.FRAMEWORK_STORAGE));

        // Services are registered before any bundle starts, so plugins find them when they
        // activate.
        registerProvidedServices();
        List<Bundle> bundles = installBundles(home.resolve(PLUGINS_FOLDER));
        for (Bundle bundle : bundles) {
            startPlugin(bundle);
        }
    }

    /**
     * Closes the plugins' contexts and stops the container.
     */
    @PreDestroy
    public synchronized void stopOsgiContainer() throws BundleException, InterruptedException {
        if (framework == null) {
            return;
        }
        // Contexts are closed before the framework stops, so plugin beans' destroy callbacks still
        // have their bundle class loaders.
        synchronized (plugins) {
            for (OsgiPlugin plugin : plugins.values()) {
                plugin.context.close();
            }
            plugins.clear();
        }
        framework.stop();
        // Waits at most 30 s; framework is cleared even when the stop has not finished by then.
        framework.waitForStop(30000);
        framework = null;
        log.info("Plugin container stopped");
    }

    @Override
    public Plugin getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    @Override
    public boolean isActive(String pluginId) {
        OsgiPlugin plugin = plugins.get(pluginId);
        // The bundle may have been stopped through OSGi since it was listed, so its current state
        // is checked.
        return plugin != null && plugin.bundle.getState() == Bundle.ACTIVE;
    }

    @Override
    public Collection<Plugin> getPlugins() {
        synchronized (plugins) {
            // A copy taken under the map's lock.
            return new ArrayList<Plugin>(plugins.values());
        }
    }

    private Path homeLocation() {
        if (homeDirectory != null) {
            return homeDirectory.getLocation();
        }
        String location = System.getProperty(HomeDirectory.SYSTEM_PROPERTY);
        // A blank property counts as unknown, so no container starts.
        return StringUtils.hasText(location) ? Paths.get(location.trim()) : null;
    }

    private void registerProvidedServices() {
        for (String beanName : applicationContext.getBeanNamesForAnnotation(Provides.class)) {
            Provides provides = applicationContext.findAnnotationOnBean(beanName, Provides.class);
            // Each bean is created here if it was not yet, and is offered under the interface that
            // Provides names, without properties.
            framework.getBundleContext().registerService(provides.value().getName(), applicationContext.getBean(beanName), null);
        }
    }

    /**
     * Installs every jar of the folder, in the order of their names, before any starts, so that
     * bundles may import each other's packages.
     */
    private List<Bundle> installBundles(Path folder) throws IOException {
        List<Bundle> bundles = new ArrayList<Bundle>();
        if (!Files.isDirectory(folder)) {
            log.info("No plugin folder " + folder);
            return bundles;
        }
        List<Path> jars = new ArrayList<Path>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.jar")) {
            for (Path jar : stream) {
                jars.add(jar);
            }
        }
        // Sorted by path text: "a-2.jar" comes before "b-1.jar", and "plugin10.jar" before
        // "plugin2.jar".
        Collections.sort(jars);
        for (Path jar : jars) {
            try {
                // The location is the jar's file URI; installing a location that is already
                // installed gives back the existing bundle.
                bundles.add(framework.getBundleContext().installBundle(jar.toUri().toString()));
            } catch (BundleException e) {
                log.error("Plugin " + jar + " could not be installed", e);
            }
        }
        return bundles;
    }

    private void startPlugin(Bundle bundle) {
        // Fragments cannot be started and attach to their host, so they get no context of their
        // own.
        if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null) {
            return;
        }
        try {
            bundle.start();
            // A bundle's class loader exists only once it is resolved, which start has done.
            ClassLoader classLoader = bundle.adapt(BundleWiring.class).getClassLoader();
            GenericApplicationContext context = createContext(bundle, classLoader);
            // Keyed by symbolic name; a later bundle with the same name replaces the earlier
            // entry.
            plugins.put(bundle.getSymbolicName(), new OsgiPlugin(bundle, classLoader, context));
            log.info("Plugin " + bundle.getSymbolicName() + " " + bundle.getVersion() + " started");
        } catch (Exception e) {
            log.error("Plugin " + bundle.getLocation() + " could not be started", e);
        }
    }

    /**
     * A context of the bundle's own concrete top-level classes annotated as Spring components
     * (read from their bytes, so other classes are not loaded), with annotation config.
     */
    private GenericApplicationContext createContext(Bundle bundle, ClassLoader classLoader) throws IOException {
        GenericApplicationContext context = new GenericApplicationContext();
        // The application context as parent lets plugin beans autowire application beans.
        context.setParent(applicationContext);
        context.setClassLoader(classLoader);
        context.setDisplayName("Plugin " + bundle.getSymbolicName());
        // Without these processors, @Autowired and similar annotations on plugin beans would be
        // ignored.
        AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
        SimpleMetadataReaderFactory readerFactory = new SimpleMetadataReaderFactory(classLoader);
        AnnotationBeanNameGenerator nameGenerator = new AnnotationBeanNameGenerator();
        // Searches the bundle and its attached fragments, not its imports. It returns null when
        // nothing matches.
        Enumeration<URL> entries = bundle.findEntries("/", "*.class", true);
        while (entries != null && entries.hasMoreElements()) {
            MetadataReader reader = readerFactory.getMetadataReader(new UrlResource(entries.nextElement()));
            AnnotationMetadata metadata = reader.getAnnotationMetadata();
            // Skips abstract classes, interfaces and non-static inner classes. isAnnotated also
            // counts meta-annotations, so @Service and @Repository classes qualify.
            if (metadata.isConcrete() && metadata.isIndependent() && metadata.isAnnotated(Component.class.getName())) {
                ScannedGenericBeanDefinition definition = new ScannedGenericBeanDefinition(reader);
                AnnotationConfigUtils.processCommonDefinitionAnnotations(definition);
                // The name comes from the annotation's value, or else the decapitalised short
                // class name.
                context.registerBeanDefinition(nameGenerator.generateBeanName(definition, context), definition);
            }
        }
        // Creates the singletons; a failure propagates to startPlugin's catch.
        context.refresh();
        return context;
    }

    private static class OsgiPlugin implements Plugin {

        private final Bundle bundle;
        private final ClassLoader classLoader;
        private final GenericApplicationContext context;

        OsgiPlugin(Bundle bundle, ClassLoader classLoader, GenericApplicationContext context) {
            this.bundle = bundle;
            this.classLoader = classLoader;
            this.context = context;
        }

        @Override
        public String getId() {
            return bundle.getSymbolicName();
        }

        @Override
        public ClassLoader getClassLoader() {
            return classLoader;
        }

        @Override
        public ApplicationContext getContext() {
            return context;
        }
    }
}

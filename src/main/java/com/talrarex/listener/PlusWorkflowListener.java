/*
 * Starts and stops the web application, and passes HTTP session events to SessionManager. On
 * startup it rewrites several library classes with Javassist, resolves the home directory and
 * config, and sets up logging and Tomcat's cookie handling. It then builds data sources from one
 * of two sources: the home-directory database config when the home directory is explicitly set,
 * otherwise a JNDI resource plus a Shark_Conf file. The resulting Shark properties feed the
 * upgrader, Shark and the Spring context, and then the startup hooks, plugins and startup audit
 * run. On shutdown it logs an audit and closes the Spring context, the Hikari pools and any
 * embedded database that startup recorded in a static field.
 */
package com.talrarex.listener;

import com.google.common.base.Preconditions;
import com.talrarex.database.DataBaseValidator;
import com.talrarex.security.PlusWorkflowCookieProcessor;
import com.talrarex.util.PlusWorkflow;
import com.talrarex.util.SessionManager;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.core.OsgiPluginFramework;
import com.valdador.pwfl.SystemContext;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.config.home.HomeDirectoryResult;
import com.valdador.pwfl.config.logging.Log4jConfigurationSource;
import com.valdador.pwfl.config.logging.Log4jConfigurer;
import com.valdador.pwfl.core.PlusworkflowPostStartupHook;
import com.valdador.pwfl.core.PlusworkflowStartupHook;
import com.valdador.pwfl.dashboard.internal.gadget.SystemGadgetsGenerator;
import com.valdador.pwfl.database.ConnectionPoolFactory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.PluginDataSourceFactory;
import com.valdador.pwfl.database.XpdlDataSourceFactory;
import com.valdador.pwfl.database.dods.SharkDataSourceConfig;
import com.valdador.pwfl.database.embedded.EmbeddedDatabase;
import com.valdador.pwfl.database.shark.SharkDatabaseProperties;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.experimental.ExperimentalConfiguration;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.upgrade.SystemUpgrader;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.locking.LockingToolAgentManager;
import com.valdador.pwfl.xpdl.SharkOverwriteUtil;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.bytecode.Descriptor;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.sql.DataSource;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.catalina.Context;
import org.apache.catalina.Globals;
import org.apache.catalina.util.ServerInfo;
import org.apache.catalina.webresources.StandardRoot;
import org.enhydra.shark.Shark;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.StringUtils;
import org.springframework.util.SystemPropertyUtils;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.util.Log4jWebConfigurer;

@Slf4j
public class PlusWorkflowListener implements ServletContextListener, HttpSessionListener {

	/**
	 * Static so that contextDestroyed can stop the database that getDatabaseConfig started. It
	 * stays empty on the legacy path, or when the database config already names a connection.
	 */
	public static Optional<EmbeddedDatabase> embeddedDatabase = Optional.empty();

	/**
	 * One loader serves both init at startup and closeWebApplicationContext at shutdown, so
	 * shutdown closes the same Spring context that startup created.
	 */
	private final PlusWorkflowContextLoader contextLoader;
	
	public PlusWorkflowListener() {
		contextLoader = new PlusWorkflowContextLoader();
	}
	
	/**
	 * The order of steps matters. The bytecode rewrites come first, because Javassist's toClass
	 * fails once a class is already loaded by that loader. Data sources are bound and validated
	 * before the upgrader and Shark use them. The Spring context exists before any
	 * SpringContext.getBean call. Any failure is logged and rethrown, with checked exceptions
	 * wrapped in RuntimeException, so the container sees the failed start.
	 */
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		try {
			// Captured first so the startup audit covers the whole boot.
			Date startDate = getJvmStartDate();
			overwriteStrutsConfigLoad();
			overwriteDocx4jAlpha();
			registerHibernateNVarcharType();
			ServletContext servletContext = sce.getServletContext();
			SystemContext.init(servletContext);
			HomeDirectoryResult homeDirectoryResult = HomeDirectory.resolve(servletContext);
			HomeDirectory homeDirectory = homeDirectoryResult.homeDirectory();
			Config config = Config.read(homeDirectory);
			Environment.setupEnvironment(config);
			ExperimentalConfiguration.initialize();
			// The returned source is used only to choose the log message in the switch below.
			Log4jConfigurationSource log4jSource = Log4jConfigurer.configure(homeDirectory);
			log.info("Resolved home directory to [{}] using {} strategy", homeDirectoryResult.getPath(), homeDirectoryResult.getStrategy());
			switch (log4jSource) {
				case HOME_DIRECTORY:
					log.info("Configured Log4j using file in Home Directory [{}]", homeDirectory.getLocation());
					break;
				case DEFAULT_XML:
					log.info("Configured Log4j using default log4j2.xml file");
					break;
			}
			setCookieProcessor(servletContext);
			// setupHomeDir also rejects a leftover Shark_Conf parameter or JNDI resource, so the
			// two configurations cannot be mixed.
			Properties sharkConfig = config.getHomeDirectory().isExplicitlySet()
					? setupHomeDir(servletContext, config)
					: setupLegacy(servletContext);
			new DataBaseValidator().validateDatabase();
			SystemUpgrader.setSharkConf(sharkConfig);
			SystemUpgrader upgrader = new SystemUpgrader();
			// The pre-initialize upgrade runs before Shark is configured. upgradePostInitialize
			// waits until the Spring context, plugins and saved logger settings are in place.
			upgrader.upgradePreInitialize();
			SharkOverwriteUtil.overwriteXmlInterfaceConstructor(getClass());
			SharkOverwriteUtil.overwriteSharkEngineManagerInit(getClass());
			SharkOverwriteUtil.overwriteSharkUtilities(getClass());
			SharkOverwriteUtil.overwriteGetDriverPropertyMethod(getClass());
			// Must run before Shark.configure, which reads these properties.
			setupSystemProperties(sharkConfig);
			Shark.configure(sharkConfig);
			XpdlPackageManager.getInstance().getXmlInterface().resolveAndCachePackagesFileNames();
			contextLoader.init(config, servletContext);
			PlusWorkflow.configure(sce.getServletContext());
			// Needs the Spring context and the system parameter finder, so it can only run after
			// contextLoader.init and PlusWorkflow.configure.
			overwriteSharkProperties();
			HookRegistry hookRehistry = SpringContext.getBean(HookRegistry.class);
			hookRehistry.invoke(PlusworkflowStartupHook.class).startup();
			SpringContext.getBean(ElasticQueueService.class).onSystemConfigured();
			SpringContext.getBean(OsgiPluginFramework.class).startOsgiContainer();
			Log4jConfigurer.loadSavedLoggersConfiguration();
			upgrader.upgradePostInitialize();
			SpringContext.getBean(SystemGadgetsGenerator.class).generate();
			hookRehistry.invoke(PlusworkflowPostStartupHook.class).postStartup();

			ManualAuditBuilder
					.getInstance()
					.type(AuditTypes.AUDIT_SYSTEM_STARTED)
					.success(true)
					.started(startDate)
					.stopped(new Date())
					.build()
					.log();
		}
		catch (RuntimeException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		catch (Exception e) {
			// Checked exceptions are wrapped, since contextInitialized cannot declare them.
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
		catch (Error e) {
			// Errors are also logged before rethrowing, for example a LinkageError raised by one
			// of the class rewrites.
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Always sets the tool agent manager class. The prepared-statement limit of "0" is added only
	 * when SharkDataSourceConfig is bound, which happens only in setupHomeDir.
	 */
	private void setupSystemProperties(Properties sharkConfig) {
		sharkConfig.put("ToolAgentManagerClassName", LockingToolAgentManager.class.getName());
		if (SharkDataSourceConfig.isBound()) {
			sharkConfig.put("DatabaseManager.DB.sharkdb.Connection.MaxPreparedStatements", "0");
		}
	}

	/**
	 * Compare date from system with date from jvm
	 * Used for audit - to save exact boot system time
	 * @return JVM start date, or the current date if the JVM start date is later
	 */
	private Date getJvmStartDate() {
		// If the clock was stepped back after launch, for example a JVM start of 5000 ms against a
		// current time of 4000 ms, 4000 is returned. The audit's start time then never falls after
		// its stop time.
		Long currentDateInMillis = new Date().getTime();
		Long jvmStartDateInMillis = ManagementFactory.getRuntimeMXBean().getStartTime();
		if(jvmStartDateInMillis <= currentDateInMillis) {
			return new Date(jvmStartDateInMillis);
		}
		return new Date(currentDateInMillis);
	}

	@SneakyThrows
	private void overwriteDocx4jAlpha() {
		ClassPool pool = ClassPool.getDefault();
		// Adds the class path seen by this class's loader, so the default pool can find library
		// classes inside the web application rather than only on the system path.
		ClassClassPath classPath = new ClassClassPath(this.getClass());
		pool.insertClassPath(classPath);
		// The imports let the source text below use short names such as RenderedImage,
		// GraphicsUtil and AlphaRasterImage.
		pool.importPackage("java.awt.image");
		pool.importPackage("org.apache.xmlgraphics.image");
		pool.importPackage("org.apache.fop.pdf");
		CtClass cc = pool.get("org.apache.fop.render.pdf.ImageRenderedAdapter");
		CtMethod m1 = cc.getDeclaredMethod("setup");
		m1.setBody("{RenderedImage ri = getImage().getRenderedImage(); "
				+ "super.setup($1); "
				+ "ColorModel orgcm = ri.getColorModel(); "
				+ "if (orgcm.hasAlpha() && orgcm.getTransparency() == ColorModel.TRANSLUCENT) { "
				+ "$1.getProfile().verifyTransparencyAllowed(image.getInfo().getOriginalURI()); "
				+ "Raster raster = GraphicsUtil.getAlphaRaster(ri); "
				+ "if (raster != null) { "
				+ "AlphaRasterImage alphaImage = new AlphaRasterImage(\"Mask:\" + getKey(), raster); "
				+ "this.softMask = $1.addImage(null, alphaImage).makeReference(); "
				+ "}"
				+ "}"
				+ "}");
		// Defines the changed class in the current loader. Any earlier load of
		// ImageRenderedAdapter would make this step fail.
		cc.toClass();
	}

	@SneakyThrows
	private void overwriteStrutsConfigLoad() {
		ClassPool pool = ClassPool.getDefault();
		ClassClassPath classPath = new ClassClassPath(this.getClass());
		pool.insertClassPath(classPath);
		CtClass cc = pool.get("org.apache.struts.config.FormPropertyConfig");
		CtMethod m1 = cc.getDeclaredMethod("setSize");
		m1.insertBefore("if( $1 == -1){ "
				+ "$1 = com.valdador.pwfl.administration.configuration.SystemProperties.getLong( "
				+ "com.valdador.pwfl.administration.configuration.DefinedSystemParameter.STRUTS_FORM_SIZE ).intValue(); }");
		cc.toClass();
	}

	/**
	 * Appends a call to the no-argument Hibernate Dialect constructor that maps
	 * java.sql.Types.NVARCHAR to Hibernate's string type. Dialect subclasses reach this code
	 * through their implicit super() call.
	 */
	private void registerHibernateNVarcharType() {
		
		Exceptions.safe(() -> 
		{
			// zmiana w konstruktorze org.hibernate.dialect.Dialect - registerHibernateType
			ClassPool pool = ClassPool.getDefault();
			ClassClassPath classPath = new ClassClassPath(this.getClass());
			pool.insertClassPath(classPath);
			
			CtClass cc = pool.get("org.hibernate.dialect.Dialect");
			CtConstructor c = cc.getConstructor( Descriptor.ofConstructor( new CtClass[] {} ) );
					
			
			c.insertAfter("registerHibernateType( "
					+ "java.sql.Types.NVARCHAR, "
					+ "org.hibernate.type.StandardBasicTypes.STRING.getName() );");
			
			cc.toClass();
		});
	}

	/**
	 * Takes the text before the first dot of the server number as the major version. For 8 and
	 * above, it reaches the Tomcat Context through the StandardRoot stored under the resources
	 * attribute and installs PlusWorkflowCookieProcessor. For older versions it only logs a
	 * warning.
	 */
	private void setCookieProcessor(ServletContext servletContext) {
		String serverVersion = ServerInfo.getServerNumber();
		String majorVersionToken = serverVersion.substring(0, serverVersion.indexOf('.'));
		int majorVersion = Integer.parseInt(majorVersionToken);
		if(majorVersion >= 8) {
			StandardRoot sr = (StandardRoot) servletContext.getAttribute(Globals.RESOURCES_ATTR);
			Context standardContext = sr.getContext();
			standardContext.setCookieProcessor(new PlusWorkflowCookieProcessor());
		}else {
			log.warn("Wersja Tomcat'a jest niższa niż 8 (obecna: "
					+ majorVersion + "), pomijanie dodatkowego przetwarzania ciasteczek.");
		}
	}

	@SneakyThrows
	private Properties setupLegacy(ServletContext servletContext) {
		DataSource tomcatDatasource = getLegacyDataSource().get();
		logTomcatDatasourceConnectionInfo(tomcatDatasource);
		DataSourceFactory.bindDataSource(tomcatDatasource);
		XpdlDataSourceFactory.bindDataSource(tomcatDatasource);
		
		String sharkConfPath = servletContext.getInitParameter("Shark_Conf");
		File sharkConf = new File(sharkConfPath);
		// A relative Shark_Conf is resolved against the web application root, and cleanPath
		// normalises the joined path. For example, root "/app/" and "conf/Shark.conf" give
		// "/app/conf/Shark.conf".
		if (!sharkConf.isAbsolute()) {
			sharkConf = new File(StringUtils.cleanPath(servletContext.getRealPath("/") + sharkConfPath));
		}
		Properties sharkConfProps = PropertiesLoaderUtils.loadProperties(new FileSystemResource(sharkConf));
		overwriteSharkRootDirProp(sharkConf, sharkConfProps);
		return sharkConfProps;
	}

	/**
	 * Reads each field by reflection from the concrete data source class. A property that cannot
	 * be read is logged as a warning and skipped, so the remaining properties are still logged.
	 */
	public static void logTomcatDatasourceConnectionInfo(DataSource dataSource) {
		for (String databaseProperty: new String[]{"driverClassName", "url", "username"}) {
            try {
                log.info("Database {}: {}", databaseProperty, readPrivateStringProperty(dataSource, databaseProperty));
            } catch (Exception ex) {
                log.warn("Cannot read database property: {}", databaseProperty);
            }
        }
	}

	/**
	 * getDeclaredField searches only the object's own class. A field inherited from a superclass
	 * therefore throws NoSuchFieldException, and a non-String value throws ClassCastException.
	 */
	private static String readPrivateStringProperty(Object obj, String propertyName)
			throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException {
		Field field = obj.getClass().getDeclaredField(propertyName);
		field.setAccessible(true);
		return (String) field.get(obj);
	}
	
	@SneakyThrows
	private Properties setupHomeDir(ServletContext servletContext, Config config) {
		Preconditions.checkState(servletContext.getInitParameter("Shark_Conf") == null, 
				"Init parameter [Shark_Conf] defined in web.xml should be removed when using home-directory based configuration");
		Preconditions.checkState(!getLegacyDataSource().isPresent(),
				"Resource [PlusWorkflowResource] defined in context.xml and web.xml should be removed when using home-directory based configuration");
		DatabaseConfig dbConfig = getDatabaseConfig(config);
		logDatabaseHomeConfigConnectionInfo(dbConfig);
		DataSource systemDataSource = ConnectionPoolFactory.createSystemDataSource(dbConfig);
		DataSourceFactory.bindDataSource(systemDataSource);
		DataSource pluginDataSource = ConnectionPoolFactory.createPluginDataSource(dbConfig);
		PluginDataSourceFactory.bindDataSource(pluginDataSource);
		DataSource xpdlDataSource = ConnectionPoolFactory.createXpdlDataSource(dbConfig);
		XpdlDataSourceFactory.bindDataSource(xpdlDataSource);
		SharkDataSourceConfig.bindDatabaseConfig(dbConfig);
		// loadAllProperties merges every class path resource with this name.
		Properties sharkConf = PropertiesLoaderUtils.loadAllProperties("config-defaults/PlusWorkflow.conf");
		Path plusworkflowConf = config.getHomeDirectory().path("config/PlusWorkflow.conf");
		if(Files.exists(plusworkflowConf)) {
			log.info("Found [config/PlusWorkflow.conf] - overwriting shark properties");
			PropertiesLoaderUtils.fillProperties(sharkConf, new FileSystemResource(plusworkflowConf.toFile()));
		}
		SharkDatabaseProperties.init(sharkConf, dbConfig);
		// Each value is cast to String before placeholder resolution, so every value must be a
		// string here.
		sharkConf.replaceAll((key, value) -> SystemPropertyUtils.resolvePlaceholders((String) value));
		// The root directory is taken from config/PlusWorkflow.conf's folder even when that file
		// does not exist.
		overwriteSharkRootDirProp(plusworkflowConf.toFile(), sharkConf);
		return sharkConf;
	}

	private void logDatabaseHomeConfigConnectionInfo(DatabaseConfig config) {
		DatabaseConfig.Connection connection = config.connection();
		log.info("Database driverClassName: {}", connection.getType().driverClassName());
		log.info("Database url: {}", connection.getConnectionUrl());
		log.info("Database username: {}", connection.getUsername());
	}

	/**
	 * The canonical path resolves ".." and symbolic links but can throw IOException. In that case
	 * the absolute path is used instead.
	 */
	private void overwriteSharkRootDirProp(File sharkConf, Properties sharkProperties) {
		try {
			sharkProperties.put("RootDirectoryPath", sharkConf.getParentFile().getCanonicalPath());
		}
		catch (Exception ex) {
			sharkProperties.put("RootDirectoryPath", sharkConf.getParentFile().getAbsolutePath());
		}
	}
	
	private DatabaseConfig getDatabaseConfig(Config config) {
		// The embedded database is used only when it is enabled and the connection has no name.
		// Its start result replaces the connection, and the instance is stored for
		// contextDestroyed to stop.
		DatabaseConfig databaseConfig = config.getDatabaseProperties().getDatabaseConfig();
		if(databaseConfig.getEmbedded().isEnabled() && databaseConfig.connection().getName() == null) {
			EmbeddedDatabase embedded = new EmbeddedDatabase(config.getHomeDirectory());
			embeddedDatabase = Optional.of(embedded);
			return databaseConfig.withConnection(embedded.start());
		}
		return databaseConfig;
	}
	
	/**
	 * Only NameNotFoundException maps to empty; other naming errors propagate. Both setupLegacy
	 * and the check in setupHomeDir use this same lookup.
	 */
	private Optional<DataSource> getLegacyDataSource() throws NamingException {
		try {
			InitialContext initialContext = new InitialContext();
			return Optional.of((DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource"));
		} catch (NameNotFoundException e) {
			return Optional.empty();
		}
	}
	
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		try {
			ManualAuditBuilder
					.getInstance()
					.type(AuditTypes.AUDIT_SYSTEM_STOPPED)
					.success(true)
					.build()
					.log();
		}
		catch (Exception ex) {
			log.error("Cannot log system stopped audit: " + ex.getMessage());
		}
		PlusWorkflow.shutdown();
		contextLoader.closeWebApplicationContext(sce.getServletContext());
		// Each factory may hold no data source. Only Hikari pools are closed; data sources of any
		// other type are left open.
		DataSourceFactory.findDataSource().ifPresent(this::closeDataSource);
		PluginDataSourceFactory.findDataSource().ifPresent(this::closeDataSource);
		XpdlDataSourceFactory.findDataSource().ifPresent(this::closeDataSource);
		embeddedDatabase.ifPresent(EmbeddedDatabase::stop);
		Log4jWebConfigurer.shutdownLogging(sce.getServletContext());
	}
	
	private void closeDataSource(DataSource dataSource) {
		if(dataSource instanceof HikariDataSource) {
			((HikariDataSource) dataSource).close();
		}
		
	}

	@Override
    public void sessionCreated(HttpSessionEvent se) {
        SessionManager.onCreate(se);
	}
	
	@Override
    public void sessionDestroyed(HttpSessionEvent se) {
        SessionManager.onDestroy(se);
	}
	
	/**
	 * init must set config before Spring calls createWebApplicationContext, because the anonymous
	 * context reads that field while loading its bean definitions.
	 */
	private static class PlusWorkflowContextLoader extends ContextLoader {

		Config config; 
		
		WebApplicationContext init(Config config, ServletContext servletContext) {
			this.config = config;
			return initWebApplicationContext(servletContext);
		}
		
		@Override
		protected WebApplicationContext createWebApplicationContext(ServletContext sc) {
			XmlWebApplicationContext applicationContext = new XmlWebApplicationContext() {
				@Override
				protected void loadBeanDefinitions(DefaultListableBeanFactory beanFactory)
						throws BeansException, IOException {
					// After the XML definitions load, the config is registered as the singleton
					// "plusworkflowConfig". HomeDirectory becomes injectable by type without being
					// declared as a bean.
					super.loadBeanDefinitions(beanFactory);
					beanFactory.registerSingleton("plusworkflowConfig", config);
					beanFactory.registerResolvableDependency(HomeDirectory.class, config.getHomeDirectory());
				}
				
			};
			return applicationContext;
		}
		
	}

	/* Nadpisanie wartości SystemParameters z bazy do Shark'a po postawieniu kontekstu systemu
	 */
	private void overwriteSharkProperties() throws Exception {
		// Edits the properties object held inside the running Shark instance, so the database
		// values take effect without configuring Shark again.
		Properties configuredProperties = getSharkProperties();
		SystemParameterFinder finder = FinderFactory.getSystemParameterFinder();
		List<Category> categories = finder.getAllCategories("systemParameters");
		for (Category category : categories) {
			for (SystemParameter parameter : category.getSystemParameters()) {
				Object value = parameter.getValue();
				if (value != null) {
					// replace changes only keys Shark already has. A parameter whose key is
					// missing from Shark's properties is ignored, and one with a null value is
					// skipped.
					configuredProperties.replace(parameter.getKey(), value.toString());
				}
			}
		}

		// Unlike the loop above, put adds these keys even when Shark's properties lack them.
		String supportedLanguages = SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES);
		configuredProperties.put(DefinedSystemParameter.SUPPORTED_LANGUAGES.getKey(), supportedLanguages);

		String adminPassword = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
		// The same administrator password is written under both keys.
		configuredProperties.put("DEFAULT_ADMINISTRATOR_PASSWORD", adminPassword);
		configuredProperties.put("SchedulerToolAgent.sharkPassword", adminPassword);
	}

	/**
	 * getDeclaredField looks up "properties" on the runtime class of the Shark instance, and the
	 * field's value is returned directly to the caller.
	 */
	private Properties getSharkProperties() throws NoSuchFieldException, IllegalAccessException {
		Shark shark = Shark.getInstance();
		Field properties = shark.getClass().getDeclaredField("properties");
		properties.setAccessible(true);
		return (Properties) properties.get(shark);
	}

}

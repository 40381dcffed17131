/*
 * Brings the application up once per process and tears it down again. configure runs a fixed
 * sequence of startup steps: SQL dialect, native database layer, license and trial checks, the
 * activity acceptance pool, scheduled tasks, periodic timers, mail senders and translation
 * bundles. shutdown stops the pools, the Elasticsearch queue and the timers. Each Timer this class
 * creates is kept in the static timers list so shutdown can cancel it. Server mode decides part of
 * the work: scheduled tasks, deadline notifications and document expiration checks start only on a
 * MASTER instance. Both entry points are synchronized on the class and guarded by static flags, so
 * repeated calls only log.
 */
package com.talrarex.util;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.email.buffer.BufferedMailSender;
import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.documents.DocumentExpirationUtils;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.EmailServiceImpl;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.concurrent.DumpThreadStateTask;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.enhydra.shark.state.ThreadStateManager;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.export.strategy.PoiTempFileCreationStrategy;
import com.valdador.pwfl.indexer.client.config.ElasticHealthCheckTimerTask;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.LicenseData;
import com.valdador.pwfl.license.LicenseTimerTask;
import com.valdador.pwfl.license.trial.TrialLicense;
import com.valdador.pwfl.license.trial.exception.InvalidTrialEntitiesCount;
import com.valdador.pwfl.license.trial.service.TrialService;
import com.valdador.pwfl.license.trial.timer.TrialTimerTask;
import com.valdador.pwfl.translation.CustomTranslationService;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.TempFilesCleanerTimer;
import com.valdador.pwfl.util.ThreadPoolExecutor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.hibernate.dialect.Dialect;

/**
 * Only static members: it holds process-wide startup state plus the startup and shutdown entry
 * points.
 */
public abstract class PlusWorkflow {
	
	private static Logger logger = Logger.getLogger(PlusWorkflow.class);
	
	/**
	 * Becomes true partway through configure and stays true after shutdown, so configure will not
	 * run the sequence again in the same process.
	 */
	private static boolean systemConfigured = false;
	
	/**
	 * True only while configure is executing; the finally block resets it whether startup succeeds
	 * or fails.
	 */
	private static boolean systemInitializing = false;
	
	/**
	 * Set only after every shutdown step has succeeded, so a shutdown that threw can be attempted
	 * again.
	 */
	private static boolean systemShutdown = false;
	
	/**
	 * Modified only by the private create and start methods, which configure calls while holding
	 * the class lock.
	 */
	private static final List<Timer> timers = new ArrayList<Timer>(5);
	public static char decimalSeparator = '.';
	/**
	 * Filesystem root of the web application, taken from the ServletContext during configure and
	 * copied to XpdlTools.
	 */
	public static String basePath;
	
	/**
	 * The first call that reaches the systemConfigured assignment marks the system configured;
	 * later calls only log. Any Throwable is logged as fatal and rethrown as an Error wrapping it.
	 * If the failure happens before that assignment, a later call runs the whole sequence from the
	 * start.
	 */
	public static final synchronized void configure(ServletContext servletContext) {
		if (!systemConfigured) {
			logger.info("Rozpoczynam konfigurację systemu PlusWorkflow...");
			systemInitializing = true;
			try {
			    logger.info("Ustawienie dialectu hibernate");
			    // The dialect must reach NativeSqlUtils before any of the later steps run native
			    // SQL.
			    Dialect dialect = HibernateUtil.getDialect();
			    NativeSqlUtils.setDialect(dialect);
	
				logger.info("Inicjuję natywne mechanizmy bazy danych...");
				NativeDatabase.getImplementation();
	
				logger.info("Wczytuję licencję systemu...");
				LicenseData licenseData = LicenseAccessor.getInstance(); 
					
				logger.info("Sprawdzam licencję trial systemu...");
				processTrialLicense(licenseData);
	
				logger.info("Konfiguruję pulę wątków akceptacji zadań");
				WfActivityManager.prepareActivityAcceptancePool();
				
			    Experimental experimental = SpringContext.getBean(Experimental.class);
			    if (experimental.hasFeature(ExperimentalFeature.DUMP_THREAD_STATE)) {
					logger.info("Tworzę timer odpowiedzialny za logowanie informacji o stanie wątków ...");
					createDumpThreadStateTimer();
			    }
				
				TomcatService tomcatService = SpringContext.getBean(TomcatService.class);
				// Read once and reused for the three MASTER-only decisions below.
				ServerMode serverMode = tomcatService.getTomcatInstanceParameters().getServerMode();
				if (serverMode == ServerMode.MASTER) {
					logger.info("Tworzę zadania zaplanowane...");
					ScheduledTasksManager.getInstance().init();
				} else {
					logger.info("Pominięto start zadań zaplanowanych ze względu na uruchomienie serwera w trybie slave.");
				}
				
	            logger.info("Tworzę timer odpowiedzialny za sprawdzanie danych licencyjnych...");
	            createLicenseTimer();
	
				logger.info("Tworzę timer odpowiedzialny za optymalizację indeksów silnika Apache Lucene...");		
				createLuceneIndexTimer();	
				
				logger.info("Tworzę timer odpowiedzialny za sprawdzanie danych licencji trial...");
				createTrialTimer();
				
				logger.info("Creating temp files cleaner timer task");
				createTempFilesCleanerTimer();
				
				Boolean activateDeadlineNotifications = SystemProperties.getBoolean(DefinedSystemParameter.ACTIVATE_DEADLINE_NOTIFICATIONS);
				// Deadline notifications need both the system parameter and MASTER mode; either
				// one false skips the timer.
				if(activateDeadlineNotifications && serverMode == ServerMode.MASTER){
					logger.info("Tworzę timer odpowiedzialny za okresowe wysyłanie powiadomień...");
					createNotificationsTimer();
				} else {
					logger.info("Pominięto tworzenie timera odpowiedzialnego za okresowe wysyłanie powiadomień ze względu na uruchomienie serwera w trybie slave");
				}
				
				if (serverMode == ServerMode.MASTER) {
					logger.info(" Tworzę timer odpowiedzialny za sprawdzanie ważności dokumentów");
					createDocExpirationTimer();
				}else {
					logger.info("Pominięto tworzenie timera odpowiedzialnego za sprawdzanie ważności dokumentów ze względu na uruchomienie serwera w trybie slave");
				}
				
				logger.info(" Uruchamiam buforowane wysyłanie wiadomości e-mail");
				startBufferedMailSender();
				
				startEmailTimers();
				
				if (SpringContext.getBean(Experimental.class).hasFeature(ExperimentalFeature.ELASTIC)) {
					logger.info("Tworzę timer odpowiedzialny za sprawdzanie połączenia z Elasticsearch...");
					createElasticHealthCheckTimer();
				}
				
				// Set before the remaining steps, so a failure below still ends in an Error but
				// leaves the system marked configured.
				systemConfigured = true;
				
				logger.info("Zmieniam zadania przetwarzane na błędne...");
				ActivityStatusManagerExtended.restoreProcessingTasks();
				
				logger.info("Usuwam locki na klasach dokumentów...");
				IndexFiles.deleteAllLockFile();
				
				basePath = servletContext.getRealPath("");
				XpdlTools.basePath = basePath;
				// The parameter overrides the default of basePath plus "/bundles/xpdl", so
				// basePath must be assigned first.
				String pathToXpdlBundle = SystemProperties.getString(DefinedSystemParameter.PATH_TO_XPDL_BUNDLE.getKey(), basePath + "/bundles/xpdl");
				I18Nxpdl.initialize(pathToXpdlBundle);
				CustomTranslationService customTranslationService = SpringContext.getBean(CustomTranslationService.class);
				Function<Locale, ResourceBundle> bundleFunction = customTranslationService.getBundleFunction();
				I18NCustom.provideBundleFunction(bundleFunction);
				// Refresh runs only after both the XPDL bundle path and the custom bundle function
				// are in place.
				AbstractI18N.refresh();
				
				PoiTempFileCreationStrategy.setCreationStrategy();
			} catch(Throwable t) {
				if(logger != null) {
					logger.fatal(t.getMessage(), t);
				} else {
					t.printStackTrace();
				}
				throw new Error("Nie udało się zainicjować systemu PlusWorkflow", t);
			} finally {
				systemInitializing = false;
			}
		} else {
			logger.info("System PlusWorkflow został już skonfigurowany lub jest w trakcie konfiguracji");
		}
	}
	
    /**
     * Keeps the trial license consistent with the main license. When the main license is not fully
     * blocked, an active trial (neither disabled nor expired) is replaced by a disabled one. When
     * it is fully blocked, a valid trial is disabled only if the trial service reports the process
     * time as not proper.
     */
    private static void processTrialLicense(LicenseData licenseData) throws Exception, InvalidTrialEntitiesCount {
	    TrialService trialService = SpringContext.getBean(TrialService.class);
	    TrialLicense trialLicense  = trialService.readLicense();
	    
	    if(!licenseData.isAllBlocked()) {
	    	 if(!trialLicense.isDisabled() && !trialLicense.isExpired()) {
	    		 trialService.createDisabledLicense();   	
	    	 }
	    } else if(trialLicense.isValid() && !trialService.isProcessTimeProper()){
	        trialService.createDisabledLicense();
	    }
	}
	
	/**
	 * Turns thread state logging on before the timer starts. The first dump runs after 4 minutes,
	 * then one runs every 5 minutes.
	 */
	private static void createDumpThreadStateTimer() {
	    ThreadStateManager threadStateManager = SpringContext.getBean(ThreadStateManager.class);
	    threadStateManager.enableThreadStateLogging();
	    
		Timer timer = new Timer();
		timers.add(timer);
		TimerTask timerTask = new DumpThreadStateTask();
		
		long delay = Duration.ofMinutes(4).toMillis();
        long period = Duration.ofMinutes(5).toMillis();
        
        timer.scheduleAtFixedRate(timerTask, delay, period);
	}
	
	public static final boolean isSystemConfigured() {
		return systemConfigured;
	}
	
	public static final boolean isSystemInitializing() {
		return systemInitializing;
	}
	
	/**
	 * Runs only after a configure call has set systemConfigured, and only once. The order is: stop
	 * activity acceptance, wait for the Elasticsearch queue to drain, shut down the shared thread
	 * pool, then cancel the timers, the scheduled tasks and the per-configuration email timers.
	 * Any Throwable becomes an Error and leaves systemShutdown false.
	 */
	public static final synchronized void shutdown() {
		if(systemConfigured && !systemShutdown) {
			try {
				logger.info("Zatrzymuję pulę wątków akceptacji zadań...");
				WfActivityManager.terminateActivityAcceptancePool();
				
				ElasticQueueService elasticQueueService = SpringContext.getBean(ElasticQueueService.class);
				// Waits for queued Elasticsearch work before the shared thread pool is shut down
				// below.
				elasticQueueService.awaitQueueTermination();

				ThreadPoolExecutor.shutdown();

				logger.info("Zatrzymuję timery utworzone podczas uruchamiania systemu...");
				for(Timer timer : timers) {
					timer.cancel();
				}
				
				logger.info("Zatrzymuję timery zadań zaplanowanych...");
				ScheduledTasksManager.getInstance().shutdown();
				
				logger.info("Zatrzymuję timery od buforowego wysyłania poczty");
				EmailServiceImpl emailService = SpringContext.getBean(EmailServiceImpl.class);
				emailService.stopAllTimers();
				
				systemShutdown = true;
			} catch(Throwable t) {
				throw new Error("Nie udało się zamknąć systemu PlusWorkflow", t);
			}
		} else {
			logger.info("System PlusWorkflow nie jest uruchomiony");
		}
	}
	
	
	
	/**
	 * Checks document expiration 3 minutes after startup, then once per period. The period is the
	 * DOCUMENT_EXPIRATION_PERIOD system parameter, read in hours.
	 */
	private static void createDocExpirationTimer() {
		Timer timer = new Timer();
		timers.add(timer);
		long delay = 3 * 60 * 1000;//3min
		/*okres sprawdzania w godzinach - mozna zmienic w systemie*/
		Long period = SystemProperties.getLong(DefinedSystemParameter.DOCUMENT_EXPIRATION_PERIOD);
				long lProcessDeadLinePeriod;
		try{
			 // Converts hours to milliseconds: a value of 5 gives 18,000,000 ms.
			 lProcessDeadLinePeriod =  TimeUnit.HOURS.toMillis(period);
		}catch (NumberFormatException e) {
			lProcessDeadLinePeriod = TimeUnit.HOURS.toMillis(5);
		}
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				logger.info("Sprawdzanie ważności dokumentów");
				// The exception is caught inside run because an uncaught one ends the Timer thread
				// and cancels every later run.
				try {
					DocumentExpirationUtils deu = new DocumentExpirationUtils();
					deu.test();
				} catch(Exception e) {
					logger.error(e.getMessage(), e);
				}
				logger.info("Zakończono sprawdzanie ważności dokumentów");
			}
		}, delay, lProcessDeadLinePeriod);
	}
	
	/**
	 * Once a day at 02:00, checks each document class and optimizes its Lucene index when more
	 * than 10,000 files have been indexed since the last optimization.
	 */
	private static void createLuceneIndexTimer() {
		Timer timerIndexOptimize = new Timer();
		timers.add(timerIndexOptimize);
		long lIndexOptimizeDelay = 0;
		long lIndexOptimizePeriod = 86400000; //co 24h 
    	
		Calendar currenTime = Calendar.getInstance();		
		int currentHour = currenTime.get(Calendar.HOUR_OF_DAY);
		int indexOptimizeHOUR = 2;
		int indexOptimizeFileAmount = 10000;
		
		//ustawienie czasu rozpoczecia optymalizacji na godzine indexOptimizeHOUR
		if(currentHour >= indexOptimizeHOUR) {
			// The delay is counted in whole hours from now, so minutes carry over. At 14:37 it is
			// (24-14)+2 = 12 hours, 43,200,000 ms, and the first run is at 02:37.
			lIndexOptimizeDelay = 60*60*1000*((24-currentHour)+indexOptimizeHOUR);
		} else {
			// Before 02:00 the delay is the hours left to 2. At 01:10 that is 1 hour, so the first
			// run is at 02:10.
			lIndexOptimizeDelay = 60*60*1000*(indexOptimizeHOUR-currentHour);
		}  
		
		timerIndexOptimize.scheduleAtFixedRate(
		new TimerTask() {
			@Override
			public void run() {
				try {
					logger.info("###Sprawdzanie potrzeby optymalizacji indeksow.###");
					DBManagement dbManagement = new DBManagement();
					ArrayList<DocClassTable> allDocClasses = dbManagement.GetAllDocClasses();
					// The try wraps the whole loop, so an exception for one class skips the
					// remaining classes until the next daily run.
					for(int i=0;i<allDocClasses.size(); i++) {
						// Each document class has its own sequence named
						// "ssequencer_indexedfiles_" plus the class id, holding the number of
						// files indexed since it was last reset.
						long test = DBManagement.getCurrentSequenceValue("ssequencer_indexedfiles_" + allDocClasses.get(i).getId());
						if(test > indexOptimizeFileAmount) {
							logger.info("Optymalizacja indeksu dla klasy dokumentow o id: " + allDocClasses.get(i).getId());
							logger.info("Ilosc dokumentow dodanych od ostatniej optymalizacji: " + test);
							// The counter is reset before optimize is called, so if optimize
							// throws, the count for that class already starts again from zero.
							DBManagement.resetSequenceValue("ssequencer_indexedfiles_" + allDocClasses.get(i).getId());
						    IndexFiles.optimize(allDocClasses.get(i).getDocClassIndexPath());				            
						} else {
							logger.info("Indeks klasy dokumentow nie wymaga optymalizacji, id: " + allDocClasses.get(i).getId());
							logger.info("Ilosc dokumentow dodanych od ostatniej optymalizacji: " + test);
						}
					}
					logger.info("###Koniec sprawdzania potrzeby optymalizacji indeksow.###");
				}
				catch(Exception e) {
					logger.info("###Koniec sprawdzania potrzeby optymalizacji indeksow z BLEDEM.###");
					logger.error(e.getMessage(), e);
				}
			}
			}, lIndexOptimizeDelay, lIndexOptimizePeriod);
	}

	/**
	 * Processes deadlines 3 minutes after startup and then every 20 minutes; configure creates it
	 * only on a MASTER with deadline notifications enabled.
	 */
	private static void createNotificationsTimer() {
		Timer timerProcessDeadLine = new Timer();
		timers.add(timerProcessDeadLine);
		long lProcessDeadLineDelay = 180000; //opoznienie 3 minuty
		long lProcessDeadLinePeriod = 1200000; //co 20 min.
		timerProcessDeadLine.scheduleAtFixedRate(
		new TimerTask() {
			@Override
			public void run() {
				try {
					Notifications notifications = new Notifications();
					notifications.processDeadline();
			
				}
				catch(Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			}, lProcessDeadLineDelay, lProcessDeadLinePeriod);
	}
	
    /**
     * Checks license data right away and then every 4 hours, which is 14,400,000 ms.
     */
    private static void createLicenseTimer() {
        Timer timer = new Timer();
        timers.add(timer);

        TimerTask timerTask = new LicenseTimerTask();
        long indexOptimizeDelay = 0;
        long indexOptimizePeriod = 4 * 60 * 60 * 1000; // co 4h
        timer.scheduleAtFixedRate(timerTask, indexOptimizeDelay, indexOptimizePeriod);
    }
    
    /**
     * Runs the trial check right away and then every hour, which is 3,600,000 ms.
     */
    private static void createTrialTimer() {
        Timer timer = new Timer();
        timers.add(timer);

        TimerTask timerTask = new TrialTimerTask(SpringContext.getBean(TrialService.class));
        long period = 3600 * 1000; // co 1h
        long delay = 0;
        timer.scheduleAtFixedRate(timerTask, delay, period);
    }
    
    /**
     * The delay equals the period, so the first cleanup runs only after one full period has
     * passed.
     */
    private static void createTempFilesCleanerTimer() {
        Timer timer = new Timer();
        timers.add(timer);

        TimerTask timerTask = new TempFilesCleanerTimer();
        long period = TempFilesCleanerTimer.PERIOD_MS;
        long delay = TempFilesCleanerTimer.PERIOD_MS;
        timer.scheduleAtFixedRate(timerTask, delay, period);
    }
	
	/**
	 * Checks the Elasticsearch connection 3 minutes after startup and then every minute.
	 */
	private static void createElasticHealthCheckTimer() {
        Timer timer = new Timer();
        timers.add(timer);
        
		TimerTask timerTask = new ElasticHealthCheckTimerTask();
		long elasticHealthCheckDelay = 180000; // opóźnienie 3 minuty
		long elasticHealthCheckPeriod = 1 * 60 * 1000; // co minute
		timer.scheduleAtFixedRate(timerTask, elasticHealthCheckDelay, elasticHealthCheckPeriod);
	}
	
	/**
	 * The sender's timer is registered only when the sender is enabled, so shutdown cancels it
	 * along with the others.
	 */
	private static void startBufferedMailSender() {
		BufferedMailSender sender = BufferedMailSender.getInstance();
		if(sender.enabled()) {
			Timer timerMailSender = sender.start();
			timers.add(timerMailSender);
		}
	}
	
	/**
	 * Starts one email timer for each configuration whose buffered sender flag is set; shutdown
	 * stops them through stopAllTimers.
	 */
	private static void startEmailTimers() {
		EmailConfigurationService emailConfigurationService = SpringContext.getBean(EmailConfigurationService.class);
		EmailServiceImpl emailService = SpringContext.getBean(EmailServiceImpl.class);
		
		emailConfigurationService.getAll()
				.stream()
				.filter(EmailConfiguration::getBufferedSender)
				.forEach(emailService::startTimer);
	}
		
}

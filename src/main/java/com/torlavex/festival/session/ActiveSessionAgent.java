package com.torlavex.festival.session;

import com.torlavex.concurrency.ImmutableByConvention;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.identity.InstanceIdentifier;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * This class is used to manage and maintain Active sessions with a DWA Instance
 * by periodically registering them with each visible repository.
 */
@ThreadSafe
@ImmutableByConvention
public class ActiveSessionAgent implements ApplicationListener, Runnable, ApplicationContextAware {

	private final DWASessionController dwaSessionController;
	private volatile int activeSessionAlertIntervalSeconds = 30;
	private volatile InstanceIdentifier instanceIdentifier = null;
	private final List<Urn> visibleRepositoryUrns = new ArrayList<Urn>();
	private volatile boolean live = true;

	private volatile ApplicationContext applicationContext = null;

	/**
	 * Creates an Active Session Agent with DWASessionController, used to
	 * obtain the active session ids to register
	 * 
	 * @param dwaSessionController
	 *            supplies the currently active session ids
	 */
	public ActiveSessionAgent(DWASessionController dwaSessionController) {
		this.dwaSessionController = dwaSessionController;
	}

	/**
	 * Fired when an application event occurs
	 * 
	 * @param applicationEvent
	 *            the event being observed
	 */
	public void onApplicationEvent(ApplicationEvent applicationEvent) {
		// Only a refresh of the context this bean was given starts a thread. Refreshes of other
		// contexts publishing to this listener are ignored. Each matching refresh starts one more
		// thread.
		if (applicationEvent instanceof ContextRefreshedEvent
				&& ((ContextRefreshedEvent) applicationEvent).getApplicationContext().equals(applicationContext)) {
			Thread thisRunner = new Thread(this, "Active Session Agent Thread");
			// A daemon thread so that this loop never keeps the JVM alive.
			thisRunner.setDaemon(true);
			thisRunner.start();
		}

		// Until this event arrives, the interval stays 30 seconds and the repository list is
		// empty, so each pass registers nothing.
		if (applicationEvent instanceof InitialConfigurationEvent) {
			Configuration configuration = ConfigurationImpl.getInstance();
			activeSessionAlertIntervalSeconds = configuration
					.getIntegerProperty(ConfigurationDefinition.IntegerProperty.ACTIVE_SESSIONS_REGISTRATION_SECONDS);
			instanceIdentifier = configuration.getInstanceIdentifier();
			visibleRepositoryUrns.clear();
			visibleRepositoryUrns.addAll(configuration.visibleRepositoryUrns());
		}

		// Clearing live does not interrupt the thread. The loop ends only after the current sleep
		// and registration pass finish.
		if (applicationEvent instanceof ContextClosedEvent
				&& ((ContextClosedEvent) applicationEvent).getApplicationContext().equals(applicationContext))
			live = false;

	}

	/**
	 * This method is implemented as a runnable to register Active Sessions at a
	 * given interval on a separate thread
	 * 
	 */
	public void run() {
		// Set here because run executes on its own thread, not the thread that started it.
		LogContext logContext = new LogContext(null, "ActiveSessionAgent", LogContext.Level.DEBUG);
		PublicContextHolder.setLogContext(logContext);
		// register the active sessions...
		while (live) {
			try {
				// The sleep comes before the first registration, so sessions are first sent one
				// interval after start. The interval is re-read on every pass, so with 30 seconds
				// the thread sleeps 30000 ms.
				Thread.sleep(activeSessionAlertIntervalSeconds * 1000);
				List<String> activeSessions = dwaSessionController.getActiveSessionIds();
				for (Urn repositoryUrn : visibleRepositoryUrns) {
					ServerInterface serverInterface = ServerInterfaceFactory.getFactory(repositoryUrn.getRepositoryId())
							.makeServerInterface(repositoryUrn.getRepositoryId(), "", "");
					// A failure for one repository is logged and skipped, so the remaining
					// repositories are still registered and the loop goes on.
					try {
						serverInterface.registerActiveSessions(instanceIdentifier, activeSessions);
					} catch (Exception e) {
						LogSystem.error(ActiveSessionAgent.class, "Failed to register active sessions: {0} with <{1}>",
								new Object[] { e.getMessage(), repositoryUrn.getRepositoryId() });
					}
				}
			} catch (InterruptedException e) {
				// An interrupt ends registration for good; the loop does not resume.
				live = false;
				LogSystem.error(ActiveSessionAgent.class, "Shutting down active session registration.", new Object[] {
						e.getMessage(), null });
			}
		}

	}

	/**
	 * Sets the application context whose refresh and close events control
	 * the registration thread
	 * 
	 * @param applicationContext
	 */
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

}

package com.torlavex.festival.session;

import com.torlavex.festival.concurrency.ReadWriteLockManager;
import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.RmSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.security.Authentication;
import org.springframework.security.concurrent.ConcurrentSessionControllerImpl;
import org.springframework.security.concurrent.SessionInformation;
import org.springframework.security.concurrent.SessionRegistryUtils;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.ProviderManager;
import org.springframework.security.ui.session.HttpSessionCreatedEvent;
import org.springframework.security.ui.session.HttpSessionDestroyedEvent;

/**
 * Registration and removal in the session registry go through one write lock, and listing goes
 * through its read lock. This keeps getActiveSessionIds from reading a registry that is
 * half-updated.
 */
public class DWASessionController extends ConcurrentSessionControllerImpl implements ApplicationListener,
		ApplicationContextAware {

	/** Used to look up the RMSession Referenced by HttpSession destruction */
	private static final String rmSessionBeanName = "rmsession";

	/** Used to look up the Authentication manager so it can be configured */
	private final static String authenticationManagerBeanName = "userSessionContextAuthenticationManager";

	/**
	 * Synchronises access to the session registry from multiple concurrent
	 * sessions
	 */
	private final ReadWriteLockManager sessionRegistryAccessMutex = new ReadWriteLockManager();

	/** The application context used to look up beans */
	private ApplicationContext applicationContext;

	/**
	 * Registers the session of a successful authentication with the session
	 * registry. Failures are logged.
	 * 
	 * @param authentication
	 *            the token representing the user's authentication details.
	 */
	public void registerSuccessfulAuthentication(final Authentication authentication) {
		// The session id is taken from the authentication before locking. Registry failures are
		// logged and never thrown to the caller.
		final String sessionId = SessionRegistryUtils.obtainSessionIdFromAuthentication(authentication);
		try {
			sessionRegistryAccessMutex.doOperationUnderWriteLock(new ReadWriteLockManager.WriteLockOperation<Boolean>() {
				public Boolean doOperation() throws Throwable {
					getSessionRegistry().registerNewSession(sessionId, authentication);
					return true;
				}
			});
		} catch (Throwable e) {
			LogSystem.error(DWASessionController.class, "Failed to register session <{0}>", new Object[] { e.getMessage() });
		}
	}

	/**
	 * Configures the authentication manager on initial configuration and
	 * handles HTTP session creation and destruction events
	 */
	public void onApplicationEvent(ApplicationEvent applicationEvent) {
		if (applicationEvent instanceof InitialConfigurationEvent) {
			// This is configured not in the context but by Java Code.
			ProviderManager providerManager = (ProviderManager) applicationContext.getBean(authenticationManagerBeanName);
			providerManager.setSessionController(this);

		}

		// Session creation and destruction are handled whether or not the initial configuration
		// has arrived.
		if (applicationEvent instanceof HttpSessionCreatedEvent) {
			sessionCreated((HttpSessionCreatedEvent) applicationEvent);
		} else if (applicationEvent instanceof HttpSessionDestroyedEvent) {
			sessionDestroyed((HttpSessionDestroyedEvent) applicationEvent);
		}
	}

	/**
	 * Logs the creation of a session.
	 * 
	 * @param hse
	 */
	private void sessionCreated(final HttpSessionCreatedEvent hse) {
		final HttpSession session = hse.getSession();
		PublicContextHolder.setLogContext(new LogContext("HttpSessionManagement", session.getId()));
		LogSystem.debug(DWASessionController.class, "Session Creation Fired", new Object[] {});
	}

	/**
	 * When an HTTPSession is destroyed this method will fully close the
	 * rmsession - which is a session bean used to track cached data associated
	 * with the HttpSession.
	 * 
	 * If the {@link HttpSession} is registered, its Authentication will be set
	 * before calling upon the rmsession, the session will be removed from the
	 * registry and the SecurityContextHolder will be cleared afterwards
	 * 
	 * 
	 * @param evt
	 *            The HttpSessionEvent to process
	 */
	private void sessionDestroyed(final HttpSessionDestroyedEvent evt) {
		PublicContextHolder.setLogContext(new LogContext("HttpSessionManagement", evt.getSession().getId()));
		LogSystem.debug(DWASessionController.class, "Session Destruction Occurred {0}", new Object[] { evt.getSession()
				.getId() });
		// The calendar is only used in the debug message below.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(evt.getSession().getCreationTime());

		// Sessions that never authenticated have no registry entry. For them destruction only
		// logs, and neither the rmsession nor the security context is touched.
		final SessionInformation sessionInformation = getSessionRegistry().getSessionInformation(evt.getSession().getId());
		if (null != sessionInformation) {
			SecurityContext securityContext = SecurityContextHolder.getContext();
			Authentication authentication = (Authentication) sessionInformation.getPrincipal();
			// The session's principal is put on the current thread's security context so that
			// closeSession runs as that user. The finally block clears it again.
			securityContext.setAuthentication(authentication);
			try {
				LogSystem.debug(DWASessionController.class, "Creation Time for {0} was {1}",
						new Object[] { evt.getSession().getId(), evt.getSession().getCreationTime(), c.toString() });
				RmSession rmsession = (RmSession) applicationContext.getBean(rmSessionBeanName);
				LogSystem.debug(DWASessionController.class, "Got rmsession - invoking closeSession", new Object[] {});
				rmsession.closeSession(evt.getSession().getId());
			} finally {
				// Registry removal runs even if closeSession throws. Its failures are logged and
				// swallowed so that clearContext below is always reached.
				try {
					try {
						sessionRegistryAccessMutex.doOperationUnderWriteLock(new ReadWriteLockManager.WriteLockOperation<Boolean>() {
							public Boolean doOperation() throws Throwable {
								getSessionRegistry().removeSessionInformation(evt.getSession().getId());
								return true;
							}
						});
					} catch (Throwable e) {
						LogSystem.error(DWASessionController.class, "Failed to remove session <{0}>",
								new Object[] { e.getMessage() });
					}
				} catch (RuntimeException e) {
					// ignored so that the security context is always cleared
				}
				SecurityContextHolder.clearContext();
			}
		}
	}

	/**
	 * This method returns the currently tracked session IDs for the maintenance
	 * service utility.
	 * 
	 * @return The session IDs representing authenticated UI sessions
	 */
	public List<String> getActiveSessionIds() {
		try {
			// The read lock lets several callers list sessions at once while registration and
			// removal wait. On any failure an empty list is returned instead of an exception.
			List<String> sessionIds = sessionRegistryAccessMutex.doOperationUnderReadLock(new ReadWriteLockManager.ReadLockOperation<List<String>>() {
				public List<String> doOperation() throws Throwable {
					List<String> sessionIds = new ArrayList<String>();
					Object[] principals = getSessionRegistry().getAllPrincipals();
					for (Object principal : principals) {
						// Passing false leaves out sessions already marked expired.
						SessionInformation[] sessionInformations = getSessionRegistry().getAllSessions(principal, false);
						for (SessionInformation sessionInformation : sessionInformations) {
							sessionIds.add(sessionInformation.getSessionId());
						}
					}
					return sessionIds;

				}
			});

			// The caller gets a read-only view of the collected ids.
			return Collections.unmodifiableList(sessionIds);
		} catch (Throwable e) {
			LogSystem.error(DWASessionController.class, "Failed to remove session <{0}>", new Object[] { e.getMessage() });
		}
		return new ArrayList<String>();
	}

	/**
	 * Stores a reference to the application context which is needed for
	 * locating beans later in the lifecycle.
	 * 
	 * @param applicationContext
	 *            The Spring application context as provided by the spring
	 *            framework itself.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

}

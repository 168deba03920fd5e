package com.torlavex.dwa.web.mvc.view;

import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.globalisation.GlobalisationUtils;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;
import org.springframework.web.servlet.view.AbstractView;

/**
 * Base class from which all other views extend.
 * <p>Concrete subclasses MUST be annotated as @ThreadSafe.
 * Since this class is immutable this implies they must be immutable
 * so they can be annotated with @Immutable as well
 * {@see "Java Concurrency in Practice"}.
 *
 */
@Immutable
@ThreadSafe
public abstract class BaseView extends AbstractView {
	/**
	 * Final and set only in the constructor, which is what lets subclasses stay immutable and
	 * shared across requests.
	 */
	private final FestivalMessageSource messageSource;
	
	/**
	 * Initialise the view with the global message source.
	 * @param messageSource
	 */
	public BaseView(MessageSource messageSource) {
		// Any Spring MessageSource is accepted, but views use the Festival-specific one found from
		// it.
		this.messageSource = GlobalisationUtils.findFestivalMessageSource(messageSource);
	}
	
	/**
	 * Reference to the global FestivalMessageSource class.
	 * @return The localised message source
	 */
	protected FestivalMessageSource getMessageSource() {
		return messageSource;
	}
}

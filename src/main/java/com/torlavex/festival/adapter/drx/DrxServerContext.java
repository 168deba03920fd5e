package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.datamodel.impl.base.ServerContext;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

@NotThreadSafe
public class DrxServerContext implements ServerContext {


	private static final long serialVersionUID = -4147407247571383628L;
	
	/**
	 * Name of the session cookie whose value toString reports.
	 */
	private static final String DOORS_SESSION_COOKIE_NAME = "DOORSXT_SESSIONID";

	private URI uri;
	private String user;
	private String password;
	private Cookie[] cookies;

	/**
	 * @return the password
	 */
	String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the uri
	 */
	URI getUri() {
		return uri;
	}

	/**
	 * An unparsable stored URI surfaces as an adapter error with reason INVALID_URL rather than a
	 * checked exception.
	 */
	public String getUrl() {
		try {
			return uri.getURI();
		} catch (URIException urie) {
			throw new AdapterException(AdapterException.Reason.INVALID_URL, urie);
		}
	}

	/**
	 * @param uri the uri to set
	 */
	void setUri(URI uri) {
		this.uri = uri;
	}

	/**
	 * @return the user
	 */
	String getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return the cookies
	 */
	Cookie[] getCookies() {
		return cookies;
	}

	/**
	 * @param cookies the cookies to set
	 */
	void setCookies(Cookie[] cookies) {
		this.cookies = cookies;
	}

	@Override
	public String toString() {
		if(cookies != null) {
			for(int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				if(DOORS_SESSION_COOKIE_NAME.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return super.toString();
	}

}

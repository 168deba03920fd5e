package com.torlavex.caf.common.authentication;

/**
 * A user whom the directory authenticated: the directory's id for the user, the user's single sign-on token and name.
 */
public class User {

	private String userID;
	private String token;
	private String userName;

	/**
	 * All three fields stay null until their setters are called; no constructor sets them.
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}

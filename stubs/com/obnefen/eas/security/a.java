// Stand-in for the hosting application server's user principal; the server is not rebuilt.
package com.obnefen.eas.security;

import java.security.Principal;

/**
 * A user of a realm.
 */
public class a implements Principal {

	final String user, realm;

	public a(String user, String realm) {
		this.user = user;
		this.realm = realm;
	}

	public String getName() {
		return user + "@" + realm;
	}
}

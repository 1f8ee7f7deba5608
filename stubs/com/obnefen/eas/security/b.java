// Stand-in for the hosting application server's password credential; the server is not rebuilt.
package com.obnefen.eas.security;

/**
 * A password, held as a private credential of a Subject.
 */
public class b {

	final String password;

	public b(String password) {
		this.password = password;
	}
}

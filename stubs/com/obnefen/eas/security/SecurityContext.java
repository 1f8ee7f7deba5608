// Stand-in for the hosting application server's security context; the server is not rebuilt.
package com.obnefen.eas.security;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

public class SecurityContext {

	/**
	 * Runs the action as the subject; the action's own exception comes out unchanged.
	 */
	public static Object doAs(Subject subject, PrivilegedExceptionAction action) throws Exception {
		try {
			return Subject.doAs(subject, action);
		} catch (PrivilegedActionException e) {
			throw e.getException();
		}
	}
}

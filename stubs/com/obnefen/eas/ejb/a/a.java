// Stand-in for the hosting application server's session context type; the server is not rebuilt.
package com.obnefen.eas.ejb.a;

import javax.ejb.SessionContext;
import javax.management.MBeanServer;

/**
 * The container's session context, through which a bean reaches the server's J2EE management
 * service.
 */
public interface a extends SessionContext {

	J2EEManagementService getJ2EEManagementService();

	interface J2EEManagementService {
		MBeanServer getMBeanServer();
	}
}

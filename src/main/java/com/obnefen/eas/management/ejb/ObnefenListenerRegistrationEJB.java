package com.obnefen.eas.management.ejb;

import com.obnefen.eas.util.management.RemoteNotificationListener;

import java.io.Serializable;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.NotificationFilter;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Session Bean implementation class ObnefenListenerRegistrationEJB
 * 
 */
public class ObnefenListenerRegistrationEJB implements SessionBean {

	private static final Category log = Category
			.getInstance(ObnefenListenerRegistrationEJB.class);

	public ObnefenListenerRegistrationEJB() {
	}

	public void ejbCreate() {
	}

	protected SessionContext sessionContext;

	protected MBeanServer mbeanServer;

	/**
	 * Stores the session context, takes the MBean server from the
	 * container's J2EE management service and hands it to the
	 * notification listener wrappers.
	 * 
	 * @param sc
	 *            the session context of this instance
	 */
	public void setSessionContext(SessionContext sc) {
		sessionContext = sc;
		mbeanServer = ((com.obnefen.eas.ejb.a.a) sessionContext)
				.getJ2EEManagementService().getMBeanServer();
		// The wrapper class keeps only the first server it is given and shares it across all
		// instances. Later calls leave it unchanged.
		NotificationListenerWrapper.setMBeanServer(mbeanServer);
	}

	MBeanServer getMBeanServer() {
		return mbeanServer;
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void ejbRemove() {
	}

	public void addRemoteNotificationListener(ObjectName objectName,
			RemoteNotificationListener listener, NotificationFilter filter,
			Serializable filterData) throws InstanceNotFoundException {
		if (log.isDebugEnabled()) {
			log
					.debug("ObnefenListenerRegistrationEJB.addRemoteNotificationListener on "
							+ objectName);
		}
		// The wrapper is indexed by filterData, which also serves as the handle in forwarded
		// notifications and in later removal. A repeated filterData replaces the earlier wrapper
		// in the index. If the MBean server refuses the listener, the wrapper leaves the index again.
		try {
			mbeanServer.addNotificationListener(objectName,
					NotificationListenerWrapper.create(listener, filterData,
							objectName), filter, filterData);
		} catch (InstanceNotFoundException | RuntimeException e) {
			NotificationListenerWrapper.remove(filterData);
			throw e;
		}
	}

	public void removeRemoteNotificationListener(ObjectName objectName,
			RemoteNotificationListener remoteNotificationListener,
			Serializable filterData) throws InstanceNotFoundException,
			ListenerNotFoundException {
		if (log.isDebugEnabled()) {
			log.debug("Remoing RemoteNotificationListener");
		}
		// The wrapper is found by filterData alone. It leaves the index only after the server
		// removal succeeds; if that throws, the entry stays.
		mbeanServer.removeNotificationListener(objectName,
				NotificationListenerWrapper.lookup(filterData));
		NotificationListenerWrapper.remove(filterData);
		if (log.isDebugEnabled()) {
			log.debug("Did remove RemoteNotificationListener");
		}
	}

	public void forgetClient(
			RemoteNotificationListener remoteNotificationListener) {
		if (log.isDebugEnabled()) {
			log.debug("forgetClient remoteNotificationListener="
					+ remoteNotificationListener);
		}
		// Drops every registration whose client listener equals this one, whatever its handle.
		NotificationListenerWrapper.forget(remoteNotificationListener);
	}
}

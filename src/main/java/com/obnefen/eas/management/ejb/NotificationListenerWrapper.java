/*
 * Forwards notifications from the local MBean server to a remote listener, and passes a
 * client-chosen handle in place of the server's handback. Every wrapper is entered in one static
 * table keyed by that handle, so create, lookup, remove and forget share state across all
 * registrations. forget unregisters every wrapper of one remote listener from the static MBean
 * server and drops it from the table, so setMBeanServer must have run first. After more than 50
 * deliveries in a row fail, a wrapper calls forget on its own listener.
 */
package com.obnefen.eas.management.ejb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * This class is the local side representation of a NotificationListener
 *  which sends all NotifcationEvents to a remote Notication listener.
 */
class NotificationListenerWrapper implements javax.management.NotificationListener {

	static final Category log = Category.getInstance(NotificationListenerWrapper.class);

	/**
	 * Receives each forwarded notification. forget also uses it, through equals, to find all of a
	 * client's wrappers.
	 */
	com.obnefen.eas.util.management.RemoteNotificationListener remoteNotificationListener;

	javax.management.ObjectName objectName;
	/**
	 * The same object is the table key and the handback sent to the remote side.
	 */
	Object handle;
	/**
	 * Counts failed forwards in a row. It is not synchronized.
	 */
	int errorCount;

	/**
	 * Hashtable locks its own get and put. create, remove and forget also lock it, so forget's
	 * scan does not interleave with other changes.
	 */
	static Map handle2wrapper = new Hashtable();

	static MBeanServer mbeanServer;

	static void setMBeanServer(MBeanServer server) {
		// Only the first non-null server is kept; later calls leave it unchanged.
		if (mbeanServer == null) {
			mbeanServer = server;
		}
	}

	static NotificationListenerWrapper create(
			com.obnefen.eas.util.management.RemoteNotificationListener remoteNotificationListener,
			Serializable handle, ObjectName objectName) {

		NotificationListenerWrapper wrapper = new NotificationListenerWrapper(
				remoteNotificationListener, handle, objectName);
		synchronized (handle2wrapper) {
			// An equal handle replaces the earlier table entry.
			handle2wrapper.put(handle, wrapper);
		}

		return wrapper;
	}

	private NotificationListenerWrapper(
			com.obnefen.eas.util.management.RemoteNotificationListener remoteNotificationListener,
			Serializable handle, ObjectName objectName) {
		this.remoteNotificationListener = remoteNotificationListener;
		this.objectName = objectName;
		this.handle = handle;
	}

	static NotificationListenerWrapper lookup(Serializable handle) {
		// Returns null for an unknown handle.
		return (NotificationListenerWrapper) handle2wrapper.get(handle);
	}

	static void remove(Serializable handle) {
		synchronized (handle2wrapper) {
			handle2wrapper.remove(handle);
		}
	}

	static void forget(
			com.obnefen.eas.util.management.RemoteNotificationListener notificationListener) {
		// Keys are gathered first and removed after the scan, because changing a Hashtable while
		// iterating its keySet makes the iterator throw ConcurrentModificationException.
		ArrayList forgottenClients = new ArrayList();
		synchronized (handle2wrapper) {
			Iterator keys = handle2wrapper.keySet().iterator();
			while (keys.hasNext()) {
				Object key = keys.next();
				NotificationListenerWrapper wrapper = (NotificationListenerWrapper) handle2wrapper
						.get(key);

				// notificationListener must not be null, and its equals decides which wrappers
				// match.
				if (notificationListener.equals(wrapper.remoteNotificationListener)) {
					// remove listener

					try {
						// A failed unregistration is only logged; the entry still leaves the
						// table.
						mbeanServer.removeNotificationListener(wrapper.objectName, wrapper);
					} catch (Exception ex) {
						
						log.warn("Unable to remove NotificationListener on "
								+ wrapper.objectName + ", mbeanServer=" + mbeanServer, ex);
					}

					forgottenClients.add(key);

				}
			}

			Iterator forgottenKeys = forgottenClients.iterator();
			while (forgottenKeys.hasNext()) {
				handle2wrapper.remove(forgottenKeys.next());
			}
			if (log.isDebugEnabled()) {
				log.debug("Did remove " + forgottenClients.size() + " NotificationListeners");
			}
		}

	}

	/**
	 * The handback the MBean server supplies is ignored.
	 */
	public void handleNotification(Notification notification, Object handback) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("NotificationListenerWrapper.handleNotification(): before "
						+ "remoteNotificationListener.handleNotification" + "src="
						+ notification.getSource() + ", type=" + notification.getType() + ", msg="
						+ notification.getMessage());

			}

			remoteNotificationListener.handleNotification(notification, handle);
			if (log.isDebugEnabled()) {
				log.debug("handleNotification(): after remoteNotificationListener.handleNotification");
			}
			// The reset means only failures in a row count. For example, 50 failures followed by
			// one success bring the count back to 0.
			errorCount = 0;
		} catch (Exception e) {
			errorCount++;
			// On the 51st failure in a row the count becomes 51, which is above 50, so the
			// listener is forgotten. Failures up to that point are dropped without any log at warn
			// level.
			if (errorCount > 50) {
				if (log.isDebugEnabled()) {
					log
							.debug("Trying to remove call registered listeners, due to an errorCount > 50 (the client is possible dead");
				}
				forget(remoteNotificationListener);
			}
		}
	}
}

/*
 * Declares the remote interface of a listener registration bean. A client adds its
 * RemoteNotificationListener for an MBean's ObjectName with a filter and serializable filter data,
 * removes it again, or passes it to forgetClient.
 */
package com.obnefen.eas.util.management;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.NotificationFilter;
import javax.management.ObjectName;

/**
 * Remote interface of ObnefenListenerRegistrationEJB.
 */
public interface ObnefenListenerRegistration extends EJBObject {

	public void addRemoteNotificationListener(ObjectName objectName,
			RemoteNotificationListener listener, NotificationFilter filter,
			Serializable filterData) throws InstanceNotFoundException, RemoteException;

	/**
	 * Removal takes the listener and the filter data, but not the filter itself.
	 */
	public void removeRemoteNotificationListener(ObjectName objectName,
			RemoteNotificationListener remoteNotificationListener,
			Serializable filterData) throws InstanceNotFoundException,
			ListenerNotFoundException, RemoteException;

	public void forgetClient(RemoteNotificationListener remoteNotificationListener)
			throws RemoteException;
}

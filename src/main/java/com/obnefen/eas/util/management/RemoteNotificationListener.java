package com.obnefen.eas.util.management;

import com.obnefen.eas.api.a.ApiException;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.management.Notification;

/**
 * The client's remote callback, to which the server forwards the notifications of an MBean.
 */
public interface RemoteNotificationListener extends Remote {

	public void handleNotification(Notification notification, Object handback)
			throws RemoteException, ApiException;
}

/*
 * Exported callback the server invokes per notification, handing the notification and handback ID
 * to NotificationSupport for dispatch.
 */
package com.obnefen.eas.util.management;

import com.obnefen.eas.api.a.ApiException;

import java.rmi.RemoteException;

import javax.management.Notification;

public class RemoteNotificationListenerImpl implements RemoteNotificationListener {
	
    public void handleNotification(Notification notification, Object handback) 
	   throws RemoteException,ApiException {

	   NotificationSupport.getInstance().forwardNotificationToClient(notification,handback);
	}

}

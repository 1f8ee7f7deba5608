/*
 * Client-side JMX listener registration that relays notifications through a remote EJB and then
 * delivers them to local listeners. The first addNotificationListener exports one
 * RemoteNotificationListenerImpl for this instance and installs a shutdown hook. Each add then
 * gets a handback for the name and listener pair from NotificationSupport, registers the exported
 * listener with the bean under that handback, and records the local listener against it. The
 * server calls back into the exported object, which resolves the handback to the local listener.
 * Only the HomeHandle survives serialization; the bean and the exported listener are rebuilt on
 * demand.
 */
package com.obnefen.eas.util.management;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.j2ee.ListenerRegistration;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;

public class ListenerRegistrationImpl implements ListenerRegistration {

	/**
	 * Sole non-transient state, used to reach the bean's home whenever the cached bean is absent.
	 */
	HomeHandle handle;
	/**
	 * Cached bean reference, filled lazily by getObnefenListenerRegistration.
	 */
	transient ObnefenListenerRegistration obnefenListenerRegistration;
	/**
	 * Null until the first add; the shutdown hook checks it before contacting the server.
	 */
	transient RemoteNotificationListenerImpl remoteNotificationListener;

	public ListenerRegistrationImpl(HomeHandle aHandle) {
	    handle = aHandle;
	}

	/**
	 * The export lets the server call this object back over RMI; a failed export surfaces as
	 * RemoteException before anything is registered.
	 */
	RemoteNotificationListenerImpl createRemoteNotificationListenerImpl() throws RemoteException {
        RemoteNotificationListenerImpl rNL = new RemoteNotificationListenerImpl();
        // export the listener object
        PortableRemoteObject.exportObject(rNL);
        return rNL;        
	}
	
	public void addNotificationListener(ObjectName name,
                                        NotificationListener listener,
                                        NotificationFilter filter,
                                        Object handback)
	throws InstanceNotFoundException, RemoteException {
       // One exported listener serves every registration of this instance, so registrations are
       // told apart on the server by their handback, not by the listener.
       if (remoteNotificationListener==null) {
               remoteNotificationListener = createRemoteNotificationListenerImpl();
               // register a shutdown hook that makes the server forget this client
               createShutdownHook();
       }
       // Adding the same name and listener again yields the same handback, so the server sees the
       // same key.
       Serializable remoteHandback = NotificationSupport.getInstance().createHandback(name,listener);
       getObnefenListenerRegistration().addRemoteNotificationListener(name,
                                                                remoteNotificationListener, 
                                                                filter,
                                                                remoteHandback);
       // Reached only if the remote add returned normally, so a failed server call stores no local
       // Value for this handback.
       NotificationSupport.getInstance().registerListener(name,listener,handback,remoteHandback);
	} 

	public void removeNotificationListener(ObjectName name,
                                           NotificationListener listener)
		throws InstanceNotFoundException, ListenerNotFoundException, RemoteException {
       // The server finds its registration by the handback issued for this name and listener
       // pair; the local mapping is dropped only after the server removed it.
       Serializable remoteHandback = NotificationSupport.getInstance().createHandback(name,listener);
       getObnefenListenerRegistration().removeRemoteNotificationListener(name,
                                                                   remoteNotificationListener,
                                                                   remoteHandback);
       NotificationSupport.getInstance().unregisterListener(name,listener);
	} 

	/**
	 * Creates the bean once per instance and caches it.
	 */
	ObnefenListenerRegistration getObnefenListenerRegistration() throws RemoteException {
	    if (obnefenListenerRegistration==null) {
    	   EJBHome homeObject = handle.getEJBHome();
           ObnefenListenerRegistrationHome home = 
                  (ObnefenListenerRegistrationHome) PortableRemoteObject.narrow(homeObject, ObnefenListenerRegistrationHome.class);
           try {
               obnefenListenerRegistration = home.create();
           } catch (CreateException ex) {
               // CreateException is folded into RemoteException, keeping its type and message in
               // the text, so callers handle a single exception type.
               throw new RemoteException("Unable to create instance of ObnefenListenerRegistration EJB: " +
                                         "<exception-type="+ex.getClass().getName()+", " +
                                         "exception-msg="+ex.getMessage()+">");
           }
       	}
	    return obnefenListenerRegistration;
	}

	void createShutdownHook() {
	   // The caller's Subject is captured now because the hook runs on another thread at exit
	   // without this access context; doAs below restores it for the bean call.
	   final Subject subject = Subject.getSubject(AccessController.getContext());
	   Thread shutdownThread = 
	      new Thread() {
	          public void run() {
	              if (remoteNotificationListener!=null) {
    	              try {
    	                  PrivilegedExceptionAction exceptionAction = 
    	                      new PrivilegedExceptionAction() {
    	                          public Object run() throws Exception {
    	                              // Tells the bean to drop this exported listener.
    	                              getObnefenListenerRegistration().forgetClient(remoteNotificationListener);
    	                              return null;
    	                          }	              
    	                      };
    	                  // Any failure is swallowed so JVM shutdown continues even when the
    	                  // server is unreachable.
    	                  Subject.doAs(subject, exceptionAction);
    	              } catch (Exception ex) {
    	                  // ignore intentionally
    	              }
	              }
	          }
	      }; 
           
	   // Runs on normal JVM exit; the null check in addNotificationListener limits this to one
	   // hook per instance.
	   Runtime.getRuntime().addShutdownHook(shutdownThread); 
	}
}

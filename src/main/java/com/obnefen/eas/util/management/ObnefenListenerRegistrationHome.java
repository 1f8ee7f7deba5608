/*
 * Declares the home interface whose only declared method, create(), returns a new
 * ObnefenListenerRegistration remote object.
 */
package com.obnefen.eas.util.management;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface of ObnefenListenerRegistrationEJB.
 */
public interface ObnefenListenerRegistrationHome extends EJBHome {

	public ObnefenListenerRegistration create() throws CreateException, RemoteException;
}

/*
 * Exposes the local MBean server as a session bean: each management method passes its arguments
 * unchanged to the server stored by setSessionContext and returns that server's result. The
 * container must call setSessionContext before any business method; until then the stored server
 * is null and every forwarding call fails with a NullPointerException. invoke also logs the call
 * and turns runtime failures inside the MBean into RemoteException or MBeanException.
 * getListenerRegistry builds a listener registration object from a home handle that it looks up
 * through JNDI.
 */
package com.obnefen.eas.management.ejb;

import com.obnefen.eas.util.management.ListenerRegistrationImpl;
import com.obnefen.eas.util.management.ObnefenListenerRegistrationHome;

import javax.ejb.SessionContext;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

/**
 * Session Bean implementation class MEJB
 */
public class ManagementEJB implements javax.ejb.SessionBean {
	protected SessionContext sessionContext;

	/**
	 * Set only in setSessionContext and read only through getMBeanServer.
	 */
	protected MBeanServer mbeanServer;

	private final static Category log = Category
			.getInstance(ManagementEJB.class);

	public ManagementEJB() {
	}

	public void ejbCreate() {
	}

	public Object getAttribute(ObjectName objectName, String attribute)
			throws javax.management.MBeanException,
			javax.management.AttributeNotFoundException,
			javax.management.InstanceNotFoundException,
			javax.management.ReflectionException, java.rmi.RemoteException {
		return getMBeanServer().getAttribute(objectName, attribute);
	}

	public javax.management.AttributeList getAttributes(
			javax.management.ObjectName objectName, java.lang.String[] attributes)
			throws javax.management.InstanceNotFoundException,
			javax.management.ReflectionException, java.rmi.RemoteException {
		return getMBeanServer().getAttributes(objectName, attributes);
	}

	public java.lang.String getDefaultDomain() throws java.rmi.RemoteException {
		return getMBeanServer().getDefaultDomain();
	}

	public java.lang.Integer getMBeanCount() throws java.rmi.RemoteException {
		return getMBeanServer().getMBeanCount();
	}

	public javax.management.MBeanInfo getMBeanInfo(
			javax.management.ObjectName objectName)
			throws javax.management.IntrospectionException,
			javax.management.InstanceNotFoundException,
			javax.management.ReflectionException, java.rmi.RemoteException {
		return getMBeanServer().getMBeanInfo(objectName);
	}

	public java.lang.Object invoke(
			javax.management.ObjectName objectName,
			java.lang.String operationName,
			java.lang.Object[] params,
			java.lang.String[] signature)
			throws javax.management.InstanceNotFoundException,
			javax.management.MBeanException,
			javax.management.ReflectionException, java.rmi.RemoteException {
		// The guard skips building the message string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("MEJB.invoke(): ObjectName=" + objectName
					+ ", operationName=" + operationName);
		}
		try {
			return getMBeanServer().invoke(objectName, operationName, params, signature);
		} catch (RuntimeErrorException e) {
			// An Error thrown inside the MBean arrives wrapped in RuntimeErrorException. Its stack
			// trace is printed on the server, and only its string form goes into the
			// RemoteException; the Error is not attached as the cause.
			e.getTargetError().printStackTrace();
			throw new java.rmi.RemoteException("Error: "
					+ e.getTargetError());
		} catch (javax.management.RuntimeMBeanException e) {
			// A RuntimeException from the MBean comes back as the checked MBeanException that
			// invoke declares. initCause also records it in the standard cause chain, so getCause
			// and stack traces show it.
			MBeanException r = new MBeanException(e.getTargetException());
			try {
				r.initCause(e.getTargetException());
			} catch (java.lang.IllegalStateException e2) {
				// ignored when the cause is already set
			}
			throw r;
		}
	}

	public boolean isRegistered(javax.management.ObjectName objectName)
			throws java.rmi.RemoteException {
		return getMBeanServer().isRegistered(objectName);
	}

	public java.util.Set queryNames(javax.management.ObjectName objectName,
			javax.management.QueryExp queryExp) throws java.rmi.RemoteException {
		return getMBeanServer().queryNames(objectName, queryExp);
	}

	public void setAttribute(javax.management.ObjectName objectName,
			javax.management.Attribute attribute)
			throws javax.management.InstanceNotFoundException,
			javax.management.AttributeNotFoundException,
			javax.management.InvalidAttributeValueException,
			javax.management.MBeanException,
			javax.management.ReflectionException, java.rmi.RemoteException {
		getMBeanServer().setAttribute(objectName, attribute);
	}

	public javax.management.AttributeList setAttributes(
			javax.management.ObjectName objectName,
			javax.management.AttributeList attributeList)
			throws javax.management.InstanceNotFoundException,
			javax.management.ReflectionException, java.rmi.RemoteException {
		return getMBeanServer().setAttributes(objectName, attributeList);
	}

	/**
	 * Returns a reference to a ListenerRegistration EJB, to which a client can add a notification
	 * listeners to MBeans that implement javax.management.NotificationBroadcaster
	 */
	public javax.management.j2ee.ListenerRegistration getListenerRegistry()
			throws java.rmi.RemoteException {
		try {
			// A new InitialContext is built on each call. The home is resolved under a component
			// environment name, so the bean's deployment must bind
			// ejb/ObnefenListenerRegistration.
			InitialContext context = new InitialContext();
			Object homeObject = context
					.lookup("java:comp/env/ejb/ObnefenListenerRegistration");

			// The reference is narrowed rather than cast so that a remote RMI-IIOP stub becomes
			// the home interface type.
			ObnefenListenerRegistrationHome home = (ObnefenListenerRegistrationHome) PortableRemoteObject
					.narrow(
							homeObject,
							ObnefenListenerRegistrationHome.class);
			// Only the home's handle is handed over. A home handle is serializable, so the
			// returned registration can be sent to a client and still reach the home later.
			return new ListenerRegistrationImpl(
					home.getHomeHandle());

		} catch (Exception e) {
			// Any failure here, whether in naming, narrowing or fetching the handle, becomes a
			// RemoteException that carries only the exception's class name and message, with no
			// cause attached.
			throw new java.rmi.RemoteException(
					"Failed to create ListerRegistration: <exception-type="
							+ e.getClass().getName() + ", exception-msg="
							+ e.getMessage() + ">");
		}

	}

	/**
	 * None of the lifecycle callbacks sets up or releases anything. The MBean server reference
	 * stays as setSessionContext left it.
	 */
	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void ejbRemove() {
	}

	/**
	 * Stores the session context and takes the MBean server from the
	 * container's J2EE management service.
	 * 
	 * @param sc
	 *            the session context of this instance
	 */
	public void setSessionContext(SessionContext sc) {
		sessionContext = sc;

		// Assumes the container passes a context of type com.obnefen.eas.ejb.a.a. Any other
		// SessionContext fails here with a ClassCastException.
		mbeanServer = ((com.obnefen.eas.ejb.a.a) sessionContext)
				.getJ2EEManagementService().getMBeanServer();

	}

	/**
	 * Package-private accessor used by every forwarding method. It returns null before
	 * setSessionContext has run.
	 */
	MBeanServer getMBeanServer() {
		return mbeanServer;
	}
}

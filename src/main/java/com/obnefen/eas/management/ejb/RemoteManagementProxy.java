package com.obnefen.eas.management.ejb;

import com.obnefen.eas.security.SecurityContext;

import java.rmi.RemoteException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;
import java.util.Properties;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;

/**
 * Simple proxy for the Management functionality of a remote EJB Server. Only
 * invoke is forwarded to the remote MEJB, which is looked up on first use.
 * 
 */
public class RemoteManagementProxy implements javax.management.j2ee.Management {

	String userName, realmName, password;

	/**
	 * Created on the first invoke and reused for all later calls.
	 */
	Management managementEjb;

	/**
	 * The given credentials are used for every remote invocation.
	 */
	public RemoteManagementProxy(String user, String realm, String credential) {
		this.userName = user;
		this.realmName = realm;
		this.password = credential;
	}

	/**
	 * Empty method. RemoteManagementProxy is a MEJB proxy.
	 */
	public java.lang.Object getAttribute(javax.management.ObjectName objectName,
			java.lang.String attribute) throws javax.management.MBeanException,
			javax.management.AttributeNotFoundException,
			javax.management.InstanceNotFoundException,
			javax.management.ReflectionException, java.rmi.RemoteException {
		return null;
	}

	/**
	 * Empty method. RemoteManagementProxy is a MEJB proxy.
	 */
	public javax.management.AttributeList getAttributes(
			javax.management.ObjectName objectName,
			java.lang.String[] attributes) throws ReflectionException, InstanceNotFoundException,
			java.rmi.RemoteException {
		return null;
	}

	/**
	 * Empty method. RemoteManagementProxy is a MEJB proxy.
	 */
	public java.lang.String getDefaultDomain() throws java.rmi.RemoteException {
		return null;
	}

	/**
	 * Empty method. RemoteManagementProxy is a MEJB proxy.
	 */
	public java.lang.Integer getMBeanCount() throws java.rmi.RemoteException {
		return null;
	}

	/**
	 * Empty method. RemoteManagementProxy is a MEJB proxy.
	 */
	public javax.management.MBeanInfo getMBeanInfo(
			javax.management.ObjectName objectName)
			throws IntrospectionException, InstanceNotFoundException,
			ReflectionException, java.rmi.RemoteException {
		return null;
	}

	/**
	 * Invokes, proxies the same call, to a remote MEJB
	 */
	public Object invoke(final javax.management.ObjectName objectName,
			final java.lang.String operationName,
			final java.lang.Object[] params, final java.lang.String[] signature)
			throws InstanceNotFoundException, MBeanException, ReflectionException, java.rmi.RemoteException {
		// Holder array so the anonymous action can hand the result out, since run() returns null.
		final Object[] result = new Object[1];
		// A fresh subject holding the stored user, realm and password is built for every call.
		// Both the first-time lookup and each invocation run under it.
		Subject subject = new Subject();
		subject.getPrincipals().add(new com.obnefen.eas.security.a(userName,
				realmName));
		subject.getPrivateCredentials()
				.add(new com.obnefen.eas.security.b(password));

		try {
			SecurityContext.doAs(subject, new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					if (managementEjb == null) {
						Properties props = new Properties();
						// Registers the CSI loader as an ORB initializer. The class is named by
						// the property key, and the value is ignored.
						props
								.setProperty(
										"org.omg.PortableInterceptor.ORBInitializerClass.com.obnefen.eas.csi.PortableCSILoader",
										"1");
						ClassLoader savedCL = Thread.currentThread()
								.getContextClassLoader();
						// The context class loader is switched to this class's loader only around
						// ORB.init. The finally block restores it even when init throws.
						Thread.currentThread().setContextClassLoader(
								getClass().getClassLoader());
						org.omg.CORBA.ORB orb;
						try {
							orb = org.omg.CORBA.ORB.init((String[]) null, props);
						} finally {
							Thread.currentThread()
									.setContextClassLoader(savedCL);
						}

						// The naming service address is fixed. Only the bean's JNDI name can be
						// changed, through the obnefen.mejb system property, which defaults to
						// ejb/mgmt/MEJB.
						Hashtable env = new Hashtable();
						env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.cosnaming.CNCtxFactory");
						env.put(Context.PROVIDER_URL, "iiop://localhost:2121");
						// The naming context uses the ORB built above, so calls through it carry
						// the CSI initializer.
						env.put("java.naming.corba.orb", orb);

						InitialContext initialContext = null;
						try {
							initialContext = new InitialContext(env);

							Object jndiEntry = initialContext.lookup(System
									.getProperty("obnefen.mejb", "ejb/mgmt/MEJB"));

							ManagementHome managementHome = (ManagementHome) PortableRemoteObject
									.narrow(jndiEntry, ManagementHome.class);

							managementEjb = managementHome.create();
						} finally {
							// The ORB stays only with the bean it reached; after a failed lookup or
							// create it is destroyed, and the next invoke builds a new one.
							if (managementEjb == null) {
								orb.destroy();
							}
							if (initialContext != null) {
								initialContext.close();
							}
						}
					}
					// Sends a new ObjectName rebuilt from the string form of the given one.
					result[0] = managementEjb.invoke(new ObjectName(objectName
							.toString()), operationName, params, signature);
					return null;
				}
			});
		} catch (NamingException e) {
			// A failed lookup of the remote bean is reported as the target MBean not being found.
			throw new InstanceNotFoundException(
					objectName + " not found: " + e);
		} catch (MBeanException e) {
			throw e;
		} catch (InstanceNotFoundException e) {
			throw e;
		} catch (ReflectionException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			// Exceptions that invoke declares are rethrown unchanged. Any other checked exception
			// becomes a RuntimeException.
			throw new RuntimeException("Unexpected exception ", e);
		}
		return result[0];

	}

	/**
	 * Empty method. RemoteManagementProxy is a MEJB proxy.
	 */
	public boolean isRegistered(javax.management.ObjectName objectName)
			throws java.rmi.RemoteException {
		return false;
	}

	/**
	 * Empty method. RemoteManagementProxy is a MEJB proxy.
	 */
	public java.util.Set queryNames(javax.management.ObjectName objectName,
			javax.management.QueryExp queryExp) throws java.rmi.RemoteException {
		return null;
	}

	/**
	 * Empty method. RemoteManagementProxy is a MEJB proxy.
	 */
	public void setAttribute(javax.management.ObjectName objectName,
			javax.management.Attribute attribute)
			throws javax.management.InstanceNotFoundException,
			javax.management.AttributeNotFoundException,
			javax.management.InvalidAttributeValueException,
			javax.management.MBeanException,
			javax.management.ReflectionException, java.rmi.RemoteException {
	}

	/**
	 * Empty method. RemoteManagementProxy is a MEJB proxy.
	 */
	public javax.management.AttributeList setAttributes(
			javax.management.ObjectName objectName,
			javax.management.AttributeList attributeList)
			throws javax.management.InstanceNotFoundException,
			javax.management.ReflectionException, java.rmi.RemoteException {
		return null;
	}

	/**
	 * Empty method. RemoteManagementProxy is a MEJB proxy.
	 */
	public javax.management.j2ee.ListenerRegistration getListenerRegistry()
			throws java.rmi.RemoteException {
		return null;
	}

	/**
	 * Empty method. RemoteManagementProxy is a MEJB proxy.
	 */
	public javax.ejb.EJBHome getEJBHome() throws java.rmi.RemoteException {
		return null;
	}

	/**
	 * Empty method. RemoteManagementProxy is a MEJB proxy.
	 */
	public java.lang.Object getPrimaryKey() throws java.rmi.RemoteException {
		return null;
	}

	/**
	 * Empty method. RemoteManagementProxy is a MEJB proxy.
	 */
	public void remove() throws java.rmi.RemoteException,
			javax.ejb.RemoveException {
	}

	/**
	 * Empty method. RemoteManagementProxy is a MEJB proxy.
	 */
	public javax.ejb.Handle getHandle() throws java.rmi.RemoteException {
		return null;
	}

	/**
	 * Empty method. RemoteManagementProxy is a MEJB proxy.
	 */
	public boolean isIdentical(javax.ejb.EJBObject ejbObject)
			throws java.rmi.RemoteException {
		return false;
	}

	/**
	 * Sends the shutdown operation to the J2EEServer MBean through the proxy.
	 */
	public static void main(String[] args) throws Exception {
		Management proxy = new RemoteManagementProxy("administrator",
				"default", "<password>");

		ObjectName objectName = new ObjectName(
				"ctsdomain:j2eeType=J2EEServer,name=ctsserver");

		proxy.invoke(objectName, "shutdown", new Object[] {}, new String[] {});
	}
}

// Stand-in for the application server that hosts the management beans; the server is not
// rebuilt. It does the host's part and no more: a CosNaming service on localhost:2121, the
// platform MBeanServer as the J2EE management service with a J2EEServer MBean whose shutdown
// ends this server, and for each bean a home exported over RMI-IIOP.
package com.obnefen.eas.server;

import com.obnefen.eas.ejb.a.a;
import com.obnefen.eas.management.ejb.ManagementEJB;
import com.obnefen.eas.management.ejb.ObnefenListenerRegistrationEJB;
import com.obnefen.eas.util.management.ObnefenListenerRegistration;
import com.obnefen.eas.util.management.ObnefenListenerRegistrationHome;

import com.sun.corba.se.impl.naming.cosnaming.TransientNameService;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;
import javax.ejb.SessionBean;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class Server {

	public static final String PROVIDER_URL = "iiop://localhost:2121";

	public interface J2EEServerMBean {
		void shutdown();
	}

	static final Logger ORB_LOG = Logger.getLogger("javax.enterprise.resource.corba");

	final CountDownLatch stopped = new CountDownLatch(1);
	final org.omg.CORBA.ORB orb;
	final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

	public Server() throws Exception {
		Properties props = new Properties();
		props.setProperty("com.sun.CORBA.ORBServerPort", "2121");
		orb = org.omg.CORBA.ORB.init((String[]) null, props);
		new TransientNameService((com.sun.corba.se.spi.orb.ORB) orb);

		J2EEServerMBean j2eeServer = () -> stopped.countDown();
		mbeanServer.registerMBean(new StandardMBean(j2eeServer, J2EEServerMBean.class),
				new ObjectName("ctsdomain:j2eeType=J2EEServer,name=ctsserver"));

		// The beans' own lookups (new InitialContext()) reach this naming service.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.cosnaming.CNCtxFactory");
		System.setProperty(Context.PROVIDER_URL, PROVIDER_URL);
		Hashtable env = new Hashtable();
		env.put("java.naming.corba.orb", orb);
		Context naming = new InitialContext(env);
		naming.createSubcontext("ejb").createSubcontext("mgmt").bind("MEJB",
				new Container(ManagementEJB.class, ManagementHome.class, Management.class).home);
		naming.createSubcontext("java:comp").createSubcontext("env").createSubcontext("ejb")
				.bind("ObnefenListenerRegistration", new Container(ObnefenListenerRegistrationEJB.class,
						ObnefenListenerRegistrationHome.class, ObnefenListenerRegistration.class).home);
	}

	/**
	 * The container's part for one bean class: an exported home whose create() makes a new bean
	 * behind an exported remote object.
	 */
	class Container {
		final Class beanClass, remoteType;
		final EJBHome home;

		Container(Class beanClass, Class homeType, Class remoteType) throws RemoteException {
			this.beanClass = beanClass;
			this.remoteType = remoteType;
			home = (EJBHome) PortableRemoteObject.toStub(export(homeType, this));
		}

		public Remote create() throws Exception {
			SessionBean bean = (SessionBean) beanClass.getDeclaredConstructor().newInstance();
			bean.setSessionContext(context());
			beanClass.getMethod("ejbCreate").invoke(bean);
			return export(remoteType, bean);
		}

		public HomeHandle getHomeHandle() {
			return new Handle(home);
		}
	}

	static class Handle implements HomeHandle {
		final EJBHome home;

		Handle(EJBHome home) {
			this.home = home;
		}

		public EJBHome getEJBHome() {
			return home;
		}
	}

	/**
	 * The session context handed to each bean: it answers getJ2EEManagementService alone.
	 */
	a context() {
		a.J2EEManagementService service = () -> mbeanServer;
		return (a) Proxy.newProxyInstance(a.class.getClassLoader(), new Class[] { a.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getJ2EEManagementService")) {
						return service;
					}
					throw new IllegalStateException(method.getName() + " is not served by the stand-in server");
				});
	}

	/**
	 * Exports a remote object of the given type that forwards each call to the target's public
	 * method of the same name and parameters; what the target throws comes out unchanged.
	 */
	static Remote export(Class type, Object target) throws RemoteException {
		InvocationHandler forward = (proxy, method, args) -> {
			Method m;
			try {
				m = target.getClass().getMethod(method.getName(), method.getParameterTypes());
			} catch (NoSuchMethodException e) {
				throw new RemoteException(method.getName() + " is not served by the stand-in server");
			}
			try {
				return m.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		};
		Remote remote = (Remote) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, forward);
		PortableRemoteObject.exportObject(remote);
		return remote;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		System.out.println("Stand-in server: naming service at " + PROVIDER_URL + ", MEJB at ejb/mgmt/MEJB");
		server.stopped.await();
		// Waits for the shutdown call's reply; the ORB then warns of the stream it closes late.
		ORB_LOG.setLevel(Level.OFF);
		server.orb.shutdown(true);
		System.out.println("Stand-in server: shut down");
		System.exit(0);
	}
}

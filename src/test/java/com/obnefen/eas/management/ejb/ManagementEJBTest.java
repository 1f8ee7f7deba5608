/*
 * Drives the MEJB remote interface, as a client would, against a Probe MBean registered in the
 * platform MBeanServer that the in-JVM Server serves. The tests cover attribute reads and writes,
 * browsing, invoke and how invoke maps the MBean's exceptions, and obtaining a listener registry.
 * The tests share the single probe instance, so they read and set its fields directly to see what
 * the MEJB did.
 */
package com.obnefen.eas.management.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnefen.eas.util.management.ListenerRegistrationImpl;

import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.util.Collections;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.Management;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An MEJB client against the stand-in server.
 */
public class ManagementEJBTest {

	/**
	 * The MBean suffix makes Probe a standard MBean: the getter and setter pairs become the
	 * attributes Level and Label, and the other methods become operations.
	 */
	public interface ProbeMBean {
		int getLevel();

		void setLevel(int level);

		String getLabel();

		void setLabel(String label);

		int twice(int value);

		void fail();

		void crash();
	}

	public static class Probe implements ProbeMBean {
		int level = 3;
		String label = "probe";

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public int twice(int value) {
			return 2 * value;
		}

		public void fail() {
			throw new IllegalStateException("probe failed");
		}

		public void crash() {
			throw new InternalError("probe crashed");
		}
	}

	static final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
	/**
	 * The registered object is this instance itself, so probe.level shows exactly what
	 * setAttribute wrote.
	 */
	static final Probe probe = new Probe();
	static ObjectName probeName;
	static Management mejb;

	@BeforeClass
	public static void start() throws Exception {
		Servers.start();
		probeName = new ObjectName("test:type=Probe");
		// Registration happens once per class, because registering the same name a second time
		// would fail.
		mbeanServer.registerMBean(probe, probeName);
		mejb = Servers.mejb();
	}

	@Test
	public void readsAttributes() throws Exception {
		// Level is reset to its initial value before it is read back, since writesAttributes may
		// have changed it.
		probe.level = 3;
		assertEquals(3, mejb.getAttribute(probeName, "Level"));
		// The returned list follows the order of the requested names.
		AttributeList list = mejb.getAttributes(probeName, new String[] { "Level", "Label" });
		assertEquals(new Attribute("Level", 3), list.get(0));
		assertEquals(new Attribute("Label", "probe"), list.get(1));
	}

	@Test
	public void writesAttributes() throws Exception {
		mejb.setAttribute(probeName, new Attribute("Level", 7));
		assertEquals(7, probe.level);
		AttributeList list = new AttributeList();
		list.add(new Attribute("Level", 9));
		list.add(new Attribute("Label", "written"));
		// setAttributes returns the attributes it actually set, so a size of 2 means both writes
		// took effect.
		assertEquals(2, mejb.setAttributes(probeName, list).size());
		assertEquals(9, probe.level);
		assertEquals("written", probe.label);
	}

	@Test
	public void browsesTheMBeanServer() throws Exception {
		assertEquals(Collections.singleton(probeName), mejb.queryNames(new ObjectName("test:*"), null));
		assertTrue(mejb.isRegistered(probeName));
		assertFalse(mejb.isRegistered(new ObjectName("test:type=None")));
		// The counts match because the MEJB serves this very MBeanServer.
		assertEquals(mbeanServer.getMBeanCount(), mejb.getMBeanCount());
		assertEquals(mbeanServer.getDefaultDomain(), mejb.getDefaultDomain());
		assertEquals(Probe.class.getName(), mejb.getMBeanInfo(probeName).getClassName());
	}

	@Test
	public void invokesAnOperation() throws Exception {
		// The signature names the primitive type "int". The argument 21 is boxed, and the result
		// comes back as the Integer 42.
		assertEquals(42, mejb.invoke(probeName, "twice", new Object[] { 21 }, new String[] { "int" }));
	}

	@Test
	public void invokeMapsARuntimeExceptionToMBeanException() throws Exception {
		try {
			// The platform MBeanServer wraps the probe's IllegalStateException in a
			// RuntimeMBeanException. The MEJB has to return it as an MBeanException whose target
			// is the probe's own exception.
			mejb.invoke(probeName, "fail", new Object[0], new String[0]);
			fail();
		} catch (MBeanException e) {
			assertEquals("probe failed", e.getTargetException().getMessage());
		}
	}

	@Test
	public void invokeMapsAnErrorToRemoteException() throws Exception {
		try {
			// The MBeanServer wraps an Error such as InternalError in a RuntimeErrorException. The
			// MEJB has to report it as a RemoteException whose message names the error.
			mejb.invoke(probeName, "crash", new Object[0], new String[0]);
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Error: java.lang.InternalError: probe crashed"));
		}
	}

	@Test
	public void handsOutAListenerRegistration() throws Exception {
		assertTrue(mejb.getListenerRegistry() instanceof ListenerRegistrationImpl);
	}

	@Test
	public void reportsAListenerRegistrationHomeThatIsNotFound() throws Exception {
		// the server's own naming, as the beans reach it
		Context naming = (Context) new InitialContext().lookup("java:comp/env/ejb");
		// The home is kept so that the finally block can bind it again. Without that, later
		// getListenerRegistry calls in this JVM would also fail.
		Object home = naming.lookup("ObnefenListenerRegistration");
		// With the name unbound, the MEJB's own lookup fails, and getListenerRegistry must report
		// this as a RemoteException.
		naming.unbind("ObnefenListenerRegistration");
		try {
			mejb.getListenerRegistry();
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Failed to create ListerRegistration: <exception-type="));
		} finally {
			naming.bind("ObnefenListenerRegistration", home);
		}
	}
}

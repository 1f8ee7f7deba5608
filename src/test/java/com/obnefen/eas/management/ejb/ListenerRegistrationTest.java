/*
 * Tests adding, removing and forgetting notification listeners through the ListenerRegistration
 * that the MEJB hands out. Each test provokes notifications by registering a fresh MBean in the
 * platform MBeanServer, which is the one the in-JVM Server exposes. All tests share the
 * registration obtained once in start and the name counter. After each test, the server's
 * handle2wrapper index must be empty, so every test has to remove its listeners or have them
 * forgotten.
 */
package com.obnefen.eas.management.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.j2ee.ListenerRegistration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Notification listeners added, removed and forgotten through the ListenerRegistration
 * of the stand-in server's MEJB. The MBeanServerDelegate sends a notification whenever an MBean is
 * registered.
 */
public class ListenerRegistrationTest {

	/**
	 * This is the same MBeanServer that Server serves, so MBeans registered here trigger the
	 * delegate notifications that the remote listeners receive.
	 */
	static final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
	static final ObjectName delegate = MBeanServerDelegate.DELEGATE_NAME;
	static ListenerRegistration registration;
	/**
	 * No test MBean is ever unregistered, so each name has to be new across all tests, or
	 * registerMBean would fail.
	 */
	static int registered;

	/**
	 * Keeps what it receives; fails while failing is set.
	 */
	static class Listener implements NotificationListener {
		/**
		 * A blocking queue lets next() wait for a notification instead of checking once.
		 */
		final BlockingQueue<Object[]> received = new LinkedBlockingQueue<Object[]>();
		boolean failing;

		public void handleNotification(Notification notification, Object handback) {
			// The notification is recorded before the throw, so failed deliveries are counted in
			// received as well, which the fifty-failure test relies on.
			received.add(new Object[] { notification, handback });
			if (failing) {
				throw new IllegalStateException("listener failed");
			}
		}

		Object[] next() throws InterruptedException {
			// Returns null if nothing arrives within ten seconds, so a caller that indexes the
			// result fails on a missing notification.
			return received.poll(10, TimeUnit.SECONDS);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		Servers.start();
		registration = Servers.mejb().getListenerRegistry();
	}

	@After
	public void noRegistrationLeft() {
		// Any listener a test leaves registered still has an entry in the server-side index, and
		// that entry fails this check.
		assertTrue(NotificationListenerWrapper.handle2wrapper.isEmpty());
	}

	/** Registers a new MBean, so that the delegate sends a notification; returns its name. */
	static ObjectName registerMBean() throws Exception {
		// Each call takes the next counter value, so the third call in the class names test:n=2.
		ObjectName name = new ObjectName("test:n=" + registered++);
		mbeanServer.registerMBean(new StandardMBean((Runnable) () -> {}, Runnable.class), name);
		return name;
	}

	@Test
	public void forwardsNotificationsWithTheLocalHandback() throws Exception {
		Listener listener = new Listener();
		// The handback "mine" stays on the client side and has to come back unchanged with the
		// notification.
		registration.addNotificationListener(delegate, listener, null, "mine");
		ObjectName name = registerMBean();
		Object[] received = listener.next();
		assertEquals(name, ((MBeanServerNotification) received[0]).getMBeanName());
		assertEquals("mine", received[1]);
		registration.removeNotificationListener(delegate, listener);
	}

	@Test
	public void routesEachNotificationToItsOwnListener() throws Exception {
		Listener first = new Listener(), second = new Listener();
		registration.addNotificationListener(delegate, first, null, "first");
		registration.addNotificationListener(delegate, second, null, "second");
		registerMBean();
		assertEquals("first", first.next()[1]);
		assertEquals("second", second.next()[1]);

		registration.removeNotificationListener(delegate, first);
		registerMBean();
		assertEquals("second", second.next()[1]);
		// By now second has received the new notification, so an immediate poll of first is enough
		// to show that its removal took effect.
		assertNull(first.received.poll());
		registration.removeNotificationListener(delegate, second);
	}

	@Test
	public void removedListenerReceivesNothingMore() throws Exception {
		Listener listener = new Listener();
		registration.addNotificationListener(delegate, listener, null, null);
		registration.removeNotificationListener(delegate, listener);
		registerMBean();
		// An absence cannot be awaited, so the test waits one second and then expects nothing.
		assertNull(listener.received.poll(1, TimeUnit.SECONDS));
		try {
			// A second removal of the same listener must throw ListenerNotFoundException.
			registration.removeNotificationListener(delegate, listener);
			fail();
		} catch (ListenerNotFoundException e) {
		}
	}

	@Test
	public void forgetsEachClientWhoseJVMEnds() throws Exception {
		// Servers.java returns only after each client has printed "added", so both registrations
		// exist before the size check.
		Process first = Servers.java(ExitingClient.class, "added");
		Process second = Servers.java(ExitingClient.class, "added");
		// the handbacks of two client JVMs stay apart in the server's index
		assertEquals(2, NotificationListenerWrapper.handle2wrapper.size());
		// Closing a client's stdin ends its System.in.read, and the client then calls
		// System.exit(0).
		first.getOutputStream().close();
		second.getOutputStream().close();
		assertEquals(0, first.waitFor() + second.waitFor());
		// This is checked right after both JVMs have ended, so forgetting has to finish while each
		// client shuts down.
		assertTrue(NotificationListenerWrapper.handle2wrapper.isEmpty());
	}

	@Test
	public void forgetsAClientWhoseListenerFailsMoreThanFiftyTimesInARow() throws Exception {
		Listener listener = new Listener();
		listener.failing = true;
		registration.addNotificationListener(delegate, listener, null, null);
		for (int i = 0; i < 50; i++) {
			registerMBean();
		}
		listener.failing = false;
		registerMBean();
		listener.failing = true;
		for (int i = 0; i < 50; i++) {
			registerMBean();
		}
		// Counts: 50 failures, 1 success and 50 more failures make 101 deliveries. The success
		// broke the run, so the listener is still registered.
		assertEquals(101, listener.received.size());
		assertEquals(1, NotificationListenerWrapper.handle2wrapper.size());

		// This delivery is the 51st failure in a row: it is recorded, which gives 102, and the
		// client is forgotten. The next registration reaches nobody, and the index is empty for
		// noRegistrationLeft.
		registerMBean();
		registerMBean();
		assertEquals(102, listener.received.size());
	}

	/**
	 * A client that adds a listener and, once its input ends, ends its JVM, whose shutdown hook makes
	 * the server forget it.
	 */
	public static class ExitingClient {
		public static void main(String[] args) throws Exception {
			// This JVM starts no server, so Servers.mejb reaches the test JVM's server through the
			// naming service on localhost:2121.
			Servers.mejb().getListenerRegistry().addNotificationListener(delegate, new Listener(), null, null);
			// This is the line Servers.java waits for, and it is printed only after the add has
			// returned.
			System.out.println("added");
			System.in.read();
			System.exit(0);
		}
	}
}

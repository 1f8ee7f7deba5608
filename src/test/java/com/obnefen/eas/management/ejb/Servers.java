package com.obnefen.eas.management.ejb;

import com.obnefen.eas.server.Server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * Starts the stand-in server, in this JVM or in one of its own, and reaches the MEJB as an MEJB
 * client does.
 */
class Servers {

	static Server server;

	static synchronized Server start() throws Exception {
		if (server == null) {
			server = new Server();
		}
		return server;
	}

	static Management mejb() throws Exception {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.cosnaming.CNCtxFactory");
		env.put(Context.PROVIDER_URL, Server.PROVIDER_URL);
		Object home = new InitialContext(env).lookup("ejb/mgmt/MEJB");
		return ((ManagementHome) PortableRemoteObject.narrow(home, ManagementHome.class)).create();
	}

	/**
	 * Runs the main of the given class in a new JVM and waits until it prints the expected line.
	 */
	static Process java(Class main, String expected) throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dcom.sun.CORBA.ORBUseDynamicStub=true", "-cp", System.getProperty("java.class.path"),
				main.getName()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for (String line = out.readLine(); line != null; line = out.readLine()) {
			if (line.startsWith(expected)) {
				return process;
			}
		}
		throw new AssertionError(main.getName() + " ended without printing " + expected);
	}
}

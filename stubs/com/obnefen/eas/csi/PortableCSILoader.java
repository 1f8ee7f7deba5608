// Stand-in for the hosting application server's CSI ORB initializer; the server is not rebuilt.
// It adds no interceptor, so a client's ORB starts as a plain ORB.
package com.obnefen.eas.csi;

import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

public class PortableCSILoader extends LocalObject implements ORBInitializer {

	public void pre_init(ORBInitInfo info) {
	}

	public void post_init(ORBInitInfo info) {
	}
}

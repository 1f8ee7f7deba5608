/*
 * Process-wide singleton that links local JMX listeners to the handback IDs sent to the server.
 * createHandback gives each name and listener key a Long ID. registerListener binds that ID to the
 * listener and its own handback. forwardNotificationToClient resolves an incoming ID to call the
 * listener, and unregisterListener drops both mappings. Map access happens under the instance
 * lock.
 */
package com.obnefen.eas.util.management;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

class NotificationSupport {
    
	private static NotificationSupport instance;
	
	/**
	 * Key to the handback ID issued for it.
	 */
	Map key2remoteHandback = new Hashtable();
	/**
	 * Handback ID to the Value holding the local listener and its handback.
	 */
	Map remoteHandback2value = new Hashtable();
	long handbackID = new java.security.SecureRandom().nextLong();
	
	private NotificationSupport() {}

	/**
	 * Lazy creation under the class lock, so concurrent first calls still share one instance.
	 */
	synchronized static NotificationSupport getInstance() {
		if (instance==null) {
			instance = new NotificationSupport();
		}
		return instance;
	}
	
	static class Key {
		ObjectName name; 
		NotificationListener listener;
		Key(ObjectName aName,NotificationListener aListener) {
			name = aName;
			listener = aListener;
		}
		public boolean equals(Object anObj) {
			if (anObj.getClass()==getClass()) {
				Key other = (Key) anObj;
				// The listener is compared by identity and the name by equals, so two distinct
				// listener objects on the same name get separate IDs.
				return name.equals(other.name)&&listener==other.listener;
			}
			return false;
		}
		public int hashCode() {
			return name.hashCode()^listener.hashCode();
		}
	}
	
	static class Value {
		ObjectName name; 
  	    NotificationListener localListener;
        Object localHandback;
		Value(ObjectName aName, NotificationListener aListener, Object aHandback) {
			name = aName;
			localListener = aListener;
			localHandback = aHandback;
		}
	}
	
	synchronized Serializable createHandback(ObjectName name, NotificationListener listener) {
		Key key = new Key(name,listener);
		Serializable handback = (Serializable) key2remoteHandback.get(key);
		if (handback==null) {
			// IDs count up from a random start, so that the handbacks of two client JVMs do not
			// meet in the server's index, which knows a registration by its handback alone. A
			// repeated pair keeps its first ID.
			handback = new Long(handbackID++);
			key2remoteHandback.put(key,handback);
		}
		return handback;
	}

	synchronized void registerListener(ObjectName name, NotificationListener listener, Object handback,
			                    Object remoteHandback) {
		// Re-registering a pair replaces its Value; adding with handback A and then B makes
		// notifications carry B.
		remoteHandback2value.put(remoteHandback,new Value(name,listener,handback));
	}

	synchronized void unregisterListener(ObjectName name, NotificationListener listener) {
		Key key  = new Key(name,listener);
		Serializable handback = (Serializable) key2remoteHandback.get(key);
		if (handback!=null) {
			remoteHandback2value.remove(handback);
			key2remoteHandback.remove(key);
		}
	}
	
	synchronized Serializable[] getAllRemoteHandbacks() {
		// Copied into a fresh array under the lock so callers can iterate without holding it.
		Serializable[] res = new Serializable[key2remoteHandback.size()];
		key2remoteHandback.values().toArray(res);
		return res;
	}
	
	void forwardNotificationToClient(Notification n, Object hd) {
		Value value = null;
		synchronized (this) {
		   // The lookup is locked but the listener runs outside the lock, so a slow listener does
		   // not block registrations; unknown IDs, for example after unregister, are dropped.
		   value = (Value) remoteHandback2value.get(hd);
		}
		if (value!=null) {
		   value.localListener.handleNotification(n,value.localHandback);
		}
	}
}

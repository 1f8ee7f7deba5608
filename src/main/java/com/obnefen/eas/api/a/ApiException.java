package com.obnefen.eas.api.a;

/**
 * Checked exception of the server's API, declared by remote callbacks such as
 * RemoteNotificationListener.
 */
public class ApiException extends Exception {
}

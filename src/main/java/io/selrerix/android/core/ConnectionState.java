/*
 * The service's connection lifecycle, as getConnectionState reports it.
 */
package io.selrerix.android.core;

public enum ConnectionState {
    UNINITIALIZED, CONNECTING, CONNECTED, DISCONNECTED, STOPPED
}

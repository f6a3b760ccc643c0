/* Replaces Humla (the Mumble client library, not served by any registry): session events, delivered on the thread the session was given. */
package se.talvitec.humla.util;

import java.security.cert.X509Certificate;

import se.talvitec.humla.model.IMessage;

public interface HumlaObserver {
    void onConnecting();
    /** Called once the server's ServerSync has arrived. */
    void onConnected();
    /** The error that ended the connection, or null when it was closed on request. */
    void onDisconnected(HumlaException e);
    /** The server's certificate chain, which the trust store does not cover. */
    void onTLSHandshakeFailed(X509Certificate[] certificateChain);
    void onMessageLogged(IMessage message);
    void onPermissionDenied(String reason);
    void onLogError(String message);
}

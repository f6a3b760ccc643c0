/* Replaces Humla (the Mumble client library, not served by any registry): a failed Mumble connection. */
package se.talvitec.humla.util;

public class HumlaException extends Exception {
    public HumlaException(String message) { super(message); }
    public HumlaException(String message, Throwable cause) { super(message, cause); }
}

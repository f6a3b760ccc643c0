/* Replaces Humla (the Mumble client library, not served by any registry): the server's ServerConfig. */
package se.talvitec.humla.model;

public interface IServerSettings {
    boolean getAllowHtml();
    int getImageMessageLength();
}

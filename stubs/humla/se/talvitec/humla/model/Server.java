/* Replaces Humla (the Mumble client library, not served by any registry): where and as whom to connect. */
package se.talvitec.humla.model;

import java.io.Serializable;

public final class Server implements Serializable {
    public final long id;
    public final String name, host, username, password;
    public final int port;

    public Server(long id, String name, String host, int port, String username, String password) {
        this.id = id; this.name = name; this.host = host; this.port = port;
        this.username = username; this.password = password;
    }
}

/* Replaces Humla (the Mumble client library, not served by any registry): a channel of the server's tree. */
package se.talvitec.humla.model;

import java.util.List;

public interface IChannel {
    int getId();
    String getName();
    /** Null for the root channel. */
    IChannel getParent();
    List<IChannel> getSubchannels();
    List<IUser> getUsers();
}

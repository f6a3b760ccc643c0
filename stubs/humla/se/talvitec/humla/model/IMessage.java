/* Replaces Humla (the Mumble client library, not served by any registry): a received text message. */
package se.talvitec.humla.model;

import java.util.List;

public interface IMessage {
    /** The sender's session, or -1 for the server. */
    int getActor();
    String getActorName();
    String getMessage();
    List<IUser> getTargetUsers();
    List<IChannel> getTargetChannels();
    List<IChannel> getTargetTrees();
    long getReceivedTime();
}

/* Replaces Humla (the Mumble client library, not served by any registry): a user connected to the server. */
package se.talvitec.humla.model;

public interface IUser {
    int getSession();
    String getName();
    /** Null while only the comment's hash is known; see HumlaSession.requestComment. */
    String getComment();
    byte[] getCommentHash();
}

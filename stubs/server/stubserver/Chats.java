/*
 * The stand-in server's chats: the chat list, messages, photos and shared locations.
 */
package stubserver;

public class Chats {

    Chats(KangoServer server) {
    }
}

/*
 * The stand-in server's friends, groups, invites, suggestions and sharing.
 */
package stubserver;

public class Social {

    Social(KangoServer server) {
    }
}

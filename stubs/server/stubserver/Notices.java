/*
 * The stand-in server's notifications, app config popups, compliance notices, settings and profiles.
 */
package stubserver;

public class Notices {

    Notices(KangoServer server) {
    }
}

/*
 * The stand-in server's payments, payment methods, paid services and provider profiles.
 */
package stubserver;

public class Payments {

    Payments(KangoServer server) {
    }
}

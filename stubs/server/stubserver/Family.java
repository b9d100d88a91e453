/*
 * The stand-in server's children, addresses, the account details that AddressActivity edits, place search and image uploads.
 */
package stubserver;

public class Family {

    Family(KangoServer server) {
    }
}

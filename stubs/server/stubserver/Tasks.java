/*
 * The stand-in server's ride and care requests: creation, estimates, the schedule, the home summary, task detail and its actions, comments and tracking.
 */
package stubserver;

public class Tasks {

    Tasks(KangoServer server) {
    }
}

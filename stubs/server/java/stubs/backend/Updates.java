package stubs.backend;

/** The stand-in's updates services. */
public class Updates {
    static void register(BackendServer server) {
    }
}

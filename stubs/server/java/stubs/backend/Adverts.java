package stubs.backend;

/** The stand-in's adverts services. */
public class Adverts {
    static void register(BackendServer server) {
    }
}

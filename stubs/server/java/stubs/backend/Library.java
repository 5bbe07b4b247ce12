package stubs.backend;

/** The stand-in's library services. */
public class Library {
    static void register(BackendServer server) {
    }
}

package stubs.backend;

/** The stand-in's browse services. */
public class Browse {
    static void register(BackendServer server) {
    }
}

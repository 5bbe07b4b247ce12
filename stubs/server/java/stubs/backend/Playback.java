package stubs.backend;

/** The stand-in's playback services. */
public class Playback {
    static void register(BackendServer server) {
    }
}

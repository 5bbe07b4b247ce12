package app.hls;

/**
 * State of an offline download task.
 */
public enum TaskState {
    running,
    finished,
    failed
}

package app.hls;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An offline download: the segment urls of one playlist, downloaded in order into the task's
 * directory. doneSegments counts the segments already stored.
 */
public class Task {

    public String taskId;
    public List<String> segments = new ArrayList<>();
    public int doneSegments;
    public TaskState state;
    public PlayError error;
    public Date endDate;

    public String getTaskId() {
        return taskId;
    }

    public int getTotalSegments() {
        return segments.size();
    }

    public int getDoneSegments() {
        return doneSegments;
    }

    public void setDoneSegments(int doneSegments) {
        this.doneSegments = doneSegments;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    public void setError(PlayError error) {
        this.error = error;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}

package app.download.db;

/**
 * One download thread's byte range of a url and how much of it is done, as stored in record_task.
 */
public class ThreadInfo {

    public int threadId;
    public int startPos;
    public int endPos;
    public int completeSize;
    public String url;

    public ThreadInfo(int threadId, int startPos, int endPos, int completeSize, String url) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.completeSize = completeSize;
        this.url = url;
    }

    public int getThreadId() {
        return threadId;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public int getCompleteSize() {
        return completeSize;
    }

    public String getUrl() {
        return url;
    }
}

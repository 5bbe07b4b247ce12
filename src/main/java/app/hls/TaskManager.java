package app.hls;

import android.content.Context;

import app.server.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The offline download tasks, kept in memory and saved as JSON in rootDir/tasks.json. Each task's
 * files live in rootDir/taskId. rootDir is set by DownloadApi.init; before that the list is empty.
 */
public class TaskManager {

    public static final List<Task> tasks = new ArrayList<>();
    public static String rootDir;

    public static synchronized Task findTask(Context context, String taskId) {
        for (Task task : tasks) {
            if (task.getTaskId().equalsIgnoreCase(taskId)) {
                return task;
            }
        }
        return null;
    }

    public static String getTaskDir(Task task) {
        return rootDir + "/" + task.getTaskId();
    }

    public static String readEncryptedFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return StringUtils.bytesToString(StringUtils.readBytes(in));
        } finally {
            in.close();
        }
    }

    /**
     * The first task that has neither finished nor failed.
     */
    public static synchronized Task getNextDownloadTask(Context context) {
        for (Task task : tasks) {
            if (task.state != TaskState.finished && task.state != TaskState.failed) {
                return task;
            }
        }
        return null;
    }

    public static String getCurrentSegment(Task task) {
        return task.segments.get(task.getDoneSegments());
    }

    /**
     * Segment files are written under their own names, so there is nothing to rename.
     */
    public static void adjustFileExtensions(Context context) {
    }

    public static synchronized void saveTasks(Context context) {
        try {
            JSONArray array = new JSONArray();
            for (Task task : tasks) {
                JSONObject jo = new JSONObject();
                jo.put("taskId", task.taskId);
                jo.put("segments", new JSONArray(task.segments));
                jo.put("doneSegments", task.doneSegments);
                jo.put("state", task.state == null ? "" : task.state.name());
                jo.put("endDate", task.endDate == null ? 0 : task.endDate.getTime());
                if (task.error != null) {
                    jo.put("errorCode", task.error.code);
                    jo.put("errorMessage", task.error.message);
                }
                array.put(jo);
            }
            FileOutputStream out = new FileOutputStream(new File(rootDir, "tasks.json"));
            try {
                out.write(StringUtils.toBytes(array.toString()));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            app.server.Logger2.error("m3u8", "save tasks failed: " + e.toString());
        }
    }

    public static synchronized void loadTasks() {
        tasks.clear();
        File file = new File(rootDir, "tasks.json");
        if (!file.exists()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(readEncryptedFile(file.getPath()));
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.getJSONObject(i);
                Task task = new Task();
                task.taskId = jo.getString("taskId");
                JSONArray segments = jo.getJSONArray("segments");
                for (int j = 0; j < segments.length(); j++) {
                    task.segments.add(segments.getString(j));
                }
                task.doneSegments = jo.getInt("doneSegments");
                String state = jo.optString("state");
                task.state = StringUtils.isEmpty(state) ? null : TaskState.valueOf(state);
                long endDate = jo.optLong("endDate");
                task.endDate = endDate == 0 ? null : new Date(endDate);
                if (jo.has("errorCode")) {
                    task.error = new PlayError(jo.getInt("errorCode"), jo.getString("errorMessage"));
                }
                tasks.add(task);
            }
        } catch (Exception e) {
            app.server.Logger2.error("m3u8", "load tasks failed: " + e.toString());
        }
    }
}

package app.launcher.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.adverts.net.StringUtils;
import app.crypto.Md5Util;
import app.task.PooledTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Shared download queue and on-disk cache. Files are keyed by the MD5 of their URL, and at most
 * MAX_TASKS downloads run at once.
 */
public class DownloadCache {

  /**
   * This caps how many tasks may be running when a new one starts. Each scheduleTasks call starts
   * at most one task.
   */
  public static final int MAX_TASKS = 3;
  /**
   * The list is synchronized per call, but every iteration over it must still hold its monitor, as
   * scheduleTasks and run do.
   */
  public List<DownloadTask> tasks = Collections.synchronizedList(new LinkedList());
  public Handler handler = new Handler(Looper.getMainLooper());

  public File downloadDir = null;
  public String subDir = "download";
  /**
   * Trim budget in bytes: 64 * 1024 * 1024 = 67,108,864.
   */
  public long cacheSize = 64 * 1024 * 1024;

  /**
   * Created eagerly, so init only rebuilds it if this field is set to null.
   */
  public static DownloadCache instance = new DownloadCache();

  //handle the result of downloading.
  public interface FileCallback{
    void onFileReady(File file);
  }

  public static final FileCallback NO_OP_LISTENER = new FileCallback() {  public void onFileReady(File file) {} };

  /*
   * single download task
   * currently, download task retry is not supported.
   */
  public class DownloadTask implements Runnable{
    public Context context = null;
    public String url = null;
    public String subDir = null;
    public File file = null;
    public FileCallback listener = null;
    public HttpURLConnection connection = null;
    public boolean started = false;

    /**
     * Clearing listener and url makes isInvalid true. A cancelled task is then dropped by
     * scheduleTasks, and a pending main-thread notification is skipped. Disconnecting also ends a
     * blocking read in run.
     */
    public void cancel(){
      try{
        if(isInvalid()) return;

        listener = null;
        url = null;
        file = null;
        if(connection != null) {
          connection.disconnect();
          connection = null;
        }
      }catch (Exception ex){

      }
    }

    /*
     * a task is valid if it's listener is not NULL and has a valid url.
     */
    public boolean isInvalid(){
      return (listener == null) ||  (( this.url == null) || this.url.trim().length() == 0);
    }

    /*
     * to reduce the duplicated download,
     * a task is equal to another one, if they have the same url.
     */
    @Override
    public boolean equals(Object o){
      // Equality by URL lets fetchInDir find and replace a queued task for the same URL, even if
      // its directory differs.
      DownloadTask task = (DownloadTask) o;
      if( task.url == null && url == null) return true;
      if( task.url == null || url == null) return false;
      return task.url.equals(url);
    }

    //execute the task and notify the result.
    @Override
    public void run() {
      //verify if asset existed.
      if(!isInvalid()) {
        if (!StringUtils.isBlank(url)) {
          // A non-empty file already in the cache is reused without any network access.
          file = getCachedFile(context, url, subDir);
          if (file == null || file.length() == 0) {
            InputStream is = null;
            ByteArrayOutputStream os = null;
            BufferedInputStream reader = null;
            byte[] content = null;
            try {
              connection = (HttpURLConnection) new URL(this.url).openConnection();
              // Connect must complete within 1 s and each read within 5 s. On timeout, the catch
              // cancels the task and no callback is made.
              connection.setConnectTimeout(1000);
              connection.setReadTimeout(5000);
              connection.setUseCaches(false);
              connection.setDoInput(true);
              connection.connect();
              is = connection.getInputStream();
              // This is checked again after connecting, because cancel may have run on another
              // thread meanwhile.
              if (!isInvalid() && is != null) {
                reader = new BufferedInputStream(is, 8192);
                os = new ByteArrayOutputStream();
                int byte_count = 0;
                byte bytes[] = new byte[1024];

                while ((byte_count = reader.read(bytes)) != -1) {
                  os.write(bytes, 0, byte_count);
                }
                content = os.toByteArray();
                if (content != null) {
                  file = saveToCache(DownloadCache.this, this.context, this.url, this.subDir, content);
                }
              }
            } catch (Exception ex) {
              //cancel the task if downloading failed.
              this.cancel();
            } finally {
              if (is != null) {
                try {
                  is.close();
                } catch (Exception ignored) {
                }
              }
              if (os != null) {
                try {
                  os.close();
                } catch (IOException ignored) {
                }
              }
              if (reader != null) {
                try {
                  reader.close();
                } catch (IOException ignored) {
                }
              }
            }
          }
        }
      }

      // The task leaves the pool, is notified and triggers the next one under the list lock. A
      // concurrent scheduleTasks therefore cannot see it half-finished.
      synchronized (getTasks(DownloadCache.this)) {
        //remove itself from task pool first.
        getTasks(DownloadCache.this).remove(this);

        //if task valid now, then nofity result.
        if (!isInvalid() && file != null) {
          // notify the result in main thread.
          getHandler(DownloadCache.this).post(new Runnable() {
            @Override
            public void run() {
              // Validity is re-checked on the main thread because the task may be cancelled
              // between post and execution.
              if (!isInvalid()) {
                if (file != null && file.exists()) {
                  listener.onFileReady(file);
                }
              }
            }
          });
        }

        //after which also schedule the other tasks that in waiting status.
        scheduleFor(DownloadCache.this);
      }
    }
  }

  public static List getTasks(DownloadCache cache) {
    return cache.tasks;
  }

  public static Handler getHandler(DownloadCache cache) {
    return cache.handler;
  }

  public static File saveToCache(DownloadCache cache, Context context, String url, String subDir, byte[] bytes) {
    return cache.writeFile(context, url, subDir, bytes);
  }

  public static void scheduleFor(DownloadCache cache) {
    cache.scheduleTasks();
  }

  /**
   * Returns an empty list when the path cannot be both read and written. A single file yields a
   * one-element list, and directories are walked recursively.
   */
  public static List<File> listFiles(File parent) {
    List<File> files = new ArrayList<File>();

    if (parent != null && parent.canWrite() && parent.canRead()) {

      if (parent.isFile()) {
        files.add(parent);
        return files;
      }

      for (String name : parent.list()) {
        File file = new File(parent, name);

        if (file.isFile()) {
          files.add(file);
          continue;
        }

        files.addAll(listFiles(file));
      }
    }
    return files;
  }

  /*
   * get the download dir.
   */
  private File getDownloadDir(Context context) {
    // Computed once. configure may preset it, and a null value falls back to the context cache dir
    // on next use.
    if(downloadDir != null) return downloadDir;

    downloadDir = context.getCacheDir();

    downloadDir.mkdirs();
    return downloadDir;
  }

  public static DownloadCache getInstance() {
    return instance;
  }

  public static void init() {
    if (instance == null) instance = new DownloadCache();
  }

  private static String extOf(String url) {
    int dot = url.lastIndexOf(".");
    return url.indexOf("/", dot) >= 0 ? "" : url.substring(dot);
  }

  /*
   * synchronized process of write downloaded byte[] to local cache.
   */
  private synchronized File writeFile(Context context, String url, String subDir, byte[] content) {
    File file = null;
    FileOutputStream os = null;

    if ( ( context == null) || ( url == null) || StringUtils.isBlank(url) || ( content == null) )
      return null;

    //create the downlaoded dir if not created.
    File downlaodDir = getDir(context, subDir);
    if (downlaodDir == null) return null;

    //automatically trim the cache directory if needed.
    trimCache(context);

    //verify if asset existed.
    String ext = extOf(url);
    file = new File(downlaodDir, Md5Util.md5(url) + ext);

    //delete the file firstly ,if it existed.
    file.delete();

    //double check, if it existed, incase of multiple thread.
    if (file.exists()) return file;

    try{
      file.createNewFile();
      os = new FileOutputStream(file);
      os.write(content);
      os.flush();

      return file;
    }catch (Exception ex){

    }finally{
      if(os != null)
        try{
          os.close();
        }catch(IOException ignored){

        }
    }
    //if exception occurred, remove the incomplete file from disk.
    file.delete();

    return file;
  }

  /*
   * schedule the waiting task to execute.
   */
  private void scheduleTasks(){
    // Counts started tasks that sit before the first unstarted one. E.g. [started, started,
    // started, waiting] gives count 3, so nothing starts, while [started, waiting] starts the
    // second.
    int count = 0;
    DownloadTask waitingTask = null;
    List<DownloadTask> expiredTasks = new ArrayList<DownloadTask>();
    synchronized (tasks){

      //clear the tasks from pool which are invalid.
      for( DownloadTask task : tasks ){
        if(task.isInvalid()) expiredTasks.add(task);
      }

      for( DownloadTask task : expiredTasks ){
        tasks.remove(task);
      }
      expiredTasks.clear();

      for( DownloadTask task : tasks ){
        //pickup the first unstarted task.
        if(!task.started) {
          waitingTask = task;
          break;
        }
        //count the current running task number
        count ++;
      }

      if(waitingTask != null && count < MAX_TASKS) {
        waitingTask.started = true;
        new PooledTask(waitingTask).start();
      }
    }
  }

  /*
   * automatically clean the download dir if needed.
   */
  public void trimCache(Context context) {
    if(context == null) return;

    // This solves the TimSort problem.
    // java.lang.IllegalArgumentException: Comparison method violates its general contract!
    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

    try {
      long dirSize = 0;

      File cacheDir = getDownloadDir(context);
      List<File> files = listFiles(new File(cacheDir, subDir));
      Collections.sort(files, new Comparator<File>() {
        public int compare(File file1, File file2) {
          // Newest first, so the oldest files are the ones deleted.
          return Long.compare(file2.lastModified(), file1.lastModified());
        }
      });

      for (File file : files) {
        // Files are kept while the running total is within the budget, so the kept size can exceed
        // it by up to one file. E.g. with 64 MiB and newest-first sizes 40, 30, 10 MiB, the first
        // two are kept (70 MiB) and the 10 MiB file is deleted.
        if (dirSize <= this.cacheSize) {
          dirSize += file.length();
          continue;
        }

        file.delete();
      }
    } catch (Exception ex) {
    }
  }

  /*
   * to completely clear the download cache.
   */
  public void clearCache(Context context){
    File cacheDir = getDownloadDir(context);
    for (File file : listFiles(new File(cacheDir, subDir))) {
      file.delete();
    }
  }

  /*
   * delete the cached the item.
   */
  public void deleteFile(Context context, String url){
    deleteFromDir(context, url, null);
  }

  public void deleteFromDir(Context context, String url, String dir) {
    if ( ( context == null) || ( url == null) || StringUtils.isBlank(url) )
      return;

    //create the downlaoded dir if not created.
    File downlaodDir = getDir(context, dir);
    if (downlaodDir == null) return ;

    //verify if asset existed.
    String ext = extOf(url);
    File file = new File(downlaodDir, Md5Util.md5(url) + ext);

    //delete the file firstly ,if it existed.
    if(file.exists()) file.delete();
  }

  /*
   * the default directory to store the downloaded file.
   */
  public  File getDefaultDir(Context context) {
    return getDir(context, null);
  }

  /*
   * get the local dir which is used to saved the downloaded file.
   * @default returned directory below the download dir. %{BaseDirectory}/{subDir}/
   */
  public File getDir(Context context, String dir) {
    File file;
    // A blank dir means <downloadDir>/<subDir>. Any other value is used as a path by itself, not
    // under downloadDir. The directory is created on every call.
    if (StringUtils.isBlank(dir)) {
      file = new File(new File(getDownloadDir(context), subDir), "");
    } else {
      file = new File(dir);
    }

    file.mkdirs();
    return file;
  }

  /*
   * configure the download cache.
   * @dir, path to save downloaded files;
   * @srcDir, subfolder under the dir;
   * @size, max size to store the downloaded files.
   */
  public void configure(File dir, String srcDir, long size) {
    // Takes effect on the next call. Files already cached under the old location are not moved.
    downloadDir = dir;
    subDir = srcDir;
    cacheSize = size;
  }

  /*
  * fetch one file from cloud.
  * @context : android context which is needed to locate the cache directory.
  * @url : asset url on remote server. This method will try to download the asset if missed at local.
  * @listener : callback method when downloading is finished.
  **/
  public void fetch(Context context, String url, FileCallback listener){
    fetchInDir(context, url, null, listener);
  }

  public void fetchInDir(Context context, String url, String dir, FileCallback listener) {
    if (context == null) return;
    if ( url == null || url.trim().length() == 0) return;
    if (null == listener) return;

    // double try to get the cached file firstly.
    File localFile = getCachedFile(context, url, dir);
    // Only a non-empty cached file counts as a hit here. On a hit the listener runs synchronously
    // on the caller's thread.
    if (localFile != null && localFile.exists() && localFile.length() > 0) {
      listener.onFileReady(localFile);
    } else {
      DownloadTask task = new DownloadTask();
      task.listener = listener;
      task.context = context;
      task.url = url;
      task.subDir = dir;

      synchronized( this.tasks) {
        //try to remove the old task from task pool before adding new task.
        int index = this.tasks.indexOf(task);
        // The earlier task for the same URL is cancelled, so only the newest listener is ever
        // notified.
        if(index >= 0){
          DownloadTask oldTask = this.tasks.remove(index);
          if(oldTask != null) oldTask.cancel();
        }

        //add the new task to task pool.
        this.tasks.add(task);

        //schedule the task to running queue
        this.scheduleTasks();

      }
    }
  }

  /*
   * get the downloaded asset if exists in cache directory.
   * return NULL if the asset not downloaded at local.
   */
  public synchronized File getCachedFile(Context context, String url, String subDir){
    File file = null;

    if ( ( context == null) || ( url == null) || StringUtils.isBlank(url) ) return null;

    //create the downlaoded dir if not created.
    File downlaodDir = getDir(context, subDir);
    if (downlaodDir == null) return null;

    //verify if asset existed.
    String ext = extOf(url);
    file = new File(downlaodDir, Md5Util.md5(url) + ext);
    // Unlike fetchInDir, this returns zero-length files too.
    if ( file.exists() && file.canRead() ) return file;

    return null;
  }

}

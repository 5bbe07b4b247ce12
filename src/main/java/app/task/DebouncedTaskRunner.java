/*
 * Debounces background work: schedule keeps only the latest task, and a worker loop occupying one
 * pool thread runs it once delayMillis have passed since its submission. The constructor starts
 * the worker through PooledTask.start, so the shared pool must be set up first or construction
 * throws. Each task runs doInBackground on that worker thread and posts onPreExecute and
 * onPostExecute to the main thread. pendingTask and stopped are guarded by the runner's own
 * monitor.
 */
package app.task;

import android.os.Handler;
import android.os.Looper;

/**
 * <strong>DebouncedTaskRunner</strong>，去抖动执行器，可避免对目标对象的频繁调用。此类保证
 * 在两次调用交替时，至少经过了一个内置指定的时间段，且在此期间内收敛到最后一次调用，以减少对目标对象的调用。
 */
public class DebouncedTaskRunner extends PooledTask {

	/**
	 * 后台任务，在线程池中执行
	 */
    public static abstract class BackgroundTask implements Runnable {

		/**
		 * 提交时间戳，由执行器设置
		 */
        public long submitTime;
        /**
         * 后台执行结果
         */
        public Object result;
        
        
        public BackgroundTask() {
			super();
			this.submitTime = -1;
			this.result = null;
		}


		/**
		 * 预运行，执行后台操作之前通知，在UI线程中执行
		 */
        public abstract void onPreExecute();
        
        /**
         * 在后台执行，调用预运行之后立即进入后台执行
         * @return
         */
		public abstract Object doInBackground();
		
		/**
		 * 后台执行完成之后，在UI线程中执行
		 * @param result
		 */
		public abstract void onPostExecute(Object result);

        @Override
        public void run() {
            // Exceptions from all three steps are swallowed. If doInBackground throws, result
            // keeps its earlier value (null for a new task) and onPostExecute still runs.
            getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    try {

                        onPreExecute();
                    } catch (Exception ex) {

                    }
                }
            });
            try {
                result = doInBackground();
            } catch (Exception ex) {

            }

            getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    try {

                        onPostExecute(result);
                    } catch (Exception ex) {

                    }
                }
            });
        }
    };

    /**
     * Created at class load against the main looper and shared by every runner.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * 间隔时长，调用此参数设置的间隔时长，执行器将在此期间内收敛到最后一次调用，以减少对目标对象的调用
     */
    public long delayMillis = 0;
    /**
     * 轮询间隔时长，其值是delayMillis的1/5时间
     */
    public long pollMillis = 0;
    /**
     * 待执行的任务
     */
    public BackgroundTask pendingTask = null;
    /**
     * 是否停止
     */
    public boolean stopped = false;

    /**
     * 调用参数默认构造方法，间隔时间为1000毫秒
     */
    public DebouncedTaskRunner() {
        this(1000);
    }

    /**
     * 调用带去抖动间隔时间范围参数的构造方法
     * 
     * @param delayMillis
     *            去抖动间隔时间，单位：毫秒
     */
    public DebouncedTaskRunner(long delayMillis) {
        super();
        this.delayMillis = delayMillis;
        // With the default 1000 ms the loop rechecks every 200 ms, so a task can run up to about
        // one poll interval after its delay expires.
        this.pollMillis = delayMillis / 5;
        start();
    }
    
    @Override
    public void doWork() {
        for (;;) {
            BackgroundTask newTask = null;

            synchronized (this) {
                try {
                    if (pendingTask == null) {
                        // With nothing pending, the loop sleeps until schedule or stop calls
                        // notifyAll; with a task pending, it wakes every pollMillis to recheck the
                        // deadline.
                        wait();
                    } else {
                        wait(pollMillis);
                    }
                } catch (InterruptedException ex) {
                    // ignore
                }

                if (stopped) {
                    break;
                }

                if (this.pendingTask != null) {
                    long now = System.currentTimeMillis();
                    // E.g. with delayMillis 1000: a schedule at t=0 followed by another at t=500
                    // replaces the first task, which never runs. The second task runs on the first
                    // check at or after t=1500.
                    if (now - pendingTask.submitTime >= delayMillis) {
                        newTask = pendingTask;
                        // Cleared under the lock, so a schedule call made during the run sets a
                        // fresh pending task instead of being lost.
                        pendingTask = null;
                    }
                }

            }

            if (newTask != null) {
                try {
                    // The task runs directly on this worker thread, so a long task delays the
                    // checks for later schedules.
                    newTask.run();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }

    }

    /**
     * 执行任务。此方法不是立即执行，而是间隔时间delayMillis后执行。
     * 你将收到最后一次调用schedule的调用，而之前没有被执行的都将被扔掉。
     * 
     * @param task
     */
    public void schedule(BackgroundTask task) {
    	
    	if(task==null)
        	return;
        long now = System.currentTimeMillis();
        // Each call overwrites any pending task and restarts the delay from this timestamp.
        task.submitTime = now;
        synchronized (this) {
            pendingTask = task;
            notifyAll();
        }
    }

    /**
     * 停止去抖动执行器。如果此时仍然有要求执行的runnable，
     * 它将被扔掉。
     */
    public void stop() {
        synchronized (this) {
            // The loop exits on its next wake and discards any pending task; a task that is
            // already running finishes first.
            stopped = true;
            notifyAll();
        }
    }
}

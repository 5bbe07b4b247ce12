/*
 * Runs either a supplied Runnable or an overridden doWork on a static fixed-size thread pool
 * shared by all instances. start marks the instance running and submits runnerTask. When the work
 * ends, runnerTask clears the flag and notifies the instance monitor, which is what awaitIdle
 * waits on. setThreadPoolSize must be called with a positive size before any start.
 */
package app.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.base.DebugMode;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 池化的任务线程
 */
public class PooledTask {

    /**
	 * 通过线程池执行任务
	 */
	public static ThreadPoolExecutor threadPool;
	/**
	 * 任务线程
	 */
	public Runnable task = null;

	/**
	 * 是否正在运行
	 */
	public boolean running = false;
    
	/**
	 * 构造方法
	 */
	public PooledTask(){
	}
	
	/**
	 * 构造方法，带有Runnable线程类参数
	 * @param task
	 */
	public PooledTask(Runnable task) {
		super();
		this.task = task;
	}

	/**
	 * 获取线程池
	 */
	public static ThreadPoolExecutor getThreadPool() {
		return threadPool;
	}
	
	/**
	 * 设置线程池数量，<strong>注意：如果调用此方法，之前的线程池将被关闭。</strong>
	 * @param size 线程池大小
	 */
	public static void setThreadPoolSize(int size){
		if(threadPool!=null){
			// shutdown lets already submitted tasks finish. A size of zero or less leaves no pool,
			// so later start calls throw.
			threadPool.shutdown();
			threadPool = null;
		}
		if(size>0){
			threadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(size);
		}
	}
	
	/**
	 * 等待闲置任务
	 * @throws InterruptedException
	 */
	public void awaitIdle() throws InterruptedException{
		synchronized(this){
			// Waits for a single notification, and returns at once if the task has already
			// finished.
			if(running)
				wait();
		}
	}


	public Runnable runnerTask = new Runnable(){

		@Override
		public void run() {
			try{
				// Pool threads are reused, so a Looper is prepared only once per thread; it lets
				// task code create Handlers on that thread.
				if(Looper.myLooper()==null){
					Looper.prepare();
				}
				running = true;
				// A null task means a subclass supplies the work through doWork, as
				// DebouncedTaskRunner does.
				if(task==null){
					doWork();
				}else{
					task.run();
				}
				
			}catch(Throwable ex){
				try{
					// Throwables are logged only in debug mode; the running flag is then cleared
					// and waiters are notified, just as on normal completion.
					if(DebugMode.isDebug()){
						Log.e(PooledTask.class.getSimpleName(), ex.getMessage(), ex);
					}
					
				}finally{
					running = false;
					synchronized(PooledTask.this){
						PooledTask.this.notifyAll();
					}
				}
				return;
			}
			running = false;
			synchronized(PooledTask.this){
				PooledTask.this.notifyAll();
			}
		}
		
	};

	/**
	 * 开始线程运行，在线程管理池中运行，必须先调用{@link #setThreadPoolSize(int)}初始化线程池
	 */
	public void start(){
		if(threadPool==null){
			throw new NullPointerException("ThreadPool is not init");
		}
		synchronized(this){
			// running is set before submission so that an awaitIdle call made right after start
			// will wait.
			running = true;
			threadPool.submit(runnerTask);
		}
	}
	
	/**
	 * 延迟开始时间，单位：毫秒
	 * <p>实现方式：通过Handle默认Looper来发送延迟消息</p>
	 * @param delay 延迟时间
	 */
	public void startDelayed(int delay){
		if(delay<=0){
			start();
		}else{
			// new Handler() binds to the calling thread's Looper, so this must be called from a
			// thread that has one; the delay is counted on that thread.
			Handler h = new Handler();
			h.postDelayed(new Runnable(){

				@Override
				public void run() {
					
					PooledTask.this.start();
				}
				
			}, delay);
		}
	}

	/**
	 * 工作线程，覆盖此方法来计算你想要进行的工作内容
	 */
	public void doWork() {
	    
	}

}

/*
 * Sets up process-wide state when the app process starts: it stores itself in a static field,
 * configures the global image loader, sizes the PooledTask thread pool and initializes DeviceInfo.
 * getInstance returns null until onCreate has run, so code that runs before the Application is
 * created cannot use it.
 */
package cn.drarito.mobile.tv;

import android.content.Context;

import app.task.PooledTask;
import app.launcher.data.DeviceInfo;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class Application extends android.app.Application {
	public static Application instance;
	public static boolean debugEnabled = false; 
	public static synchronized Application getInstance() {
		return instance;
	}
	/**
	 * Builds one configuration and hands it to the ImageLoader singleton; this runs once per
	 * process from onCreate, before any activity can ask the loader to display an image.
	 */
	private void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
				 .tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.memoryCacheExtraOptions(240, 320)
				.threadPoolSize(3)
				.threadPriority(4)
				 .tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.build();
		ImageLoader.getInstance().init(config);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the other setup calls, so getInstance is non-null from this point on.
		instance = this;
		initImageLoader(getApplicationContext());
		PooledTask.setThreadPoolSize(8);
		DeviceInfo.init(this);
	}
}

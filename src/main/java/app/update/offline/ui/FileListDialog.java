/*
 * Shows a cancelable system-alert dialog listing update images found under /mnt, and passes the
 * chosen one to a listener. showPackages opens the dialog, registers for media mount and eject
 * broadcasts, and starts run on a new thread. That thread walks /mnt through fileFilter, posts one
 * message per matching file, then posts a final one. ScanHandler delivers these messages on the
 * thread that built the dialog, where addItem fills the FileListView and updateTitle shows the
 * count. A media broadcast clears the list and rescans, while cancel or dismiss unregisters the
 * receiver.
 */
package app.update.offline.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.upgrade.util.StringUtils;

import cn.drarito.update.core.update.offline.FileListView;
import cn.drarito.update.tool.SystemUtil;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 升级工具-本地升级镜像包列表视图
 * <p>
 * 注:本地升级镜像包列表由FileListView实现
 * 
 */
public class FileListDialog implements Runnable, DialogInterface.OnCancelListener {
	
	/**
	 * 消息处理器（消息具体处理动作）
	 */
	public static class ScanHandler extends Handler {

		/**
		 * Held weakly so queued scan messages do not keep a discarded dialog alive; messages for a
		 * dialog that has been collected are dropped.
		 */
		public WeakReference<FileListDialog> owner = null;

		/**
		 * Handler's no-argument constructor binds to the calling thread's Looper, so the dialog
		 * must be built on a Looper thread, normally the UI thread, for the list updates to run
		 * there.
		 */
		public ScanHandler(FileListDialog dialog) {
			this.owner = new WeakReference<FileListDialog>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			FileListDialog dialog = (FileListDialog) this.owner.get();
			if (null != dialog) {
				// What 1 carries the name, absolute path and Date built by scanDirectory, and what
				// 2 follows the whole walk. Both come from one scan thread, so the title update is
				// queued after that scan's items.
				switch (msg.what) {
				case 1:
					Object[] data = (Object[]) msg.obj;
					dialog.addItem(data);
					break;
				case 2:
					dialog.updateTitle();
					break;
				}
			}
		}

	};
    //跳过的文件名前缀
	public static final String[] SKIP_PREFIXES = new String[] { "$", "." };
	//扫描文件扩展名
	public static final String[] ARCHIVE_EXTENSIONS = new String[] { "zip",
			"img", "imgs" };

	public Context context = null;
	public AlertDialog dialog = null;
	public FileListView fileList = null;
	//扫描处理器
	public ScanHandler scanHandler = null;
	public boolean sized = false;
	private boolean receiverRegistered = false;
    //扫描过滤器
	public FileFilter fileFilter = new FileFilter() {

		// Directories under /mnt/sdcard pass only if they are /mnt/sdcard itself or contain
		// /external_sdcard; other directories pass so the walk can descend. Files need a name of
		// four or more characters, no skip prefix and a listed extension: /mnt/usb/update.zip
		// passes, while .hidden.zip and abc do not.
		public boolean accept(File pathname) {
			if (null == pathname) {
				return false;
			}
			String path = pathname.getAbsolutePath();
			if (pathname.isDirectory()) {
				if (path.startsWith("/mnt/sdcard", 0)) {
					if (path.equals("/mnt/sdcard")) {
						return true;
					}
					return (path.indexOf("/external_sdcard") >= 0);
				}
				return true;
			}
			// A file under /mnt/sdcard is kept only if /external_sdcard appears after the start of
			// its path, as in /mnt/sdcard/external_sdcard/a.zip, where it is found at index 11.
			if (path.startsWith("/mnt/sdcard", 0)
					&& path.indexOf("/external_sdcard") <= 0) {
				return false;
			}
			String name = pathname.getName();
			if (null == name || name.length() < 4) {
				return false;
			}
			name = name.toLowerCase(Locale.ENGLISH);
			String prefix = name.substring(0, 1);
			// binarySearch needs a sorted array, and SKIP_PREFIXES is in ascending order because
			// '$' sorts before '.'.
			if (Arrays.binarySearch(getSkipPrefixes(), prefix) >= 0) {
				return false;
			}
			for (String ext : getArchiveExtensions()) {
				if (name.endsWith(ext)) {
					return true;
				}
			}
			return false;
		}

	};
	//sd卡接收器
	public BroadcastReceiver storageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions clear the list and rescan all of /mnt on a new thread, so the list
			// reflects storage after the change.
			String action = intent.getAction();
			if (StringUtils.equalsIgnoreCase(action,
					Intent.ACTION_MEDIA_MOUNTED)) {
				FileListDialog.this.fileList.clearItems();
				new Thread(FileListDialog.this).start();
			} else if (StringUtils.equalsIgnoreCase(action,
					Intent.ACTION_MEDIA_EJECT)) {
				FileListDialog.this.fileList.clearItems();
				new Thread(FileListDialog.this).start();
			}
		}

	};

	public FileListDialog(Context context) {
		super();
		if (!SystemUtil.isSDAvailable()) {
			Toast.makeText(context,
					StringUtils.translate(context,
							"external_storage_device_available"),
					Toast.LENGTH_SHORT).show();
		}
		this.context = context;
		this.fileList = new FileListView(context);
		this.scanHandler = new ScanHandler(this);
		this.createDialog();
	}

	public static String[] getSkipPrefixes() {
		return SKIP_PREFIXES;
	}

	public static String[] getArchiveExtensions() {
		return ARCHIVE_EXTENSIONS;
	}

	public static void addItemFromMessage(FileListDialog dialog, Object[] data) {
		dialog.addItem(data);
	}

	public static void onScanFinished(FileListDialog dialog) {
		dialog.updateTitle();
	}

	public static FileListView getFileList(FileListDialog dialog) {
		return dialog.fileList;
	}
    //创建包列表信息视图
	private void createDialog() {
		// TYPE_SYSTEM_ALERT lets the window appear from a non-activity Context, and back or
		// outside taps reach onCancel through the listener set below.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setTitle(StringUtils.translate(this.context, "title_list"));
		builder.setMessage(null);
		builder.setView(this.fileList);
		//允许取消对话框
		builder.setCancelable(true);
		this.dialog = builder.create();
		Window window = this.dialog.getWindow();
		window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		this.dialog.setOnCancelListener(this);
	}
    //更新包扫描结果信息
	private void updateTitle() {
		int count = this.fileList.getCount();
		String prefix = StringUtils.translate(this.context, "title_list_result_start");
		String suffix = StringUtils.translate(this.context, "title_list_result_end");
		String title = prefix + String.valueOf(count) + suffix;
		this.dialog.setTitle(title);
		this.fileList.updateCount(count);
	}
	//搜索本地包
	private void scanDirectory(File directory) {
		// Recurses depth-first, and listFiles returns null for an unreadable directory, which is
		// skipped. Files are posted to the handler instead of touching the view from this worker
		// thread.
		if (null != directory && !directory.isFile()) {
			File[] files = directory.listFiles(fileFilter);
			if (null != files && files.length > 0) {
				for (File file : files) {
					if (file.isDirectory()) {
						this.scanDirectory(file);
					} else {
						long lastDate = file.lastModified();
						//文件名
						String name = file.getName();
						//文件绝对路径
						String path = file.getAbsolutePath();
						Date lastModifiedDate = new Date(lastDate);
						Object[] item = new Object[] { name, path,
								lastModifiedDate };
						//处理信息
						Message msg = this.scanHandler.obtainMessage(1, item);
						this.scanHandler.sendMessage(msg);
					}
				}
			}
		}
	}
	//添加本地包信息
	private void addItem(Object[] item) {
		fileList.addItem(item);
		// The first item sets the list to two thirds of the screen height by integer division,
		// e.g. 1920 pixels gives 1920 / 3 * 2 = 1280.
		if (!this.sized) {
			fileList.updateCount(1);
			ViewGroup.LayoutParams params = fileList.getLayoutParams();
			params.height = context.getResources().getDisplayMetrics().heightPixels / 3 * 2;
			fileList.setLayoutParams(params);
			this.sized = true;
		}
	}
    //注册sd卡广播接收器
	private void registerStorageReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: data URI, so the filter needs this scheme to match them.
		filter.addDataScheme("file");
		this.context.registerReceiver(this.storageReceiver, filter);
		this.receiverRegistered = true;
	}
	//销毁
	public void dismiss() {
		this.unregisterStorageReceiver();
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	//取消注册
	public void unregisterStorageReceiver() {
		// unregisterReceiver throws for a receiver that is not registered, so the flag makes
		// repeated dismiss and cancel calls unregister only once.
		if (this.receiverRegistered) {
			this.context.unregisterReceiver(this.storageReceiver);
			this.receiverRegistered = false;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.fileList.reset();
		this.unregisterStorageReceiver();
	}

	@Override
	public void run() {
		this.scanDirectory(new File("/mnt"));
		Message msg = this.scanHandler.obtainMessage(2);
		this.scanHandler.sendMessage(msg);
	}

	/**
	 *显示包列表
	 * */
	public void showPackages(FileListView.OnPackageSelectedListener listener) {
		this.dialog.show();
		this.registerStorageReceiver();
		// This status title stays until the scan's what 2 message replaces it with the count.
		String status = StringUtils.translate(context, "title_list_status");
		this.dialog.setTitle(status);
		this.fileList.setOnPackageSelectedListener(listener);
		new Thread(this).start();
		if (!SystemUtil.isSDAvailable()) {
			String toast = StringUtils.translate(context,
					"external_storage_device_available");
			Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
		}
	}

}

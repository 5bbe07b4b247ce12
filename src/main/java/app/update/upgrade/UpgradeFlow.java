/*
 * Drives one routine online upgrade. startUpdate shows the decrypting view if an encrypted package
 * is being decrypted, stops with a notice if no network is connected, shows download progress if a
 * download is running, and otherwise fetches package info. fetchPackageInfo routes the result by
 * install state to install, download, error or latest-version handling, and the first two ask the
 * user through a tips dialog. currentPackage is shared by those dialog callbacks and
 * downloadPackage, whose result either installs the package, hands it to the registered callback,
 * or reports the error.
 */
package app.update.upgrade;

import android.content.Context;

import app.update.config.UpdateManager;
import app.update.dialog.ExceptionDialog;
import app.update.dialog.TipsDialog;
import app.upgrade.InstallState;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.download.DecryptLoader;
import app.upgrade.download.PackageDownloader;
import app.upgrade.install.PackageInstaller;
import app.upgrade.listener.UpgradeCallback;
import app.update.task.PackageDownloadTask;
import app.update.task.PackageInfoTask;
import app.upgrade.ui.UpgradeComponents;
import app.upgrade.ui.UpgradeFileManager;
import app.upgrade.util.StringUtils;

import cn.drarito.update.core.api.bean.ItvPackage;
import app.device.NetworkUtils;

/**
 * 升级工具例行升级流程
 * <p>
 * 注:取得升级包信息,再根据包的当前状态确认后续流程
 * 
 */
public class UpgradeFlow {
	//日志标签
	public static final String TAG = "itvUpgrade";
	public Context context = null;
	public ItvPackage currentPackage = null;

	public UpgradeFlow(Context context) {
		this.context = context;
	}

	/**
	 * These static helpers let the anonymous listeners reach the private flow methods and fields
	 * through an explicit instance.
	 */
	public static void dispatchExisting(UpgradeFlow flow, ItvPackage pkg) {
		flow.installExisting(pkg);
	}

	public static void dispatchRequest(UpgradeFlow flow, ItvPackage pkg) {
		flow.downloadUpdate(pkg);
	}

	public static void dispatchError(UpgradeFlow flow, ItvPackage pkg) {
		flow.showInstallError(pkg);
	}

	public static void dispatchInstalled(UpgradeFlow flow, ItvPackage pkg) {
		flow.showLatestVersion(pkg);
	}

	public static ItvPackage getPackage(UpgradeFlow flow) {
		return flow.currentPackage;
	}

	public static Context getContext(UpgradeFlow flow) {
		return flow.context;
	}

	public static void runInstall(UpgradeFlow flow, ItvPackage pkg) {
		flow.installPackage(pkg);
	}
	
	/**
	 * 执行最终安装阶段相关任务
	 * */ 
	private void installPackage(ItvPackage pkg) {
		String name = pkg.getName();
		UpdateManager.errorHandler.deleteUpdateTempPackage(name);
		UpdateManager.errorHandler.deleteEncryptedPackage(name);
		UpdateManager.errorHandler.deleteUpdateTempPackage(name);
		//执行安装
		new PackageInstaller(context).installPackage(pkg);
	}

	/**
	 * 获取升级包信息
	 * */ 
	private void fetchPackageInfo() {
		new PackageInfoTask(context, new PackageInfoTask.PackageInfoListener() {

			@Override
			public void onResult(ItvPackage pkg) {
				// A null result means no package info, so control returns to the updater check; an
				// install state matching none of the four branches does nothing.
				if (null == pkg) {
					UpdateManager.eventHandler.checkUpdater();
				} else if (pkg.getInstallState() == InstallState.INSTALL_EXIST) {
					dispatchExisting(UpgradeFlow.this, pkg);
				} else if (pkg.getInstallState() == InstallState.INSTALL_REQUEST) {
					dispatchRequest(UpgradeFlow.this, pkg);
				} else if (pkg.getInstallState() == InstallState.INSTALL_ERROR) {
					dispatchError(UpgradeFlow.this, pkg);
				} else if (pkg.getInstallState() == InstallState.INSTALLED) {
					dispatchInstalled(UpgradeFlow.this, pkg);
				}
			}
		}).execute();
	}
    //显示安装错误信息
	private void showInstallError(ItvPackage currentUpdate) {
		Context context = UpgradeFlow.this.context;
		// The package passed in is saved.
		UpdateManager.errorHandler.saveLastVersionInfo(context, currentUpdate, false);
		String message = currentUpdate.getMessage();
		UpdateManager.eventHandler.notifyState(message, true);
	}

	/***
	 * 检测到有更新包已经下载完成
	 */
	private void installExisting(final ItvPackage pkg) {
		this.currentPackage = pkg;
		UpdateManager.eventHandler.showDialog(pkg,
				new TipsDialog.TipsListener() {

					@Override
					public void onConfirm() {
						// Confirming marks the package status 1, update type 3 and not silent
						// before deciding how to install it; downloadUpdate sets the same fields
						// but with silent true.
						UpgradeFlow.this.currentPackage
								.setStatus("1");
						UpgradeFlow.this.currentPackage
								.setUpdateType("3");
						UpgradeFlow.this.currentPackage
								.setMessage("手动在线更新:已经存在(下载完成)的更新包");
						UpgradeFlow.this.currentPackage
								.setSilent(false);
						ItvPackage pkg = UpgradeFlow.getPackage(UpgradeFlow.this);
						String name = pkg.getName();
						//可直接安装的升级包
						if (UpdateManager.errorHandler.isUpdatePackageAvailable(name)) {
							if (UpdateManager.configuration.autoInstall) {
								new PackageInstaller(
										UpgradeFlow.getContext(UpgradeFlow.this))
										.installPackage(UpgradeFlow
												.getPackage(UpgradeFlow.this));
							} else {
								UpgradeCallback callback = UpdateManager.requestHandler.listener;
								if (null != callback) {
									callback.onPackageFound(UpgradeFlow.getPackage(UpgradeFlow.this));
								}
							}
						}
						//加密升级包交由下载任务处理
						if (UpdateManager.errorHandler.hasEncryptedPackage(name)) {
							// With auto false, any failure dialog from downloadPackage offers a
							// retry.
							downloadPackage(UpgradeFlow.this.currentPackage, false);
						}
					}

					@Override
					public void onCancel() {
						// Postponing saves the version, reports the later choice and returns to
						// the updater check; downloadUpdate's cancel does the same.
						ItvPackage pkg = UpgradeFlow.getPackage(UpgradeFlow.this);
						Context context = UpgradeFlow.getContext(UpgradeFlow.this);
						UpdateManager.errorHandler.saveLastVersionInfo(context, pkg, false);
						UpdateManager.downloader.reportLater("延后更新");
						UpdateManager.eventHandler.checkUpdater();
					}

				});
	}

	/***
	 * 获取升级包信息后通知用户,他可以下载升级包
	 */
	private void downloadUpdate(final ItvPackage pkg) {
		this.currentPackage = pkg;
		String name = pkg.getVersion();
		// The version string is what savePackageInfo stores here, before the user answers the
		// dialog.
		UpdateManager.errorHandler.savePackageInfo(this.context, name);
		UpdateManager.eventHandler.showDialog(this.currentPackage,
				new TipsDialog.TipsListener() {

					@Override
					public void onConfirm() {
						UpgradeFlow.this.currentPackage.setStatus("1");
						UpgradeFlow.this.currentPackage.setUpdateType("3");
						UpgradeFlow.this.currentPackage.setMessage("手动在线更新:下载开始");
						UpgradeFlow.this.currentPackage.setSilent(true);
						// The download start is reported before the task runs, carrying the fields
						// just set.
						UpdateManager.downloader.reportDownloadBegin(UpgradeFlow.this.currentPackage);
						downloadPackage(UpgradeFlow.this.currentPackage, false);
					}

					@Override
					public void onCancel() {
						ItvPackage pkg = UpgradeFlow.getPackage(UpgradeFlow.this);
						Context context = UpgradeFlow.getContext(UpgradeFlow.this);
						UpdateManager.errorHandler.saveLastVersionInfo(context, pkg, false);
						UpdateManager.downloader.reportLater("延后更新");
						UpdateManager.eventHandler.checkUpdater();
					}

				});
	}

	/**
	 * 向用户通知当前已是最新版本
	 * */ 
	private void showLatestVersion(ItvPackage pkg) {
		String version = UpdateManager.configuration.authToken;
		String prefix = StringUtils.translate(context, "current_version");
		String suffix = StringUtils.translate(context, "is_the_latest_version");
		UpdateManager.errorHandler.saveLastVersionInfo(context, pkg, false);
		UpdateManager.eventHandler.notifyState(prefix + version + suffix, true);
	}

	public void downloadPackage(ItvPackage pkg, final boolean auto) {
		this.currentPackage = pkg;
		// showRetry is captured by the callback, so auto true hides the retry option in the error
		// notifier.
		boolean showRetry = !auto;
		Context context = this.context;
		PackageDownloadTask task = new PackageDownloadTask(context,
		        //下载结果回调
				new PackageDownloadTask.ResultCallback() {
                    //下载结果
					@Override
					public void onFinished(String result) {
						// A null or empty result string means success. Any other text is the error
						// message, which is shown to the user and wrapped in an Exception for the
						// callback.
						if (StringUtils.isNullOrEmpty(result)) {
							//下载完成,直接安装或通知回调
							if (UpdateManager.configuration.autoInstall) {
								// runInstall deletes the leftover temp and encrypted files for the
								// package name before installing.
								runInstall(UpgradeFlow.this, getPackage(UpgradeFlow.this));
							} else {
								UpgradeCallback callback = UpdateManager.requestHandler.listener;
								if (null != callback) {
									callback.onPackageFound(getPackage(UpgradeFlow.this));
								}
							}
						} else {
							Context context = getContext(UpgradeFlow.this);
							ItvPackage pkg = getPackage(UpgradeFlow.this);
							UpdateManager.errorHandler.saveLastVersionInfo(context, pkg, false);
							ExceptionDialog notifier = UpdateManager.eventHandler.getNotifier();
							if (null != notifier) {
								notifier.showMessage(result, showRetry);
							}
							UpgradeCallback callback = UpdateManager.requestHandler.listener;
							if (null != callback) {
								callback.onException(new Exception(result));
							}
						}
					}

				});
		task.execute(pkg);
	}
    /**
     * 升级流程启动入口
     * */ 
	public void startUpdate() {
		DecryptLoader dataLoader = UpdateManager.installer;
		UpgradeComponents eventHandler = UpdateManager.eventHandler;
		UpgradeFileManager errorHandler = UpdateManager.errorHandler;
		// With no saved package info, name stays null, and it is still passed to the file checks
		// below.
		ItvPackage pkg = errorHandler.loadPackageInfo(this.context);
		String name;
		if (null == pkg) {
			name = null;
		} else {
		    //获取包名
			name = pkg.getName();
		}
		//如果存在解密中的加密升级包,显示解密界面
		if (errorHandler.hasEncryptedPackage(name)
				&& errorHandler.isUpdateTempPackageAvailable(name)
				&& dataLoader.isRunning()) {
			UpgradeLogger.logInfo(TAG,
					"encrypt update package decrypting , show decrypting view");
			eventHandler.getInstaller().showDialog();
			return;
		}
		UpgradeLogger.logInfo(TAG, "no update package decrypting");
		//检测网络是否可用
		if (!NetworkUtils.isActiveNetworkConnected(this.context)) {
			UpgradeLogger.logError(TAG, "Can Not Find Available Internet!");
			String message = StringUtils.translate(this.context,
					"network_status_unavailable");
			eventHandler.notifyState(message, true);
			return;
		}
		UpgradeLogger.logInfo(TAG, "internet available");
		PackageDownloader dataDownloader = UpdateManager.fileManager;
		//没有正在下载的升级包时获取升级包信息
		if (!errorHandler.isUpdateTempPackageAvailable(name)
				&& !errorHandler.isUpdateTempPackageAvailable(name)
				|| !dataDownloader.isDownloading()) {
			UpgradeLogger.logInfo(TAG,
					"no update package downloading,start fetch update package info");
			//获取升级包信息
			fetchPackageInfo();
			return;
		}
		UpgradeLogger.logInfo(TAG, "update package is downloading , show loading view");
		//升级包下载中,显示下载界面
		eventHandler.getInstaller().startDownload();
	}

}

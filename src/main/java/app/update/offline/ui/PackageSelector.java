/*
 * Opens a fresh FileListDialog on each show and wires its selection callbacks. Choosing a file
 * dismisses the dialog and installs that path as update type 4, while closing asks the update
 * manager to check the updater again. dismiss only unregisters the storage receiver and leaves the
 * dialog window alone.
 */
package app.update.offline.ui;

import android.content.Context;

import app.update.config.UpdateManager;
import app.upgrade.install.PackageInstaller;

import cn.drarito.update.core.api.bean.ItvPackage;
import cn.drarito.update.core.update.offline.FileListView;

public class PackageSelector {

	public FileListDialog fileListDialog = null;
	public Context context = null;

	public PackageSelector(Context context) {
		this.context = context;
	}

	public void dismiss() {
		if (null != fileListDialog) {
			fileListDialog.unregisterStorageReceiver();
		}
	}

	/**
	 * Show the local update package selection list
	 */
	public void show() {
		// Without a Context nothing is shown.
		if (null != context) {
			this.fileListDialog = new FileListDialog(context);
			this.fileListDialog.showPackages(new FileListView.OnPackageSelectedListener() {

				@Override
				public void onClose() {
					UpdateManager.eventHandler.checkUpdater();
				}

				@Override
				public void onPackageSelected(String filePath) {
					FileListDialog dialog = fileListDialog;
					dialog.dismiss();
					PackageInstaller installer = new PackageInstaller(context);
					ItvPackage pkg = new ItvPackage();
					pkg.setUpdateType("4");
					installer.installPath(filePath, pkg);
				}
			});
		}
	}

}

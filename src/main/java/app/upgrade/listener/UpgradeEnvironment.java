package app.upgrade.listener;

import app.update.dialog.CancelableDialogs;
import app.update.dialog.DialogViews;
import app.update.dialog.ExceptionDialog;
import app.update.dialog.LoaderDialog;
import app.update.dialog.MainDialog;
import app.update.dialog.TipsDialog;

public interface UpgradeEnvironment {
	/**
	 * Supplies the dialog instances used by the upgrade flow, one getter per dialog type.
	 */
	public DialogViews getStorage();
	public ExceptionDialog getTracker();
	public LoaderDialog getDeviceInfo();
	public TipsDialog getInstaller();
	public MainDialog getDownloader();
	public CancelableDialogs getSettings();
}

/*
 * Supplies the dialog objects the upgrade flow uses: DialogViews, the exception, loader, tips and
 * main dialogs, and CancelableDialogs, each through its own getter.
 */
package app.upgrade.listener;

import app.update.dialog.CancelableDialogs;
import app.update.dialog.DialogViews;
import app.update.dialog.ExceptionDialog;
import app.update.dialog.LoaderDialog;
import app.update.dialog.MainDialog;
import app.update.dialog.TipsDialog;

public interface UpgradeEnvironment {
	public DialogViews getDialogViews();
	public ExceptionDialog getExceptionDialog();
	public LoaderDialog getLoaderDialog();
	public TipsDialog getTipsDialog();
	public MainDialog getMainDialog();
	public CancelableDialogs getCancelableDialogs();
}

/*
 * Holds the five upgrade dialogs, the environment that supplies them and a ready flag, so other
 * code can drive the upgrade UI through one object. bindProvider copies the dialogs out of the
 * environment, so it must run after setProvider before the show and release helpers have anything
 * to act on. The show helpers open a dialog only when it exists and is not already showing, and
 * releaseAll closes whichever ones are set.
 */
package app.upgrade.ui;

import app.update.dialog.CancelableDialogs;
import app.update.dialog.ExceptionDialog;
import app.update.dialog.LoaderDialog;
import app.update.dialog.MainDialog;
import app.update.dialog.TipsDialog;
import app.upgrade.listener.UpgradeEnvironment;

import cn.drarito.update.core.api.bean.ItvPackage;

public class UpgradeComponents {
    
    public ExceptionDialog notifier;
    public LoaderDialog installer;
    public TipsDialog dialog;
    public MainDialog updater;
    public CancelableDialogs downloader;
    public UpgradeEnvironment provider;
    /**
     * Starts false; only setReady changes it, and nothing in this class reads it besides isReady.
     */
    public boolean ready = false;
    
    public ExceptionDialog getNotifier() {
        return notifier;
    }
    
    public void setNotifier(ExceptionDialog notifier) {
        this.notifier = notifier;
    }
    
    public LoaderDialog getInstaller() {
        return installer;
    }
    
    public void setInstaller(LoaderDialog installer) {
        this.installer = installer;
    }
    
    public MainDialog getUpdater() {
        return updater;
    }
    
    public void setUpdater(MainDialog updater) {
        this.updater = updater;
    }
    
    public CancelableDialogs getDownloader() {
        return downloader;
    }
    
    public void setDownloader(CancelableDialogs downloader) {
        this.downloader = downloader;
    }
    
    public TipsDialog getDialog() {
        return dialog;
    }
    
    public void setDialog(TipsDialog dialog) {
        this.dialog = dialog;
    }
    
    public UpgradeEnvironment getProvider() {
        return provider;
    }
    
    public void setProvider(UpgradeEnvironment provider) {
        this.provider = provider;
    }
    
    /**
     * Fills each field from the provider getter for its dialog type; getDialogViews is read
     * elsewhere, not here. A null provider leaves every field unchanged.
     */
    public void bindProvider(){
        if(null != provider){
            this.updater = provider.getMainDialog();
            this.dialog = provider.getTipsDialog();
            this.installer = provider.getLoaderDialog();
            this.notifier = provider.getExceptionDialog();
            this.downloader = provider.getCancelableDialogs();
        }
    }
    
    public void setReady(boolean ready){
        this.ready = ready;
    }
    
    public boolean isReady(){
        return  this.ready;
    }
    
    /**
     * Closes every non-null dialog: the updater is cancelled as well as dismissed, and the
     * installer is closed rather than dismissed. The fields keep their references, so a later show
     * call acts on the same objects.
     */
    public void releaseAll() {
        if (null != updater) {
            updater.cancelAndDismiss();
        }
        if (null != dialog) {
            dialog.dismiss();
        }
        if (null != installer) {
            installer.close();
        }
        if (null != notifier) {
            notifier.dismiss();
        }
        if (null != downloader) {
            downloader.dismiss();
        }
        
    }
    
    /**
     * Does nothing when no notifier is bound; finish is passed through unchanged.
     */
    public void notifyState(String desc, boolean finish) {
        if (notifier != null)
            notifier.showMessage(desc, finish);
    }
    
    public void checkUpdater() {
        if (updater != null && !updater.isShowing()) {
            updater.showDialog();
        }
    }
    
    public void checkDownloader() {
        if(downloader != null && !downloader.isShowing()){
            downloader.showAll();
        }
    }
    
    /**
     * The package is set only when the tips dialog is about to be shown; if the dialog is already
     * showing, both the new package and the listener are dropped.
     */
    public void showDialog(ItvPackage itvPackage, TipsDialog.TipsListener listener) {
        if(dialog != null && !dialog.isShowing()){
            dialog.setPackage(itvPackage);
            dialog.show(listener);
        }
    }
    
    
}

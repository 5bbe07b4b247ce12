/*
 * Holds process-wide update state in static fields: the configuration plus one shared instance of
 * each helper. The fields stay null until init or initWithListener runs. That call rejects a null
 * configuration and any configuration whose isValid is false, then stores the configuration,
 * replacing any earlier one. It creates each helper only while it is still null, so repeated calls
 * keep the first instances. A non-null listener is handed to the eventHandler helper through
 * setProvider.
 */
package app.update.config;

import app.upgrade.download.DecryptLoader;
import app.upgrade.download.PackageDownloader;
import app.upgrade.listener.UpgradeEnvironment;
import app.upgrade.log.UpgradePackageChecker;
import app.upgrade.ui.DownloadHolder;
import app.upgrade.ui.UpgradeComponents;
import app.upgrade.ui.UpgradeFactory;
import app.upgrade.ui.UpgradeFileManager;
import app.upgrade.ui.UpgradeReporter;

public class UpdateManager
{
    public static UpdateConfiguration configuration;
    public static UpgradePackageChecker statusTracker;
    public static UpgradeFactory dataStore;
    public static UpgradeComponents eventHandler;
    public static UpgradeFileManager errorHandler;
    public static UpgradeReporter downloader;
    public static DecryptLoader installer;
    public static PackageDownloader fileManager;
    public static DownloadHolder requestHandler;

    public static void init(UpdateConfiguration config)
    {
        // Same as initWithListener with no listener.
        initWithListener(config, null);
    }

    public static void initWithListener(UpdateConfiguration config, UpgradeEnvironment listener)
    {
        if (config == null)
        {
            throw new RuntimeException("Update Configuration Is Null, Must Be Set!!!");
        }
        
        else if (!config.isValid())
        {
            throw new RuntimeException("Necessary Parameters Checked Contains Null!!!");
        }
        else
        {    
            configuration = config;
            dataStore = (dataStore == null ? new UpgradeFactory() : dataStore);
            eventHandler = (eventHandler == null ? new UpgradeComponents() : eventHandler);
            statusTracker = (statusTracker == null ? new UpgradePackageChecker() : statusTracker);
            errorHandler = (errorHandler == null ? new UpgradeFileManager() : errorHandler);
            downloader = (downloader == null ? new UpgradeReporter() : downloader);
            installer = (installer == null ? new DecryptLoader() : installer);
            fileManager = (fileManager == null ? new PackageDownloader() : fileManager);
            requestHandler = (requestHandler == null ? new DownloadHolder() : requestHandler);
            
            // A null listener leaves any provider set by an earlier call in place, because the
            // eventHandler instance is reused.
            if (listener != null)
            {
                eventHandler.setProvider(listener);
            }
        }
    }
}

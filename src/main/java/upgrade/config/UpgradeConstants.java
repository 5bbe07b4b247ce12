/*
 * Shared string constants grouped into nested classes: a log tag, three custom intent action
 * names, and update file names plus upgrade directory and version-file paths.
 */
package upgrade.config;

public class UpgradeConstants {
	public final static String APP_TAG = "ItvFactoryUpgrade";

	public static final class IntentAction {
		//action
		public final static String UPGRADE_MAIN_ACTION = "cn.drarito.intent.action.UPGRADEMAIN";

		public final static String BOOT_COMPLETED_ACTION = "cn.drarito.intent.action.BOOTCOMPLETED";

		public final static String UPDATE_START_ACTION = "cn.drarito.intent.action.UPDATESTART";
	}

	public static final class UpdateFiles {
		public final static String DECRYPT_SPEED = "decrypt_speed";

		public final static String UPDATE_IMG_FILE = "update.img";

		public final static String UPDATE_IMGS_FILE = "update.imgs";

		public final static String UPGRADE_PACKAGE_DIR = "/upgrade/package";

		public final static String LAST_VERSION_PATH = "/upgrade/last_version";
	}
}

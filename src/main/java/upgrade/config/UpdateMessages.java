/*
 * Fixed Chinese status texts for each update stage. They cover download start for automatic,
 * silent and manual modes, download completion and failure reasons, install start notices for
 * offline and encrypted packages, and install failures or deferrals. The comments above each
 * constant give its meaning in Chinese.
 */
package upgrade.config;

public class UpdateMessages {
	//自动下载提示信息
	public final static String AUTO_DOWNLOAD_START = "自动更新:下载开始";

	//静默下载提示信息
	public final static String SILENT_DOWNLOAD_START = "静默更新:下载开始";

	//手动在线下载提示信息
	public final static String MANUAL_DOWNLOAD_START = "手动在线更新:下载开始";

	//下载信息
	//提示信息
	//下载完成
	public final static String DOWNLOAD_COMPLETE = "下载完成";

	//用户停止下载
	public final static String DOWNLOAD_STOPPED_BY_USER = "用户停止下载";

	//更新包地址不存在
	public final static String DOWNLOAD_FAIL_URL_MISSING = "下载失败:更新包地址不存在";

	//更新包大小与服务器不匹配
	public final static String DOWNLOAD_FAIL_SIZE_MISMATCH = "下载失败:更新包大小与服务器不匹配";

	//重命名失败
	public final static String DOWNLOAD_FAIL_RENAME = "下载失败:本地更新文件重命名失败";

	//拷贝失败
	public final static String DOWNLOAD_FAIL_COPY = "下载失败:本地更新文件复制到更新存储路径失败";

	/*
	 *安装信息
	 */
	//提示信息
	public final static String UPDATE_START = "更新开始";

	public final static String OFFLINE_PACKAGE_UPDATE = "离线包更新";

	public final static String OFFLINE_ENCRYPTED_UPDATE = "离线加密包更新";

	/**
	 * Notice for finding a package that has already finished downloading in automatic mode.
	 * MANUAL_PACKAGE_EXISTS is the same notice for manual online mode.
	 */
	public final static String AUTO_PACKAGE_EXISTS = "自动更新:已经存在(下载完成)的更新包";

	public final static String MANUAL_PACKAGE_EXISTS = "手动在线更新:已经存在(下载完成)的更新包";

	//更新失败
	public final static String UPDATE_FAIL_NO_PACKAGE = "更新失败:找不到更新包";

	/**
	 * Install failure caused by an MD5 mismatch, as opposed to a missing package or a missing
	 * archive in the neighbouring constants.
	 */
	public final static String UPDATE_FAIL_MD5 = "更新失败:MD5不匹配";

	public final static String UPDATE_FAIL_NO_ARCHIVE = "更新失败:找不到压缩包";

	public final static String UPDATE_LATER = "以后更新";

	public final static String UPDATE_POSTPONED = "延后更新";
}

package core.app.client.common;

/**
 * Client-side switches of the network details screen (ErrorNotifyActivity): when the domain test
 * is on, testDomain is probed as an extra first row and fills the manual test field.
 */
public class ClientSettings {

	public static boolean domainTestEnabled = false;

	public static String testDomain = null;
}

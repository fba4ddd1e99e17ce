/*
 * Gives read access to the app configuration properties held in GlobalVars.
 */
package cy0j.ce.ceclient.application;

import java.util.Properties;

public class PropertiesUtil {

	/**
	 * Fetched once when this class loads; later calls reuse the same Properties object.
	 */
	private static Properties sProps = GlobalVars.getAppConfiguration();

	public static String getAppServerUrl() {
		// Returns an empty string, not null, when the key is missing.
		return sProps.getProperty("appserver.url", "");
	}

}

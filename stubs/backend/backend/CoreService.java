/*
 * Stand-in for the bus company's version check and city list (part of the backend stand-in, see
 * BackendServer). Answers from the seed files data/versions and data/cities.
 */
package backend;

public class CoreService {
	/** What CheckVersionInfo reports; reset from data/versions on every start, tests may change them. */
	public static int latestVersionCode;
	public static int updateType;
	public static String activityFlags;

	public static void register(BackendServer s) {
		final String[] version = BackendServer.dataLines("versions").get(0).split("\\|");
		latestVersionCode = Integer.parseInt(version[2]);
		updateType = Integer.parseInt(version[3]);
		activityFlags = version[4];
		s.handle("CheckVersionInfo", params -> "<VersionCheck><AM_AppName>" + version[0]
				+ "</AM_AppName><AM_VersionName>" + version[1] + "</AM_VersionName><AM_VersionCode>"
				+ latestVersionCode + "</AM_VersionCode><AM_AppDownloadType>" + updateType
				+ "</AM_AppDownloadType><Activity>" + activityFlags + "</Activity></VersionCheck>");
		s.handle("GetSources_B2C", params -> {
			StringBuilder rows = new StringBuilder();
			for (String line : BackendServer.dataLines("cities")) {
				String[] city = line.split("\\|");
				rows.append("<ITSSources><CM_CityID>").append(city[0]).append("</CM_CityID><CM_CityName>")
						.append(city[1]).append("</CM_CityName></ITSSources>");
			}
			return rows.toString();
		});
	}
}

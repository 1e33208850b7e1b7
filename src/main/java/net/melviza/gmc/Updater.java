// Stand-in for the bundled Updater, whose update site cannot be had here: it asks the files API at
// the address in the system property gmc.updater.url.
package net.melviza.gmc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.plugin.Plugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Does the whole check and download once, inside the constructor; callers read the outcome
 * afterwards from getResult.
 */
public class Updater {
	public enum UpdateType {
		DEFAULT
	}

	public enum UpdateResult {
		SUCCESS, NO_UPDATE, FAIL_DOWNLOAD, FAIL_DBO
	}

	private UpdateResult result;

	// The site lists the project's files, newest last, each named ending in its version.
	public Updater(Plugin plugin, int id, File file, UpdateType type, boolean announce) {
		String name;
		String downloadUrl;
		boolean newer;
		// Any failure here becomes FAIL_DBO: no connection, a reply that is not a JSON array, an
		// empty list (get(-1) throws), a missing name, or a version part that is not a number.
		try (Reader in = new InputStreamReader(new URL(System.getProperty("gmc.updater.url", "https://api.curseforge.com") + "/servermods/files?projectIds=" + id).openStream(), "UTF-8")) {
			JSONArray files = (JSONArray) JSONValue.parse(in);
			JSONObject latest = (JSONObject) files.get(files.size() - 1);
			name = (String) latest.get("name");
			downloadUrl = (String) latest.get("downloadUrl");
			// The lazy prefix leaves the trailing digits and dots, so "GMC v1.1" gives "1.1" and
			// then ["1", "1"]; a name with no trailing digits gives "", which parseInt rejects.
			newer = isNewer(name.replaceAll(".*?([0-9.]*)$", "$1").split("\\."), plugin.getDescription().getVersion().split("\\."));
		} catch (Exception e) {
			result = UpdateResult.FAIL_DBO;
			return;
		}
		if (!newer) {
			result = UpdateResult.NO_UPDATE;
			return;
		}
		File folder = plugin.getServer().getUpdateFolderFile();
		folder.mkdirs();
		if (announce) {
			plugin.getLogger().info("Downloading " + name + " from " + downloadUrl);
		}
		try (InputStream in = new URL(downloadUrl).openStream()) {
			// The file gets the plugin's own jar name in the update folder and replaces an earlier
			// download.
			Files.copy(in, new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			result = UpdateResult.SUCCESS;
		} catch (IOException e) {
			result = UpdateResult.FAIL_DOWNLOAD;
		}
	}

	/**
	 * Compares part by part, a missing part counting as 0: "1.0.1" against "1.0" differs at the
	 * third part (1 > 0) and is newer, while "1.0" against "1.0.0" is equal and so not newer.
	 */
	private static boolean isNewer(String[] latest, String[] current) {
		for (int i = 0; i < Math.max(latest.length, current.length); i++) {
			int a = i < latest.length ? Integer.parseInt(latest[i]) : 0;
			int b = i < current.length ? Integer.parseInt(current[i]) : 0;
			if (a != b) {
				return a > b;
			}
		}
		return false;
	}

	public UpdateResult getResult() {
		return result;
	}
}

/*
 * Wraps the plugin's logger: info and warning pass straight through, while debug lines get a
 * "[Debug] " prefix and appear only when config logDebug reads true, in any case.
 */
package net.melviza.gmc;

public class GMCLogger {
	GMC plugin;

	public GMCLogger(GMC instance) {
		this.plugin = instance;
	}

	public void logInfo(String message) {
		plugin.getLogger().info(message);
	}

	public void logWarning(String message) {
		plugin.getLogger().warning(message);
	}

	public void logDebug(String message) {
		if (plugin.getConfig().getString("logDebug").equalsIgnoreCase("true")) {
			plugin.getLogger().info("[Debug] " + message);
		}
	}
}

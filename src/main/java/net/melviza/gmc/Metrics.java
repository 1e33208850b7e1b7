// Stand-in for the bundled PluginMetrics client, whose statistics server cannot be had here: it
// reports to the address in the system property gmc.metrics.url.
package net.melviza.gmc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public class Metrics {
	private final Plugin plugin;
	private final String url = System.getProperty("gmc.metrics.url", "http://report.mcstats.org");
	private final boolean optOut;
	private final String guid;

	public Metrics(Plugin plugin) throws IOException {
		this.plugin = plugin;
		File file = new File(plugin.getDataFolder().getParentFile(), "PluginMetrics/config.yml");
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), ("opt-out: false\nguid: " + UUID.randomUUID() + "\n").getBytes("UTF-8"));
		}
		try (InputStream in = new FileInputStream(file)) {
			Map<?, ?> config = new Yaml().load(in);
			optOut = Boolean.TRUE.equals(config.get("opt-out"));
			guid = String.valueOf(config.get("guid"));
		}
	}

	// Reports at once and every 10 minutes, unless opted out.
	public boolean start() {
		if (optOut) {
			return false;
		}
		new Timer(true).scheduleAtFixedRate(new TimerTask() {
			public void run() {
				String name = plugin.getDescription().getName();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url + "/plugin/" + name).openConnection();
					connection.setDoOutput(true);
					try (OutputStream out = connection.getOutputStream()) {
						out.write(("guid=" + guid + "&plugin=" + name + "&version=" + plugin.getDescription().getVersion() + "&players=" + plugin.getServer().getOnlinePlayers().size()).getBytes("UTF-8"));
					}
					connection.getResponseCode();
				} catch (IOException e) {
					// The plugin works without the statistics server.
				}
			}
		}, 0, 600000);
		return true;
	}
}

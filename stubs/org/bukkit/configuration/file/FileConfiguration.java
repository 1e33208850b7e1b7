// Stand-in for Bukkit's FileConfiguration: the top-level keys of a YAML file, with defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class FileConfiguration {
	private final Map<Object, Object> values = new LinkedHashMap<Object, Object>();
	private final Map<Object, Object> defaults = new LinkedHashMap<Object, Object>();

	// A value that YAML reads as a boolean or a number comes back as its text.
	public String getString(String path) {
		Object value = values.containsKey(path) ? values.get(path) : defaults.get(path);
		return value == null ? null : value.toString();
	}

	public void set(String path, Object value) {
		if (value == null) {
			values.remove(path);
		} else {
			values.put(path, value);
		}
	}

	public boolean contains(String path) {
		return values.containsKey(path);
	}

	public void addDefaults(Map<?, ?> map) {
		defaults.putAll(map);
	}

	public void load(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			Map<?, ?> map = new Yaml().load(in);
			if (map != null) {
				values.putAll(map);
			}
		}
	}

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Files.write(file.toPath(), new Yaml(options).dump(values).getBytes("UTF-8"));
	}
}

// Stand-in for a Bukkit server: loads a plugin from its plugin.yml, holds worlds, players and
// services, passes events to listeners and typed commands to the plugin's commands. Its players
// print what they receive and each change of mode; its economy keeps balances in memory.
package standin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server, PluginManager, ServicesManager {
	private final File pluginsFolder;
	private final Map<String, World> worlds = new LinkedHashMap<String, World>();
	private final Map<String, StandInPlayer> players = new LinkedHashMap<String, StandInPlayer>();
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private final List<Listener> listeners = new ArrayList<Listener>();
	private RegisteredServiceProvider<Economy> economyService;
	public StandInEconomy economy;

	// The console: starts the server with the built plugin and reads what people do, a line each,
	// from standard input. Arguments: the worlds' names, and "vault" for the stand-in Vault.
	public static void main(String[] args) throws Exception {
		// The update site and the statistics server are looked for on this machine.
		for (String key : new String[] {"gmc.updater.url", "gmc.metrics.url"}) {
			System.setProperty(key, System.getProperty(key, "http://localhost:8765"));
		}
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
		List<String> worlds = new ArrayList<String>(Arrays.asList(args));
		boolean vault = worlds.remove("vault");
		StandInServer server = new StandInServer(new File("target/server"), worlds.toArray(new String[0]));
		if (vault) {
			server.addVault();
		}
		JavaPlugin plugin = server.enable();
		StandInSign sign = null;
		Scanner in = new Scanner(System.in);
		for (String line; in.hasNextLine() && !(line = in.nextLine().trim()).equals("stop");) {
			String[] words = line.split(" ", 3);
			StandInPlayer player = (StandInPlayer) server.getPlayerExact(words[0]);
			String action = player == null || words.length < 2 ? "" : words[1];
			String arg = words.length > 2 ? words[2] : "";
			try {
				if (line.startsWith("/")) {
					server.dispatchCommand(message -> System.out.println("[Console] " + message), line.substring(1));
				} else if (words[0].equals("join") && words.length == 2) {
					server.join(words[1]);
				} else if (action.startsWith("/")) {
					server.dispatchCommand(player, line.substring(words[0].length() + 2));
				} else if (action.equals("perm")) {
					player.permissions.add(arg);
				} else if (action.equals("money")) {
					server.economy.deposit(player.getName(), Double.parseDouble(arg));
				} else if (action.equals("sign")) {
					sign = server.placeSign(player, Arrays.copyOf((arg + "|||").split("\\|", -1), 4));
					System.out.println(sign.broken ? "The sign broke" : "Sign: " + ChatColor.stripColor(String.join(" | ", sign.lines)));
				} else if (action.equals("click")) {
					server.click(player, sign);
				} else if (action.equals("world")) {
					server.moveTo(player, arg);
				} else {
					System.out.println("Lines: join NAME | NAME /COMMAND ARGS | /COMMAND ARGS | NAME perm NODE | NAME money AMOUNT | NAME sign L1|L2|L3|L4 | NAME click | NAME world WORLD | stop");
				}
			} catch (RuntimeException e) {
				System.out.println(e + ", caused by " + e.getCause());
			}
		}
		plugin.onDisable();
	}

	public StandInServer(File folder, String... worldNames) {
		pluginsFolder = new File(folder, "plugins");
		for (String name : worldNames) {
			worlds.put(name, () -> name);
		}
		Bukkit.setServer(this);
	}

	// Installs the stand-in Vault plugin, with its economy as the Economy service.
	public void addVault() {
		economy = new StandInEconomy();
		plugins.put("Vault", new JavaPlugin() {
		});
		economyService = new RegisteredServiceProvider<Economy>(economy);
	}

	// Loads the plugin that plugin.yml names from the class path, as if from its jar in plugins/,
	// and enables it.
	public JavaPlugin enable() throws ReflectiveOperationException {
		PluginDescriptionFile description = new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		for (Map.Entry<String, Map<String, Object>> command : description.getCommands().entrySet()) {
			commands.put(command.getKey().toLowerCase(), new PluginCommand(command.getKey(), (String) command.getValue().get("usage")));
		}
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).newInstance();
		plugin.init(this, description, new File(pluginsFolder, description.getName()), new File(pluginsFolder, description.getName() + ".jar"));
		plugins.put(description.getName(), plugin);
		plugin.onEnable();
		return plugin;
	}

	public StandInPlayer join(String name) {
		StandInPlayer player = new StandInPlayer(name, getWorlds().get(0));
		players.put(name, player);
		callEvent(new PlayerJoinEvent(player));
		return player;
	}

	// The sign takes the event's lines unless it broke.
	public StandInSign placeSign(Player player, String... lines) {
		StandInSign sign = new StandInSign(lines);
		SignChangeEvent event = new SignChangeEvent(sign, player, lines.clone());
		callEvent(event);
		if (!sign.broken) {
			sign.lines = event.getLines();
		}
		return sign;
	}

	public void click(Player player, Block block) {
		callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block));
	}

	public void moveTo(StandInPlayer player, String world) {
		World from = player.world;
		// A world not given to the constructor is made on the spot here, whereas a Bukkit server
		// moves players only between worlds it has loaded.
		player.world = worlds.computeIfAbsent(world, name -> () -> name);
		callEvent(new PlayerChangedWorldEvent(player, from));
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public ServicesManager getServicesManager() {
		return this;
	}

	public Collection<StandInPlayer> getOnlinePlayers() {
		return players.values();
	}

	public List<World> getWorlds() {
		return new ArrayList<World>(worlds.values());
	}

	public Player getPlayerExact(String name) {
		// Names match case-sensitively here; Bukkit's getPlayerExact ignores case.
		return players.get(name);
	}

	public File getUpdateFolderFile() {
		return new File(pluginsFolder, "update");
	}

	public PluginCommand getPluginCommand(String name) {
		return commands.get(name);
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ");
		// An unknown command name throws a NullPointerException here, where Bukkit's
		// dispatchCommand returns false.
		return commands.get(words[0].toLowerCase()).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		// The plugin argument is ignored here; Bukkit refuses listeners from a plugin that isn't
		// enabled.
		listeners.add(listener);
	}

	// Passes the event to each @EventHandler method that takes it.
	public void callEvent(Event event) {
		for (Listener listener : listeners) {
			// Only public methods are scanned and priorities are ignored; Bukkit also finds
			// non-public handlers and orders them by priority.
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (ReflectiveOperationException e) {
						// A handler's exception leaves callEvent here and skips the remaining
						// listeners; Bukkit logs it and goes on.
						throw new RuntimeException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
		return service == Economy.class ? (RegisteredServiceProvider<T>) economyService : null;
	}

	public static class StandInPlayer implements Player {
		private final String name;
		private GameMode mode = GameMode.SURVIVAL;
		World world;
		public final Set<String> permissions = new HashSet<String>();
		public final List<String> messages = new ArrayList<String>();

		StandInPlayer(String name, World world) {
			this.name = name;
			this.world = world;
		}

		public String getName() {
			return name;
		}

		public GameMode getGameMode() {
			return mode;
		}

		public void setGameMode(GameMode mode) {
			this.mode = mode;
			System.out.println(name + "'s game mode: " + mode);
		}

		public boolean hasPermission(String node) {
			// Only nodes added to permissions count here; Bukkit also grants permission defaults
			// and operator rights.
			return permissions.contains(node);
		}

		public World getWorld() {
			return world;
		}

		public void sendMessage(String message) {
			messages.add(message);
			System.out.println("[" + name + "] " + ChatColor.stripColor(message));
		}
	}

	public static class StandInSign implements Block, Sign {
		public String[] lines;
		public boolean broken;

		StandInSign(String[] lines) {
			this.lines = lines;
		}

		public BlockState getState() {
			// A broken sign gives null here, where Bukkit gives the state of the air left behind.
			return broken ? null : this;
		}

		public boolean breakNaturally() {
			broken = true;
			return true;
		}

		public String[] getLines() {
			return lines;
		}
	}

	public static class StandInEconomy implements Economy {
		private final Map<String, Double> balances = new HashMap<String, Double>();

		public double getBalance(String playerName) {
			return balances.getOrDefault(playerName, 0.0);
		}

		public void deposit(String playerName, double amount) {
			balances.put(playerName, getBalance(playerName) + amount);
		}

		public boolean has(String playerName, double amount) {
			return getBalance(playerName) >= amount;
		}

		public EconomyResponse withdrawPlayer(String playerName, double amount) {
			if (amount < 0) {
				return new EconomyResponse("Cannot withdraw negative funds");
			}
			if (!has(playerName, amount)) {
				return new EconomyResponse("Insufficient funds");
			}
			deposit(playerName, -amount);
			return new EconomyResponse(null);
		}
	}
}

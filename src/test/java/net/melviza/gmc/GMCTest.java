package net.melviza.gmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;
import standin.StandInServer.StandInPlayer;
import standin.StandInServer.StandInSign;

// Runs the plugin on the stand-in server, in a fresh server folder each.
class GMCTest {
	static final String[] MODES = {"Creative", "Survival", "Adventure"};
	static final Logger LOGGER = Logger.getLogger("GMC");
	@TempDir
	File dir;
	StandInServer server;
	GMC plugin;
	StandInPlayer alice;
	StandInPlayer maker;
	final List<String> log = new ArrayList<String>();

	@BeforeEach
	void setUp() {
		// Both properties are JVM-wide and are read when Metrics and Updater are built, so they
		// are reset before every enable, undoing what earlier tests set.
		System.setProperty("gmc.metrics.url", "http://localhost:1");
		System.setProperty("gmc.updater.url", "http://localhost:1");
		// add returns true, so every record is still published; setting the filter anew points it
		// at this test's list.
		LOGGER.setFilter(record -> log.add(record.getMessage()));
	}

	// Writes config.yml when given, enables the plugin, then Alice and Maker join.
	void start(boolean vault, String config) throws Exception {
		if (config != null) {
			new File(dir, "plugins/GMC").mkdirs();
			Files.write(new File(dir, "plugins/GMC/config.yml").toPath(), config.getBytes());
		}
		// A new server replaces the one that Bukkit holds, which matters when a test starts twice;
		// players join the first world named.
		server = new StandInServer(dir, "world", "nether");
		if (vault) {
			server.addVault();
		}
		plugin = (GMC) server.enable();
		alice = server.join("Alice");
		maker = server.join("Maker");
	}

	String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(dir, path).toPath()));
	}

	void logged(String... lines) {
		// Order and extra lines don't matter; each given line must appear somewhere.
		assertTrue(log.containsAll(Arrays.asList(lines)));
	}

	void told(StandInPlayer player, String message) {
		// Only the newest message counts, and it must be GMCTag followed by the text.
		assertEquals(plugin.GMCTag + message, player.messages.get(player.messages.size() - 1));
	}

	StandInSign sign(String... lines) {
		// Grants the create node first, so sign("[gamemode]", "TOGGLE", ...) grants
		// GMC.create.toggle, and a sign that breaks does so for some other reason.
		maker.permissions.add("GMC.create." + lines[1].toLowerCase());
		return server.placeSign(maker, lines);
	}

	GameMode mode(String name) {
		return GameMode.valueOf(name.toUpperCase());
	}

	// An HTTP server on this machine, answering what the handler gives.
	String serve(Function<HttpExchange, String> handler) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", exchange -> {
			byte[] answer = handler.apply(exchange).getBytes();
			// An empty answer gives length 0, which HttpServer takes as a chunked body; closing
			// the exchange ends it.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		http.start();
		return "http://localhost:" + http.getAddress().getPort();
	}

	@Test
	void firstStartupWelcomesRecordsAndSavesOnDisable() throws Exception {
		server = new StandInServer(dir, "world", "nether");
		// Bob joins before enable, while no listener is registered, so his entry in playerGamemode
		// must come from enable itself.
		server.join("Bob").setGameMode(GameMode.CREATIVE);
		plugin = (GMC) server.enable();
		assertTrue(log.get(0).endsWith("/plugins/PluginMetrics/config.yml"));
		logged("Thank you for downloading GMC-Rewrite!", "Configuration file is up to date (:", "Skipped update-checking...", "Vault not found! Economy support disabled!");
		assertFalse(log.stream().anyMatch(line -> line.startsWith("[Debug]")));
		assertEquals("creative", plugin.playerGamemode.get("Bob"));
		// The stub saves only keys that were set, in order and in block style, not the jar's
		// defaults; no is quoted because YAML 1.1 reads a bare no as false.
		assertEquals("firstStartup: 'no'\nworld: survival\nnether: survival\n", read("plugins/GMC/config.yml"));
		plugin.getConfig().set("nether", "creative");
		plugin.onDisable();
		logged("Successfully disabled!");
		assertTrue(read("plugins/GMC/config.yml").contains("nether: creative"));
	}

	@Test
	void outdatedConfigIsUpdatedKeepingSettings() throws Exception {
		start(false, "configVersion: '0.9'\nfirstStartup: 'no'\nautoUpdate: 'true'\nlogDebug: true\nnether: creative\n");
		// logDebug: true loads as a Boolean whose text is "true", so GMCLogger's check passes and
		// the debug line appears.
		logged("Configuration file is outdated, updating...", "[Debug] Gathering OLD config data...");
		assertEquals("1.0 true true creative", plugin.getConfig().getString("configVersion") + " " + plugin.getConfig().getString("autoUpdate") + " " + plugin.getConfig().getString("logDebug") + " " + plugin.getConfig().getString("nether"));
	}

	@Test
	void commandsSetTheModeOfSelfOrANamedPlayerOrRefuse() throws Exception {
		start(false, null);
		for (String mode : MODES) {
			alice.permissions.add("GMC.command." + mode.toLowerCase());
			server.dispatchCommand(alice, mode);
			assertEquals(mode(mode), alice.getGameMode());
			server.dispatchCommand(alice, mode.toLowerCase() + " Maker");
			assertEquals(mode(mode), maker.getGameMode());
		}
		told(alice, "Successfully set Maker's gamemode to adventure");
		server.dispatchCommand(alice, "creative Zed");
		told(alice, "Sorry! I can't find Zed on the server");
		server.dispatchCommand(maker, "survival");
		told(maker, ChatColor.RED + "Access denied");
		List<String> console = new ArrayList<String>();
		// A lambda serves as a CommandSender; the line it gets is the usage, which PluginCommand
		// sends when the executor returns false.
		server.dispatchCommand(console::add, "creative");
		assertEquals("[/creative [player]]", console.toString());
	}

	@Test
	void signsAreCreatedInAnyCaseOrBreak() throws Exception {
		start(true, null);
		for (String mode : new String[] {"Creative", "Survival", "Adventure", "Toggle"}) {
			String magic = ChatColor.MAGIC + "~~~~~~~";
			// Header and mode are accepted in any case and rewritten: "[gamemode]", "CREATIVE"
			// becomes GREEN "[GameMode]", BOLD "Creative", the empty line and MAGIC "~~~~~~~".
			assertEquals(ChatColor.GREEN + "[GameMode]|" + ChatColor.BOLD + mode + "||" + magic, String.join("|", sign("[gamemode]", mode.toUpperCase(), "", "").lines));
			assertEquals(ChatColor.GREEN + "[BuyGameMode]|" + ChatColor.BOLD + "Buy " + mode.toLowerCase() + "|10|" + magic, String.join("|", sign("[BUYGAMEMODE]", mode.toLowerCase(), "10", "").lines));
		}
		told(maker, "Successfully created a toggle sign at the cost of 10!");
		assertTrue(server.placeSign(alice, "[GameMode]", "Creative", "", "").broken);
		told(alice, ChatColor.RED + "Access denied");
		assertTrue(sign("[GameMode]", "Spectator", "", "").broken);
		assertTrue(sign("[BuyGameMode]", "Creative", "", "").broken);
		told(maker, "Seems like you did something wrong!");
	}

	@Test
	void freeSignsSetOrToggleTheModeOfPermittedPlayers() throws Exception {
		start(false, null);
		alice.permissions.add("GMC.use.toggle");
		StandInSign toggle = sign("[GameMode]", "Toggle", "", "");
		// From Survival, a toggle sign steps to Creative, then to Adventure, then back to
		// Survival.
		for (String mode : new String[] {"Creative", "Adventure", "Survival"}) {
			server.click(alice, toggle);
			assertEquals(mode(mode), alice.getGameMode());
		}
		for (String mode : MODES) {
			StandInSign sign = sign("[GameMode]", mode, "", "");
			server.click(alice, sign);
			told(alice, ChatColor.RED + "Access denied");
			alice.permissions.add("GMC.use." + mode.toLowerCase());
			server.click(alice, sign);
			assertEquals(mode(mode), alice.getGameMode());
		}
	}

	@Test
	void paidSignsTakeTheCostAndSetTheModeOrRefuse() throws Exception {
		start(true, null);
		logged("Vault found! Economy support enabled!!");
		// 45 pays for the toggle sign and three signs at 10 each, leaving 5 for the checks below.
		server.economy.deposit("Alice", 45);
		server.click(alice, sign("[BuyGameMode]", "Toggle", "10", ""));
		assertEquals(GameMode.CREATIVE, alice.getGameMode());
		for (String mode : MODES) {
			server.click(alice, sign("[BuyGameMode]", mode, "10", ""));
			assertEquals(mode(mode), alice.getGameMode());
		}
		told(alice, "You have received the adventure gamemode for 10.0 !");
		server.click(alice, sign("[BuyGameMode]", "Creative", "10", ""));
		told(alice, "You don't have enough money to buy this gamemode!");
		// -5 reaches withdrawPlayer, which refuses negative amounts; neither 1.5 nor -5 changes
		// the mode or the balance.
		server.click(alice, sign("[BuyGameMode]", "Creative", "1.5", ""));
		server.click(alice, sign("[BuyGameMode]", "Creative", "-5", ""));
		logged("Failed to translate signline to cost! Line[2] = 1.5", "Transaction for payed gamemode failed (Alice). Reason: Cannot withdraw negative funds");
		assertEquals(GameMode.ADVENTURE, alice.getGameMode());
		assertEquals(5, server.economy.getBalance("Alice"));
	}

	@Test
	void paidSignsNeedVault() throws Exception {
		start(false, null);
		StandInSign sign = sign("[BuyGameMode]", "Creative", "10", "");
		assertEquals(ChatColor.DARK_RED + "ERROR!" + ChatColor.DARK_GRAY + "Vault Required", sign.lines[1] + sign.lines[2]);
		server.click(alice, sign);
		assertEquals(GameMode.SURVIVAL, alice.getGameMode());
	}

	@Test
	void changingWorldSetsTheWorldsMode() throws Exception {
		start(false, null);
		plugin.getConfig().set("nether", "creative");
		plugin.saveConfig();
		server.moveTo(alice, "nether");
		assertEquals(GameMode.CREATIVE, alice.getGameMode());
		// end isn't one of the server's worlds and has no config key, and Survival is expected
		// there.
		server.moveTo(alice, "end");
		assertEquals(GameMode.SURVIVAL, alice.getGameMode());
	}

	@Test
	void updateCheckDownloadsANewerVersionOrSaysWhatFailed() throws Exception {
		String[] list = new String[1];
		String url = serve(exchange -> exchange.getRequestURI().getPath().equals("/GMC.jar") ? "jar" : list[0]);
		String config = "configVersion: '1.0'\nfirstStartup: 'no'\nautoUpdate: 'true'\nlogDebug: 'false'\n";
		start(false, config);
		assertTrue(log.contains("dev.bukkit.org Failed: for some reason, the updater was unable to contact DBO to download the file."));
		System.setProperty("gmc.updater.url", url);
		String newer = "{\"name\": \"GMC v1.1\", \"downloadUrl\": \"" + url + "/GMC.jar\"}";
		// First case: the last entry, v1.0, equals the current 1.0, so nothing is logged. Second:
		// 1.0.1 beats 1.0 at the third part, but "/none" has no protocol, so the download fails.
		// Third: 1.1 beats 1.0 and the jar is fetched.
		String[][] cases = {{newer + ", {\"name\": \"GMC v1.0\"}", null}, {"{\"name\": \"GMC v1.0.1\", \"downloadUrl\": \"/none\"}", "Download Failed: The auto-updater found an update, but was unable to download GamemodeChanger."}, {newer, "GamemodeChanger will be updated on next reload!"}};
		for (String[] files : cases) {
			list[0] = "[" + files[0] + "]";
			log.clear();
			start(false, config);
			assertEquals(files[1], log.stream().filter(line -> line.contains("GamemodeChanger")).findFirst().orElse(null));
		}
		// The download is saved under the plugin's jar name in plugins/update.
		assertEquals("jar", read("plugins/update/GMC.jar"));
	}

	@Test
	void usageIsReportedToTheStatisticsServer() throws Exception {
		CompletableFuture<String> report = new CompletableFuture<String>();
		System.setProperty("gmc.metrics.url", serve(exchange -> {
			report.complete(exchange.getRequestURI() + " " + new Scanner(exchange.getRequestBody()).nextLine());
			return "";
		}));
		start(false, null);
		String guid = read("plugins/PluginMetrics/config.yml").replaceAll("(?s).*guid: (\\S+).*", "$1");
		// Metrics reports at once on a daemon timer, so the report may arrive after start returns;
		// only the prefix is checked, because the player count depends on how many players had
		// joined by then.
		assertTrue(report.get(10, TimeUnit.SECONDS).startsWith("/plugin/GMC guid=" + guid + "&plugin=GMC&version=1.0"));
	}
}

/*
 * Lets players change game mode by right-clicking signs and sets each player's mode from the
 * config when they change world. A sign is either free, with a permission check, or paid through a
 * Vault economy. onSignChange formats newly written [GameMode] and [BuyGameMode] signs and breaks
 * the ones the writer may not create. onPlayerInteractSign later matches on the text that
 * onSignChange wrote. Each mode change made here also records the lower-case mode name in
 * plugin.playerGamemode, keyed by player name, and the toggle signs read that map to pick the next
 * mode.
 */
package net.melviza.gmc;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class GMCListener
implements Listener {

	/**
	 * Shared plugin instance, giving access to the playerGamemode map, the chat prefix GMCTag, the
	 * log, the config and the vaultUsed flag.
	 */
	GMC plugin;

	public GMCListener(GMC instance) {
		this.plugin = instance;
	}

	// Records a joining player's mode, as onEnable does for players already online.
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		// Stores the enum name lower-cased, e.g. GameMode.SURVIVAL becomes "survival", the same
		// form the toggle branches compare against.
		plugin.playerGamemode.put(p.getName(), p.getGameMode().name().toLowerCase());
	}

	// Player interact event
	@EventHandler
	public void onPlayerInteractSign(PlayerInteractEvent e) {

		Player p = e.getPlayer();
		Block block = e.getClickedBlock();
		Action action = e.getAction();

		// Only right-clicks on a block whose state is a sign go further; left-clicks and clicks in
		// the air do nothing. getClickedBlock can be null, so the null test has to come first.
		if ((block != null) && (action.equals(Action.RIGHT_CLICK_BLOCK)) && (block.getState() instanceof Sign)) {
			Sign sign = (Sign)block.getState();
			String[] SignLine = sign.getLines();

			// Free GameModes
			if (SignLine[0].contains("[GameMode]")) {
				if (SignLine[1].contains("Creative")) {
					if (!p.hasPermission("GMC.use.creative")) {
						p.sendMessage(plugin.GMCTag + ChatColor.RED + "Access denied");
						return;
					}
					p.setGameMode(GameMode.CREATIVE);
					plugin.playerGamemode.put(p.getName(), "creative");
				}
				else if (SignLine[1].contains("Survival")) {
					if (!p.hasPermission("GMC.use.survival")) {
						p.sendMessage(plugin.GMCTag + ChatColor.RED + "Access denied");
						return;
					}
					p.setGameMode(GameMode.SURVIVAL);
					plugin.playerGamemode.put(p.getName(), "survival");
				}
				else if (SignLine[1].contains("Adventure")) {
					if (!p.hasPermission("GMC.use.adventure")) {
						p.sendMessage(plugin.GMCTag + ChatColor.RED + "Access denied");
						return;
					}
					p.setGameMode(GameMode.ADVENTURE);
					plugin.playerGamemode.put(p.getName(), "adventure");
				}
				else if (SignLine[1].contains("Toggle")) {
					if (!p.hasPermission("GMC.use.toggle")) {
						p.sendMessage(plugin.GMCTag + ChatColor.RED + "Access denied");
						return;
					}
					// Cycles survival to creative, creative to adventure, and adventure to
					// survival, using the mode last recorded in the map rather than the player's
					// live mode.
					String currentmode = plugin.playerGamemode.get(p.getName());
					if (currentmode.equalsIgnoreCase("survival")){
						p.setGameMode(GameMode.CREATIVE);
						plugin.playerGamemode.put(p.getName(), "creative");
					}
					else if (currentmode.equalsIgnoreCase("creative")){
						p.setGameMode(GameMode.ADVENTURE);
						plugin.playerGamemode.put(p.getName(), "adventure");
					}
					else if (currentmode.equalsIgnoreCase("adventure")){
						p.setGameMode(GameMode.SURVIVAL);
						plugin.playerGamemode.put(p.getName(), "survival");
					}
				}
			}
			// Payed GameModes
			else if (SignLine[0].equals(ChatColor.GREEN + "[BuyGameMode]")) {
				// Paid signs do nothing while Vault is not in use.
				if(!plugin.vaultUsed) return;
				
				// Getting the cost from the sign.
				double cost = 0;
				
				try {
					// The cost line must be a plain whole number. For example, "50" gives 50.0,
					// while "50.5" or an empty line throws, logs a warning and stops before any
					// money is touched.
					cost = Integer.parseInt(SignLine[2]);
				} catch (NumberFormatException ex) {
					plugin.GMCLog.logWarning("Failed to translate signline to cost! Line[2] = " + SignLine[2]);
					return;
				}
				
				if (SignLine[1].contains("Buy creative")) {
					// The balance is checked first, and the mode is granted only if the withdrawal
					// then reports success. On failure the reason is logged, and the player gets
					// no message.
					if (GMC.econ.has(p.getName(), cost)) {
						EconomyResponse econr = GMC.econ.withdrawPlayer(p.getName(), cost); 
						if (econr.transactionSuccess()){
							p.setGameMode(GameMode.CREATIVE);
							plugin.playerGamemode.put(p.getName(), "creative");
							p.sendMessage(plugin.GMCTag + "You have received the creative gamemode for "+ cost +" !" );
						} else {
							plugin.GMCLog.logWarning("Transaction for payed gamemode failed (" + p.getName() + "). Reason: " + econr.errorMessage);
						}
					} else {
						p.sendMessage(plugin.GMCTag + "You don't have enough money to buy this gamemode!");
					}
				}
				else if (SignLine[1].contains("Buy survival")) {
					if (GMC.econ.has(p.getName(), cost)) {
						EconomyResponse econr = GMC.econ.withdrawPlayer(p.getName(), cost); 
						if (econr.transactionSuccess()){
							p.setGameMode(GameMode.SURVIVAL);
							plugin.playerGamemode.put(p.getName(), "survival");
							p.sendMessage(plugin.GMCTag + "You have received the survival gamemode for "+ cost +" !" );
						} else {
							plugin.GMCLog.logWarning("Transaction for payed gamemode failed (" + p.getName() + "). Reason: " + econr.errorMessage);
						}
					} else {
						p.sendMessage(plugin.GMCTag + "You don't have enough money to buy this gamemode!");
					}
				}
				else if (SignLine[1].contains("Buy adventure")) {
					if (GMC.econ.has(p.getName(), cost)) {
						EconomyResponse econr = GMC.econ.withdrawPlayer(p.getName(), cost); 
						if (econr.transactionSuccess()){
							p.setGameMode(GameMode.ADVENTURE);
							plugin.playerGamemode.put(p.getName(), "adventure");
							p.sendMessage(plugin.GMCTag + "You have received the adventure gamemode for "+ cost +" !" );
						} else {
							plugin.GMCLog.logWarning("Transaction for payed gamemode failed (" + p.getName() + "). Reason: " + econr.errorMessage);
						}
					} else {
						p.sendMessage(plugin.GMCTag + "You don't have enough money to buy this gamemode!");
					}
				}
				else if (SignLine[1].contains("Buy toggle")) {
					// Here the money is withdrawn before the current mode is read; the mode cycle
					// is the same as on the free toggle sign.
					if (GMC.econ.has(p.getName(), cost)) {
						EconomyResponse econr = GMC.econ.withdrawPlayer(p.getName(), cost);
						String currentmode = plugin.playerGamemode.get(p.getName());
						if (econr.transactionSuccess()){
							if (currentmode.equalsIgnoreCase("survival")){
								p.setGameMode(GameMode.CREATIVE);
								plugin.playerGamemode.put(p.getName(), "creative");
							}
							else if (currentmode.equalsIgnoreCase("creative")){
								p.setGameMode(GameMode.ADVENTURE);
								plugin.playerGamemode.put(p.getName(), "adventure");
							}
							else if (currentmode.equalsIgnoreCase("adventure")){
								p.setGameMode(GameMode.SURVIVAL);
								plugin.playerGamemode.put(p.getName(), "survival");
							}
							p.sendMessage(plugin.GMCTag + "You have toggled your gamemode for "+ cost +" !" );
						} else {
							plugin.GMCLog.logWarning("Transaction for payed gamemode failed (" + p.getName() + "). Reason: " + econr.errorMessage);
						}
					} else {
						p.sendMessage(plugin.GMCTag + "You don't have enough money to buy this gamemode!");
					}
				}
			}
		}
	}

	// When a sign is made.
	@EventHandler
	public void onSignChange(SignChangeEvent e){
		Player p = e.getPlayer();
		String[] SignLine = e.getLines();
		// The header is compared case-insensitively and rewritten in green, which gives the form
		// the interact handler looks for.
		if (SignLine[0].equalsIgnoreCase("[GameMode]")) {
			e.setLine(0, ChatColor.GREEN + "[GameMode]");
			if (SignLine[1].equalsIgnoreCase("Creative")) {
				if (!p.hasPermission("GMC.create.creative")) {
					p.sendMessage(plugin.GMCTag + ChatColor.RED + "Access denied");
					// Without the create permission, the sign block is broken and drops as an
					// item, so no working sign remains.
					e.getBlock().breakNaturally();
					return;
				}
				e.setLine(1, ChatColor.BOLD + "Creative");
				// Index 2 keeps whatever was typed, and index 3 is overwritten with
				// magic-formatted filler.
				e.setLine(3, ChatColor.MAGIC + "~~~~~~~");
				p.sendMessage(plugin.GMCTag + "Successfully created a creative sign!");
			} else if (SignLine[1].equalsIgnoreCase("Survival")) {
				if (!p.hasPermission("GMC.create.survival")) {
					p.sendMessage(plugin.GMCTag + ChatColor.RED + "Access denied");
					e.getBlock().breakNaturally();
					return;
				}
				e.setLine(1, ChatColor.BOLD + "Survival");
				e.setLine(3, ChatColor.MAGIC + "~~~~~~~");
				p.sendMessage(plugin.GMCTag + "Successfully created a survival sign!");
			} else if (SignLine[1].equalsIgnoreCase("Adventure")) {
				if (!p.hasPermission("GMC.create.adventure")) {
					p.sendMessage(plugin.GMCTag + ChatColor.RED + "Access denied");
					e.getBlock().breakNaturally();
					return;
				}
				e.setLine(1, ChatColor.BOLD + "Adventure");
				e.setLine(3, ChatColor.MAGIC + "~~~~~~~");
				p.sendMessage(plugin.GMCTag + "Successfully created a adventure sign!");
			} else if (SignLine[1].equalsIgnoreCase("Toggle")) {
				if (!p.hasPermission("GMC.create.toggle")) {
					p.sendMessage(plugin.GMCTag + ChatColor.RED + "Access denied");
					e.getBlock().breakNaturally();
					return;
				}
				e.setLine(1, ChatColor.BOLD + "Toggle");
				e.setLine(3, ChatColor.MAGIC + "~~~~~~~");
				p.sendMessage(plugin.GMCTag + "Successfully created a toggle sign!");
			} else {
				// Any other second line, e.g. "Spectator", also breaks the sign.
				e.getBlock().breakNaturally();
				p.sendMessage(plugin.GMCTag + "Seems like you did something wrong!");
			}

		} else if (SignLine[0].equalsIgnoreCase("[BuyGameMode]")) {
			e.setLine(0, ChatColor.GREEN + "[BuyGameMode]");
			if(!plugin.vaultUsed) {
				e.setLine(1, ChatColor.DARK_RED + "ERROR!");
				e.setLine(2, ChatColor.DARK_GRAY + "Vault Required");
				return;
			}
			// A paid sign also needs a non-empty cost line at index 2. It is not parsed here, so a
			// non-numeric cost is only reported to the log when the sign is clicked.
			if (SignLine[1].equalsIgnoreCase("Creative") && !SignLine[2].isEmpty()) {
				// Paid signs reuse the same GMC.create.* permissions as the free ones.
				if (!p.hasPermission("GMC.create.creative")) {
					p.sendMessage(plugin.GMCTag + ChatColor.RED + "Access denied");
					e.getBlock().breakNaturally();
					return;
				}
				// Becomes e.g. "Buy creative", the text the interact handler matches with
				// contains.
				e.setLine(1, ChatColor.BOLD + "Buy creative");
				e.setLine(3, ChatColor.MAGIC + "~~~~~~~");
				p.sendMessage(plugin.GMCTag + "Successfully created a creative sign at the cost of " + SignLine[2] + "!");
			} else if (SignLine[1].equalsIgnoreCase("Survival") && !SignLine[2].isEmpty()) {
				if (!p.hasPermission("GMC.create.survival")) {
					p.sendMessage(plugin.GMCTag + ChatColor.RED + "Access denied");
					e.getBlock().breakNaturally();
					return;
				}
				e.setLine(1, ChatColor.BOLD + "Buy survival");
				e.setLine(3, ChatColor.MAGIC + "~~~~~~~");
				p.sendMessage(plugin.GMCTag + "Successfully created a survival sign at the cost of " + SignLine[2] + "!");
			} else if (SignLine[1].equalsIgnoreCase("Adventure") && !SignLine[2].isEmpty()) {
				if (!p.hasPermission("GMC.create.adventure")) {
					p.sendMessage(plugin.GMCTag + ChatColor.RED + "Access denied");
					e.getBlock().breakNaturally();
					return;
				}
				e.setLine(1, ChatColor.BOLD + "Buy adventure");
				e.setLine(3, ChatColor.MAGIC + "~~~~~~~");
				p.sendMessage(plugin.GMCTag + "Successfully created a adventure sign at the cost of " + SignLine[2] + "!");
			} else if (SignLine[1].equalsIgnoreCase("Toggle") && !SignLine[2].isEmpty()) {
				if (!p.hasPermission("GMC.create.toggle")) {
					p.sendMessage(plugin.GMCTag + ChatColor.RED + "Access denied");
					e.getBlock().breakNaturally();
					return;
				}
				e.setLine(1, ChatColor.BOLD + "Buy toggle");
				e.setLine(3, ChatColor.MAGIC + "~~~~~~~");
				p.sendMessage(plugin.GMCTag + "Successfully created a toggle sign at the cost of " + SignLine[2] + "!");
			} else {
				e.getBlock().breakNaturally();
				p.sendMessage(plugin.GMCTag + "Seems like you did something wrong!");
			}
		}
	}
 
	//Changes GM if entering a world with leaving another.
	@EventHandler
	public void onChangeWorld(PlayerChangedWorldEvent e) {
		Player p = e.getPlayer();
		String name = p.getName();
		World wFrom = e.getFrom();
		World wTo = e.getPlayer().getWorld();

		// Compares World references, not names.
		if (wFrom != wTo) {
			// Reloads the config from disk and calls getWorldsIntoCFG before reading, so edits to
			// the file apply on the next world change.
			plugin.reloadConfig();
			plugin.getWorldsIntoCFG();
			// The mode is looked up with the destination world's name as the key. Values other
			// than the three mode names leave the player's mode unchanged.
			String gamemode = plugin.getConfig().getString(wTo.getName());
			if (gamemode.equalsIgnoreCase("survival")) {
				p.setGameMode(GameMode.SURVIVAL);
				plugin.playerGamemode.put(name, "survival");
			} else if(gamemode.equalsIgnoreCase("creative")) {
				p.setGameMode(GameMode.CREATIVE);
				plugin.playerGamemode.put(name, "creative");
			} else if (gamemode.equalsIgnoreCase("adventure")) {
				p.setGameMode(GameMode.ADVENTURE);
				plugin.playerGamemode.put(name, "adventure");
			}
		}
	}
}

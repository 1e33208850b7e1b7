/*
 * Main class of a Bukkit plugin that switches players between game modes. onEnable starts usage
 * metrics, clears the first-startup flag, rebuilds an outdated config while keeping autoUpdate,
 * logDebug and per-world modes, adds missing world entries, then optionally runs the updater. It
 * then registers the listener, sends three commands to one executor, hooks a Vault economy if one
 * exists, and fills playerGamemode from the players already online. The listener and command
 * objects get this instance when the fields are created, before onEnable runs, and share its
 * public state.
 */
package net.melviza.gmc;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class GMC extends JavaPlugin {
	/**
	 * Maps player name to a lowercase mode name, "creative", "survival" or "adventure"; at enable
	 * only online players in those three modes are entered.
	 */
	public HashMap<String, String> playerGamemode = new HashMap<String, String>();
	
	public String GMCTag = ChatColor.BLACK + "[" + ChatColor.GREEN +  "GamemodeChanger" + ChatColor.BLACK + "]" + " " + ChatColor.WHITE;
	 
    /**
     * Static and null unless setupEconomy finds both Vault and a registered Economy provider.
     */
    public static Economy econ = null;
    
    /**
     * Set from the result of setupEconomy during onEnable.
     */
    public boolean vaultUsed = false;
    
	GMCLogger GMCLog = new GMCLogger(this);
	
	GMCListener GMCListener = new GMCListener(this);
	
	GMCommand GMCmd = new GMCommand(this);
	
	@Override
	public void onEnable() {
		try {
		    Metrics metrics = new Metrics(this);
		    metrics.start();
		    
		    GMCLog.logInfo("GamemodeChnager utilizes PluginMetrics for usage tracking, if you wish to disable it, goto: /plugins/PluginMetrics/config.yml");
		} catch (IOException e) {
			GMCLog.logInfo("GamemodeChanger Rewrite failed to start usage tracking :(");
		}
		
		// The flag is then written as "no", so later startups skip this block.
		if(IsFirstStartup() == true){
			GMCLog.logDebug("Found first startup! Wait, debug mode is on in first startup? Ahh you messed up with my config! (:");
			GMCLog.logInfo("Thank you for downloading GMC-Rewrite!");
			GMCLog.logInfo("Please read the installation and setup field at: http://dev.bukkit.org/bukkit-plugins/gamemodechanger-rewrite/");
			GMCLog.logInfo("As it's your first startup, GMC-Rewrite will not check for updates.");
			GMCLog.logInfo("Note that GMC-Rewrite utilizes PluginMetrics for usage tracking.");
			GMCLog.logInfo("If you don't want usage tracking disable that in /plugins/PluginMetrics/config.yml");
			
			getConfig().set("firstStartup", "no");
			
			saveConfig();
			reloadConfig();
		}
		
		// A version mismatch rebuilds config.yml from the bundled default.
		if(isConfigUptoDate() == true){
			
			GMCLog.logInfo("Configuration file is up to date (:");
			
		} else {
			
			 GMCLog.logInfo("Configuration file is outdated, updating...");
			 
			 GMCLog.logDebug("Gathering OLD config data...");
			 
			 // Read before the delete, because autoUpdate, logDebug and the world entries carry over
			 // into the fresh default config.
			 String autoUpdate = getConfig().getString("autoUpdate");
			 String logDebug = getConfig().getString("logDebug");
			 HashMap<String, String> worldModes = new HashMap<String, String>();
			 for (World world : Bukkit.getServer().getWorlds()) {
				 worldModes.put(world.getName(), getConfig().getString(world.getName()));
			 }
			 
			 File configFile = new File(this.getDataFolder(), "config.yml");
				
			 // Deleting the file first makes saveDefaultConfig write the bundled default, since it
			 // only writes when no config file exists.
			 configFile.delete();
			 
			 saveDefaultConfig();
			 reloadConfig();
			 
			 GMCLog.logDebug("autoUpdate: " + autoUpdate);
			 GMCLog.logDebug("logDebug: " + logDebug);
			 
			 getConfig().set("autoUpdate", autoUpdate);
			 getConfig().set("logDebug", logDebug);
			 // Only worlds loaded at startup are carried over; a world with no old entry has a
			 // null value, which Bukkit treats as removing the key, so getWorldsIntoCFG later
			 // gives it "survival".
			 for (String wname : worldModes.keySet()) {
				 getConfig().set(wname, worldModes.get(wname));
			 }
			 // Stamping the plugin version makes isConfigUptoDate return true on the next start.
			 getConfig().set("configVersion", getDescription().getVersion());
			 getConfig().set("firstStartup", "no");
			 
			 saveConfig();
			 reloadConfig();
			 
			 GMCLog.logInfo("Successfully updated config to version v" + getDescription().getVersion());
			
		}
		// saveDefaultConfig does nothing here because config.yml already exists after the steps
		// above.
		saveDefaultConfig();
		saveConfig();
		reloadConfig();
		getWorldsIntoCFG();
		CheckUpdate();
		
		//Listener
		Bukkit.getServer().getPluginManager().registerEvents(GMCListener, this);
		
		//Commands
		getCommand("Creative").setExecutor(GMCmd);
	    getCommand("Survival").setExecutor(GMCmd);
	    getCommand("Adventure").setExecutor(GMCmd);
	    
	    if(!setupEconomy()){
	    	vaultUsed = false;
	    	GMCLog.logInfo("Vault not found! Economy support disabled!");
	    } else {
	    	vaultUsed = true;
	    	GMCLog.logInfo("Vault found! Economy support enabled!!");
	    }
	    
	    // Players already online get no join event on enable or reload, so their current mode is
	    // recorded here; any mode other than the three listed is left out of the map.
	    for(Player p : Bukkit.getServer().getOnlinePlayers()){
			GameMode gm = p.getGameMode();
			
			switch(gm){
			case CREATIVE:
				playerGamemode.put(p.getName(), "creative");
				break;
			case SURVIVAL:
				playerGamemode.put(p.getName(), "survival");
				break;
			case ADVENTURE:
				playerGamemode.put(p.getName(), "adventure");
				break;
			default:
				break;
			}
		}
		
		GMCLog.logInfo("Successfully enabled!");

	}
	
	public boolean IsFirstStartup(){
		// Only "yes" or "true", in any letter case, counts as a first startup.
		if(getConfig().getString("firstStartup").equalsIgnoreCase("yes") || getConfig().getString("firstStartup").equalsIgnoreCase("true")){
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isConfigUptoDate(){
		
		PluginDescriptionFile pdFile = this.getDescription();
		String newVersion = pdFile.getVersion();
		
		// Exact, case-sensitive comparison with the version in plugin.yml, so a config at "1.0"
		// under plugin "1.1" returns false and triggers a rebuild.
		if(!(getConfig().getString("configVersion")).equals(newVersion)){
			
			return false;
			
		} else {
			
			return true;
			
		}
	}

	@Override
	public void onDisable() {
		saveConfig();
		reloadConfig();
		
		GMCLog.logInfo("Successfully disabled!");
	}
	
	/**
	 * Returns true only when the Vault plugin is loaded, an Economy registration exists and its
	 * provider is non-null; econ is set on the way.
	 */
	private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }
	
	//Creates a config entry (default "survival") for every existing world.
	public void getWorldsIntoCFG(){
		for (World world : Bukkit.getServer().getWorlds()) {
			String wname = world.getName();
			
		    // Existing entries are left alone; each new world's entry is saved right away.
		    if(!getConfig().contains(wname)){
		    	getConfig().set(wname, "survival");
		    	saveConfig();
				reloadConfig();
		    }
		}
	}
	
	protected void CheckUpdate() {
		
		String update = getConfig().getString("autoUpdate");
		
		// Only "true", in any letter case, enables the updater; any other value just logs the
		// skip.
		if(update.equalsIgnoreCase("true")){
			Updater updater = new Updater(this, 65767, this.getFile(), Updater.UpdateType.DEFAULT, true);
		
			Updater.UpdateResult upresult = updater.getResult();
			
		    switch (upresult) {
		        case SUCCESS:
		        	
		            GMCLog.logInfo("GamemodeChanger will be updated on next reload!");
		            
		            break;
		            
		        case FAIL_DOWNLOAD:
		        	
		            GMCLog.logInfo("Download Failed: The auto-updater found an update, but was unable to download GamemodeChanger.");
		            
		            break;
		            
		        case FAIL_DBO:
		        	
		            GMCLog.logInfo("dev.bukkit.org Failed: for some reason, the updater was unable to contact DBO to download the file.");
		            
		            break;
		            
		        // Other updater results are ignored without logging.
		        default:
		            break;
		    	}
		} else {
			GMCLog.logInfo("Skipped update-checking...");
		}
		
	}
}

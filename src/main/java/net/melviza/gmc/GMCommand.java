/*
 * Handles the survival, creative and adventure commands. Each one sets a game mode on the sender
 * or, given a first argument, on the online player with exactly that name, after checking its own
 * GMC.command.* permission. Only the game mode changes; the playerGamemode map that the sign
 * toggles read is left as it was.
 */
package net.melviza.gmc;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class GMCommand
  implements CommandExecutor
{
  GMC plugin;
  
  public GMCommand(GMC instance)
  {
    this.plugin = instance;
  }
  
  /**
   * Returns true for every handled player command, even on denial or an unknown target, so Bukkit
   * shows no usage text. Non-player senders and unmatched command names get false.
   */
  public boolean onCommand(CommandSender sender, Command cmd, String CommandLabel, String[] args)
  {
    if ((sender instanceof Player))
    {
      Player player = (Player)sender;
      if (cmd.getName().equalsIgnoreCase("survival"))
      {
        if (!player.hasPermission("GMC.command.survival"))
        {
          player.sendMessage(this.plugin.GMCTag + ChatColor.RED + "Access denied");
          return true;
        }
        if (args.length == 0)
        {
          player.setGameMode(GameMode.SURVIVAL);
          player.sendMessage(this.plugin.GMCTag + "Successfully set self gamemode to survival");
          return true;
        }
        // Only the first argument is used; any further ones are ignored.
        String playername = args[0];
        // getPlayerExact needs the full name of an online player, so a partial name finds nobody
        // and leads to the not-found message.
        Player target = Bukkit.getPlayerExact(playername);
        if (target != null)
        {
          target.setGameMode(GameMode.SURVIVAL);
          player.sendMessage(this.plugin.GMCTag + "Successfully set " + target.getName() + "'s gamemode to survival");
        }
        else
        {
          player.sendMessage(this.plugin.GMCTag + "Sorry! I can't find " + playername + " on the server");
        }
        return true;
      }
      if (cmd.getName().equalsIgnoreCase("creative"))
      {
        if (!player.hasPermission("GMC.command.creative"))
        {
          player.sendMessage(this.plugin.GMCTag + ChatColor.RED + "Access denied");
          return true;
        }
        if (args.length == 0)
        {
          player.setGameMode(GameMode.CREATIVE);
          player.sendMessage(this.plugin.GMCTag + "Successfully set self gamemode to creative");
          return true;
        }
        String playername = args[0];
        Player target = Bukkit.getPlayerExact(playername);
        if (target != null)
        {
          target.setGameMode(GameMode.CREATIVE);
          player.sendMessage(this.plugin.GMCTag + "Successfully set " + target.getName() + "'s gamemode to creative");
        }
        else
        {
          player.sendMessage(this.plugin.GMCTag + "Sorry! I can't find " + playername + " on the server");
        }
        return true;
      }
      if (cmd.getName().equalsIgnoreCase("adventure"))
      {
          if (!player.hasPermission("GMC.command.adventure"))
          {
              player.sendMessage(this.plugin.GMCTag + ChatColor.RED + "Access denied");
              return true;
          }
          if (args.length == 0)
          {
              player.setGameMode(GameMode.ADVENTURE);
              player.sendMessage(this.plugin.GMCTag + "Successfully set self gamemode to adventure");
              return true;
          }
          String playername = args[0];
          Player target = Bukkit.getPlayerExact(playername);
          if (target != null)
          {
              target.setGameMode(GameMode.ADVENTURE);
              player.sendMessage(this.plugin.GMCTag + "Successfully set " + target.getName() + "'s gamemode to adventure");
          }
          else
          {
              player.sendMessage(this.plugin.GMCTag + "Sorry! I can't find " + playername + " on the server");
          }
          return true;
      }
    }
    return false;
  }
}

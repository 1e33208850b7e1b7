// Stand-in for Bukkit's Player.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
	String getName();

	GameMode getGameMode();

	void setGameMode(GameMode mode);

	boolean hasPermission(String name);

	World getWorld();
}

// Stand-in for Bukkit's PluginCommand: runs its executor, and shows the usage when that returns false.
package org.bukkit.command;

public final class PluginCommand extends Command {
	private CommandExecutor executor;

	public PluginCommand(String name, String usage) {
		super(name, usage);
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	public boolean execute(CommandSender sender, String commandLabel, String[] args) {
		if (!executor.onCommand(sender, this, commandLabel, args)) {
			sender.sendMessage(getUsage().replace("<command>", commandLabel));
		}
		return true;
	}
}

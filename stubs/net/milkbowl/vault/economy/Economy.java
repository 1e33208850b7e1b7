// Stand-in for Vault's Economy: the members the plugin calls.
package net.milkbowl.vault.economy;

public interface Economy {
	boolean has(String playerName, double amount);

	EconomyResponse withdrawPlayer(String playerName, double amount);
}

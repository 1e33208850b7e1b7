// Stand-in for Bukkit's ChatColor: the colours the plugin uses, written as the section sign and a code.
package org.bukkit;

public enum ChatColor {
	BLACK('0'), DARK_RED('4'), DARK_GRAY('8'), GREEN('a'), RED('c'), WHITE('f'), MAGIC('k'), BOLD('l');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}

	public static String stripColor(String input) {
		return input.replaceAll("\u00a7.", "");
	}
}

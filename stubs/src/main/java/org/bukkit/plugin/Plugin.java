// Stand-in for the Paper server API: the plugin that owns a scheduled task.
package org.bukkit.plugin;

public interface Plugin {
}

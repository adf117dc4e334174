// Stand-in for the Paper server API: the server's one scheduler, which the stand-in server ticks.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final BukkitScheduler SCHEDULER = new BukkitScheduler();

    private Bukkit() {
    }

    public static BukkitScheduler getScheduler() {
        return SCHEDULER;
    }
}

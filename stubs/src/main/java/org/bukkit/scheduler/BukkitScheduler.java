// Stand-in for the Paper server API: runs each task once, on the server tick that its delay
// reaches. The stand-in server calls tick().
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private record Task(long tick, Runnable task) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * The plugin is ignored here; Bukkit rejects a disabled one.
     */
    public void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        tasks.add(new Task(currentTick + delayTicks, task));
    }

    public void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(task -> task.tick() <= currentTick).toList();
        tasks.removeAll(due);
        due.forEach(task -> task.task().run());
    }
}

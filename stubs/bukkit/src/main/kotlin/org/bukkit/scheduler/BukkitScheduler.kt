// Stand-in for the Bukkit API, which no registry serves: only the members the plug-in calls, doing their real work.
package org.bukkit.scheduler

import org.bukkit.plugin.java.JavaPlugin

/** Runs tasks on the main thread, which calls mainThreadHeartbeat 20 times a second; delays and periods are in ticks. */
class BukkitScheduler {
    private class Task(val id: Int, val plugin: JavaPlugin, val runnable: Runnable, var nextTick: Long, val period: Long)

    private val tasks = ArrayList<Task>()
    private var lastId = 0
    /** The tick the main thread is on. */
    @Volatile var currentTick = 0L

    fun scheduleSyncDelayedTask(plugin: JavaPlugin, task: Runnable, delay: Long) = schedule(plugin, task, delay, 0)

    fun scheduleSyncRepeatingTask(plugin: JavaPlugin, task: Runnable, delay: Long, period: Long) = schedule(plugin, task, delay, period)

    fun cancelTasks(plugin: JavaPlugin) {
        synchronized(tasks) { tasks.removeIf { it.plugin === plugin } }
    }

    private fun schedule(plugin: JavaPlugin, task: Runnable, delay: Long, period: Long): Int = synchronized(tasks) {
        // A delay of 0 runs on the next tick.
        Task(++lastId, plugin, task, currentTick + maxOf(delay, 1), period).also { tasks += it }.id
    }

    fun mainThreadHeartbeat() {
        currentTick++
        val due = synchronized(tasks) { tasks.filter { it.nextTick <= currentTick } }
        for (task in due) {
            val runs = synchronized(tasks) {
                // A task cancelled by an earlier one this tick does not run.
                if (task.period > 0) task.nextTick = currentTick + task.period
                if (task.period > 0) task in tasks else tasks.remove(task)
            }
            if (!runs) continue
            try {
                task.runnable.run()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

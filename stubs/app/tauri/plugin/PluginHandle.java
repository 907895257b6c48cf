/* Stand-in for Tauri's Android runtime: a loaded plugin as PluginManager keeps it. */
package app.tauri.plugin;

public final class PluginHandle {
  public final Plugin instance;

  public PluginHandle(Plugin plugin) {
    this.instance = plugin;
  }
}

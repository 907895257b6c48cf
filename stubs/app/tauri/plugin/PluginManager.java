/*
 * Stand-in for Tauri's Android runtime: the loaded plugins and the activity's result launchers.
 * load registers a plugin under its name; runCommand calls the plugin's @Command method of that
 * name with a new Invoke and returns its answer, failing it when the command throws.
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import app.tauri.annotation.Command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class PluginManager {
  public static final PluginManager INSTANCE = new PluginManager();
  public static Activity activity;
  public static final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
  public static ActivityResultLauncher<Intent> startActivityForResultLauncher;
  public static ActivityResultLauncher<IntentSenderRequest> startIntentSenderForResultLauncher;
  public static ActivityResultLauncher<String[]> requestPermissionsLauncher;

  public void load(String name, Plugin plugin) {
    plugins.put(name, new PluginHandle(plugin));
  }

  public CompletableFuture<JSObject> runCommand(String name, String command, String args) {
    Invoke invoke = new Invoke(args);
    try {
      PluginHandle handle = plugins.get(name);
      if (handle == null) {
        throw new IllegalArgumentException("No plugin " + name);
      }
      Method method = handle.instance.getClass().getMethod(command, Invoke.class);
      if (!method.isAnnotationPresent(Command.class)) {
        throw new IllegalArgumentException("No command " + command);
      }
      method.invoke(handle.instance, invoke);
    } catch (InvocationTargetException thrown) {
      invoke.result.completeExceptionally(thrown.getCause());
    } catch (Exception thrown) {
      invoke.result.completeExceptionally(thrown);
    }
    return invoke.result;
  }
}

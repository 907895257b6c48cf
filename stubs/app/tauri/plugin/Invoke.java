/*
 * Stand-in for Tauri's Android runtime: one call of a plugin command. The arguments are the JSON
 * the page sent; the answer completes the result future instead of travelling back to the core.
 */
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public final class Invoke {
  private static final ObjectMapper MAPPER =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  public final String args;
  public final CompletableFuture<JSObject> result = new CompletableFuture<>();

  public Invoke(String args) {
    this.args = args;
  }

  public <T> T parseArgs(Class<T> type) throws IOException {
    return MAPPER.readValue(args, type);
  }

  public void resolve(JSObject data) {
    result.complete(data);
  }

  public void resolve() {
    resolve(new JSObject());
  }
}

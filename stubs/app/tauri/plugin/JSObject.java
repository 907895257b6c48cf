/* Stand-in for Tauri's Android runtime: a JSON object whose puts throw no checked exception. */
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public JSObject put(String name, String value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, int value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, Object value) {
    try {
      super.put(name, value);
      return this;
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }
}

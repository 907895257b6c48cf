/*
 * The null checks and equality that compiled Kotlin code calls, with the name first and the value
 * second.
 */
package runtime;

public final class KotlinIntrinsics {
  private KotlinIntrinsics() {
  }

  public static void checkNotNullParameter(String name, Object value) {
    if (value == null) {
      throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
  }

  public static void checkNotNullExpressionValue(String expression, Object value) {
    if (value == null) {
      throw new NullPointerException(expression + " must not be null");
    }
  }

  /**
   * areEqual(null, null) is true and areEqual(null, x) is false without calling equals. With a
   * non-null first argument, that object's equals decides, including when the second argument is
   * null.
   */
  public static boolean areEqual(Object first, Object second) {
    return first == null ? second == null : first.equals(second);
  }

  public static void checkNotNull(Object value) {
    if (value == null) {
      throw new NullPointerException();
    }
  }

  /**
   * This always throws, but its void return means the calling code still needs its own return or
   * throw after the call.
   */
  public static void throwUninitializedPropertyAccessException(String name) {
    throw new IllegalStateException("lateinit property " + name + " has not been initialized");
  }
}

/*
 * String helpers: a null-safe emptiness check and a passthrough to String.format.
 */
package util;

public class TextUtil {
  public static boolean isEmpty(String text) {
    return text == null || text.isEmpty();
  }

  public static String format(String format, Object... args) {
    return String.format(format, args);
  }
}

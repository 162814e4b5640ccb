/*
 * Re-exports the launcher icon id from the generated R class.
 */
package res;

public final class Mipmap {
  public static final int ic_launcher = R.mipmap.ic_launcher;
}

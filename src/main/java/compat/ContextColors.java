/*
 * Reads a color resource through Context.getColor.
 */
package compat;

import android.content.Context;

public class ContextColors {
  public static int getColor(Context context, int id) {
    return context.getColor(id);
  }
}

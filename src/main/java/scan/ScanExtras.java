/*
 * Intent extra key under which the scanned text is returned to the caller.
 */
package scan;

public class ScanExtras {
  public static final String SCAN_RESULT = "SCAN_RESULT";
}

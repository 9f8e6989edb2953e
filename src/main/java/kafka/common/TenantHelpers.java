package kafka.common;

/**
 * Names in a multi-tenant cluster take the form {@code <tenant>_<logical name>}.
 */
public final class TenantHelpers {
  private static final char DELIMITER = '_';

  private TenantHelpers() {
  }

  /**
   * The tenant of a name, with the delimiter when includeDelimiter is true; empty when the name has
   * no tenant prefix.
   */
  public static String extractTenantPrefix(String name, boolean includeDelimiter) {
    int delimiter = name.indexOf(DELIMITER);
    if (delimiter <= 0) {
      return "";
    }
    return name.substring(0, includeDelimiter ? delimiter + 1 : delimiter);
  }

  /**
   * The name without its tenant prefix; the name unchanged when it has none.
   */
  public static String extractLogicalName(String name) {
    int delimiter = name.indexOf(DELIMITER);
    return delimiter <= 0 ? name : name.substring(delimiter + 1);
  }
}

// Stand-in for the maker's oracle.spatial.util.Util: SQL name quoting.
package oracle.spatial.util;

import java.sql.Connection;

public class Util {
  /** The name quoted for concatenation into SQL, in upper case as SQL takes an unquoted name. */
  public static String enquoteTableName(Connection c, String name) {
    return "\"" + name.toUpperCase().replace("\"", "\"\"") + "\"";
  }
}

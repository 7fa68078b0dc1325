// Stand-in for the maker's oracle.sql.ORAData: a Java object that turns into its SQL datum.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface ORAData {
  Datum toDatum(Connection c) throws SQLException;
}

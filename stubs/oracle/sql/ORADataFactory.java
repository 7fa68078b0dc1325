// Stand-in for the maker's oracle.sql.ORADataFactory: makes a Java object back from its SQL datum.
package oracle.sql;

import java.sql.SQLException;

public interface ORADataFactory {
  ORAData create(Datum d, int sqlType) throws SQLException;
}

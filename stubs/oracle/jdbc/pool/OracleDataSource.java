// Stand-in for the maker's oracle.jdbc.pool.OracleDataSource: hands on to H2's own data source. The
// caller sets a jdbc:h2: URL, a user and a password. Every connection it gives has the stand-in
// tracking server (sdotrkr.SdoTrkr) installed in its database.
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcDataSource;

import sdotrkr.SdoTrkr;

public class OracleDataSource {
  private final JdbcDataSource h2 = new JdbcDataSource();

  public void setURL(String url) {
    h2.setURL(url);
  }

  public void setUser(String user) {
    h2.setUser(user);
  }

  public void setPassword(String password) {
    h2.setPassword(password);
  }

  public Connection getConnection() throws SQLException {
    Connection c = h2.getConnection();
    SdoTrkr.install(c);
    return c;
  }
}

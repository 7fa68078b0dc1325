// Stand-in for the maker's oracle.jdbc.OracleTypes: SQL type codes.
package oracle.jdbc;

public class OracleTypes {
  public static final int STRUCT = java.sql.Types.STRUCT;
}

// Stand-in for the maker's oracle.sql.STRUCT: a value of a SQL object type, its type's name and its
// attribute values in the type's order.
package oracle.sql;

public class STRUCT extends Datum {
  private final String sqlTypeName;
  private final Object[] attributes;

  public STRUCT(String sqlTypeName, Object[] attributes) {
    this.sqlTypeName = sqlTypeName;
    this.attributes = attributes;
  }

  public String getSQLTypeName() {
    return sqlTypeName;
  }

  public Object[] getAttributes() {
    return attributes.clone();
  }
}

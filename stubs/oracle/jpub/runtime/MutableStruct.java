// Stand-in for the maker's oracle.jpub.runtime.MutableStruct: the attributes of a SQL object type held
// as Java values. A nested ORAData leaves through its own toDatum and comes back through the factory
// registered at its index.
package oracle.jpub.runtime;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class MutableStruct {
  private final Object[] attributes;

  public MutableStruct(Object[] attributes, int[] sqlTypes, ORADataFactory[] factories) {
    this.attributes = attributes;
  }

  public MutableStruct(STRUCT struct, int[] sqlTypes, ORADataFactory[] factories) throws SQLException {
    this(struct.getAttributes(), sqlTypes, factories);
    for (int i = 0; i < attributes.length && i < factories.length; i++) {
      if (factories[i] != null && attributes[i] instanceof Datum) {
        attributes[i] = factories[i].create((Datum) attributes[i], sqlTypes[i]);
      }
    }
  }

  public Object getAttribute(int index) {
    return attributes[index];
  }

  public void setAttribute(int index, Object value) {
    attributes[index] = value;
  }

  public Datum toDatum(Connection c, String sqlName) throws SQLException {
    Object[] values = attributes.clone();
    for (int i = 0; i < values.length; i++) {
      if (values[i] instanceof ORAData) {
        values[i] = ((ORAData) values[i]).toDatum(c);
      }
    }
    // The type is not looked up over the connection here, unlike the driver.
    return new STRUCT(sqlName, values);
  }
}

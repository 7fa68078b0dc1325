// Stand-in for the maker's oracle.jpub.runtime.MutableArray: the elements of a SQL collection held as
// Java objects, each leaving through its own toDatum and coming back through the element factory.
// Indexes are as in java.sql.Array, the first element at 1.
package oracle.jpub.runtime;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class MutableArray {
  private final int sqlType;
  private Object[] elements;
  private ArrayDescriptor descriptor;

  public MutableArray(int sqlType, Object[] elements, ORADataFactory factory) {
    this.sqlType = sqlType;
    this.elements = elements == null ? new Object[0] : elements;
  }

  public MutableArray(int sqlType, ARRAY array, ORADataFactory factory) throws SQLException {
    this(sqlType, array.getElements(), factory);
    descriptor = array.getDescriptor();
    for (int i = 0; i < elements.length; i++) {
      elements[i] = factory.create((Datum) elements[i], sqlType);
    }
  }

  public Datum toDatum(Connection c, String sqlName) throws SQLException {
    Datum[] datums = new Datum[elements.length];
    String baseName = null;
    for (int i = 0; i < datums.length; i++) {
      datums[i] = elements[i] == null ? null : ((ORAData) elements[i]).toDatum(c);
      if (datums[i] instanceof STRUCT) baseName = ((STRUCT) datums[i]).getSQLTypeName();
    }
    // The collection type is made from the two names here, unlike the driver, which looks the type
    // up over the connection.
    descriptor = new ArrayDescriptor(sqlName, baseName);
    return new ARRAY(descriptor, datums);
  }

  public int length() {
    return elements.length;
  }

  public int getBaseType() {
    return sqlType;
  }

  public String getBaseTypeName() {
    return descriptor == null ? null : descriptor.getBaseName();
  }

  public ArrayDescriptor getDescriptor() {
    return descriptor;
  }

  public Object[] getObjectArray(Object[] target) {
    return getObjectArray(1, target);
  }

  public Object[] getObjectArray(long index, Object[] target) {
    System.arraycopy(elements, (int) index - 1, target, 0, target.length);
    return target;
  }

  public int sliceLength(long index, int count) {
    return Math.max(0, Math.min(count, elements.length - (int) index + 1));
  }

  public void setObjectArray(Object[] a) {
    elements = a.clone();
  }

  public void setObjectArray(Object[] a, long index) {
    int start = (int) index - 1;
    if (start + a.length > elements.length) elements = Arrays.copyOf(elements, start + a.length);
    System.arraycopy(a, 0, elements, start, a.length);
  }

  public Object getObjectElement(long index) {
    return elements[(int) index - 1];
  }

  public void setObjectElement(Object element, long index) {
    setObjectArray(new Object[] {element}, index);
  }
}

// Stand-in for the maker's oracle.sql.ARRAY: a value of a SQL collection type, its descriptor and its
// elements' datums.
package oracle.sql;

import java.util.Arrays;

public class ARRAY extends Datum {
  private final ArrayDescriptor descriptor;
  private final Datum[] elements;

  public ARRAY(ArrayDescriptor descriptor, Datum[] elements) {
    this.descriptor = descriptor;
    this.elements = elements;
  }

  public ArrayDescriptor getDescriptor() {
    return descriptor;
  }

  /** A copy of the elements' datums, in an array that may hold other objects too. */
  public Object[] getElements() {
    return Arrays.copyOf(elements, elements.length, Object[].class);
  }
}

// Stand-in for the maker's oracle.sql.ArrayDescriptor: the name of a SQL collection type and of its
// elements' type.
package oracle.sql;

import java.io.Serializable;

public class ArrayDescriptor implements Serializable {
  private final String name;
  private final String baseName;

  public ArrayDescriptor(String name, String baseName) {
    this.name = name;
    this.baseName = baseName;
  }

  public String getName() {
    return name;
  }

  public String getBaseName() {
    return baseName;
  }
}

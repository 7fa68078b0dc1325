// Stand-in for the maker's oracle.sql.Datum: a SQL value as it travels to and from the database.
package oracle.sql;

import java.io.Serializable;

public abstract class Datum implements Serializable {
}

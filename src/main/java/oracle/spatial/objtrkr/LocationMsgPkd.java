/*
 * Maps MDSYS.LOCATION_MSG_PKD, an object type whose only attribute is a LOCATION_MSG_ARR
 * collection, so a batch of location messages is carried as one struct value. The attribute sits
 * in a one-slot MutableStruct whose factory table converts it to and from LocationMsgArr. create
 * rebuilds instances from database STRUCT values, and toDatum writes them back.
 */
package oracle.spatial.objtrkr;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class LocationMsgPkd implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "MDSYS.LOCATION_MSG_PKD";
  // a struct wrapping a single LOCATION_MSG_ARR attribute
  public static final int _SQL_TYPECODE = Types.STRUCT;
  protected MutableStruct _struct;
  /**
   * JDBC type code of the single LOCATION_MSG_ARR attribute.
   */
  protected static int[] _sqlType =  {
    Types.ARRAY
   };
  protected static ORADataFactory[] _factory = new ORADataFactory[1];
  /**
   * Static initializers run in textual order, so this runs before _LocationMsgPkdFactory below is
   * built. As a result, the factory table already holds the collection factory that the cast in
   * getArr relies on.
   */
  static
  {
    _factory[0] = LocationMsgArr.getORADataFactory();
  }
  protected static final LocationMsgPkd _LocationMsgPkdFactory = new LocationMsgPkd();
  public static ORADataFactory getORADataFactory()
  { return _LocationMsgPkdFactory; }
  /* constructors */
  protected void _init_struct(boolean init)
  { if (init) _struct = new MutableStruct(new Object[1], _sqlType, _factory); }

  public LocationMsgPkd()
  { _init_struct(true); }
  public LocationMsgPkd(LocationMsgArr msgArr)
    throws SQLException
  { _init_struct(true);
    setArr(msgArr);
  }
  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _struct.toDatum(c, _SQL_NAME); }
  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  { return create(null, d, sqlType); }
  protected ORAData create(LocationMsgPkd o, Datum d, int sqlType)
    throws SQLException
  {
    // A null datum gives null. Otherwise o, or a new instance, gets a struct read from d, and
    // sqlType is ignored.
    if (d == null) return null;
    if (o == null) o = new LocationMsgPkd();
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  /* accessor methods */
  public LocationMsgArr getArr() throws SQLException
  { return (LocationMsgArr) _struct.getAttribute(0); }

  public void setArr(LocationMsgArr arr) throws SQLException
  { _struct.setAttribute(0, arr); }

}

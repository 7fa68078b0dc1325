/*
 * Maps the database object type MDSYS.LOCATION_MSG to a Java object holding an object id, a
 * timestamp and x and y coordinates. The values live in a four-slot MutableStruct in attribute
 * order. The setters write the slots and the getters read and convert them. toDatum turns the
 * struct into a database value, and the shared factory instance rebuilds objects from database
 * STRUCT values through create.
 */
package oracle.spatial.objtrkr;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class LocationMsg implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "MDSYS.LOCATION_MSG";
  public static final int _SQL_TYPECODE = Types.STRUCT;
  protected MutableStruct _struct;
  /**
   * JDBC type codes for the attributes in MDSYS.LOCATION_MSG order. The accessor indices 0 to 3
   * depend on this order.
   */
  protected static int[] _sqlType =  {
    Types.INTEGER,
    Types.TIMESTAMP,
    Types.NUMERIC,
    Types.NUMERIC
   };
  /**
   * Holds four null entries, one per attribute, because no attribute is an object type that needs
   * its own factory.
   */
  protected static ORADataFactory[] _factory = new ORADataFactory[4];
  /**
   * This must stay below _sqlType and _factory. Static fields initialize in textual order, and
   * this constructor call reaches _init_struct, which reads both arrays.
   */
  protected static final LocationMsg _LocationMsgFactory = new LocationMsg();
  public static ORADataFactory getORADataFactory()
  { return _LocationMsgFactory; }
  /* constructors */
  protected void _init_struct(boolean init)
  { if (init) _struct = new MutableStruct(new Object[4], _sqlType, _factory); }

  public LocationMsg()
  { _init_struct(true); }
  public LocationMsg(long objectId, Timestamp time, double x,
                     double y)
    throws SQLException
  { _init_struct(true);
    setObjectId(objectId);
    setTime(time);
    setX(x);
    setY(y);
  }
  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _struct.toDatum(c, _SQL_NAME); }
  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  { return create(null, d, sqlType); }
  /**
   * A null datum gives null. Otherwise o, or a new instance, gets a struct read from d, and
   * sqlType is not used. If d is not a STRUCT, the cast throws ClassCastException.
   */
  protected ORAData create(LocationMsg o, Datum d, int sqlType)
    throws SQLException
  {
    if (d == null) return null;
    if (o == null) o = new LocationMsg();
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  /* accessor methods */
  public long getObjectId() throws SQLException
  { return ((Number) _struct.getAttribute(0)).longValue()
; }

  public void setObjectId(long objectId) throws SQLException
  { _struct.setAttribute(0, objectId); }

  public Timestamp getTime() throws SQLException
  { return (Timestamp) _struct.getAttribute(1); }

  public void setTime(Timestamp time) throws SQLException
  { _struct.setAttribute(1, time); }

  /**
   * The slot is cast to Number, so any numeric class the struct returns is accepted and then
   * converted by doubleValue. A null slot makes that call throw NullPointerException.
   */
  public double getX() throws SQLException
  { return ((Number) _struct.getAttribute(2)).doubleValue()
; }

  public void setX(double x) throws SQLException
  { _struct.setAttribute(2, x); }

  public double getY() throws SQLException
  { return ((Number) _struct.getAttribute(3)).doubleValue()
; }

  public void setY(double y) throws SQLException
  { _struct.setAttribute(3, y); }

}

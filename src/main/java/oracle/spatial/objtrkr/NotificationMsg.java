/*
 * Maps MDSYS.NOTIFICATION_MSG onto a six-slot MutableStruct: an object id, a region id, a
 * timestamp, x and y as doubles, and a state string. The accessors address slots 0 to 5 in the
 * order of _sqlType, and create rebuilds objects from database STRUCT values. hashCode, equals and
 * toString read every attribute through the struct. The first two wrap SQLException in
 * RuntimeException, while toString falls back to a default string.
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

public class NotificationMsg implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "MDSYS.NOTIFICATION_MSG";
  public static final int _SQL_TYPECODE = Types.STRUCT;
  protected MutableStruct _struct;
  /**
   * JDBC type codes in attribute order; the slot indices used by the accessors below depend on
   * this order.
   */
  protected static int[] _sqlType =  {
    Types.INTEGER,
    Types.INTEGER,
    Types.TIMESTAMP,
    Types.DOUBLE,
    Types.DOUBLE,
    Types.VARCHAR
   };
  protected static ORADataFactory[] _factory = new ORADataFactory[6];
  /**
   * This must follow _sqlType and _factory, because building this instance runs _init_struct,
   * which reads both.
   */
  protected static final NotificationMsg _NotificationMsgFactory = new NotificationMsg();
  public static ORADataFactory getORADataFactory()
  { return _NotificationMsgFactory; }
  /* constructors */
  protected void _init_struct(boolean init)
  { if (init) _struct = new MutableStruct(new Object[6], _sqlType, _factory); }

  public NotificationMsg()
  { _init_struct(true); }
  public NotificationMsg(long objectId, long regionId, Timestamp time,
                         double x, double y, String state)
    throws SQLException
  { _init_struct(true);
    setObjectId(objectId);
    setRegionId(regionId);
    setTime(time);
    setX(x);
    setY(y);
    setState(state);
  }
  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { return _struct.toDatum(c, _SQL_NAME); }
  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  { return create(null, d, sqlType); }
  protected ORAData create(NotificationMsg o, Datum d, int sqlType)
    throws SQLException
  {
    if (d == null) return null;
    if (o == null) o = new NotificationMsg();
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }
  /* accessor methods */
  public long getObjectId() throws SQLException
  { return ((Number) _struct.getAttribute(0)).longValue()
; }
  public void setObjectId(long objectId) throws SQLException
  { _struct.setAttribute(0, objectId); }

  public long getRegionId() throws SQLException
  { return ((Number) _struct.getAttribute(1)).longValue()
; }
  public void setRegionId(long regionId) throws SQLException
  { _struct.setAttribute(1, regionId); }

  public Timestamp getTime() throws SQLException
  { return (Timestamp) _struct.getAttribute(2); }
  public void setTime(Timestamp time) throws SQLException
  { _struct.setAttribute(2, time); }

  /**
   * The slot is cast to Double, matching its DOUBLE type code. A null slot throws
   * NullPointerException on doubleValue.
   */
  public double getX() throws SQLException
  { return ((Double) _struct.getAttribute(3)).doubleValue()
; }
  public void setX(double x) throws SQLException
  { _struct.setAttribute(3, x); }

  public double getY() throws SQLException
  { return ((Double) _struct.getAttribute(4)).doubleValue()
; }
  public void setY(double y) throws SQLException
  { _struct.setAttribute(4, y); }

  public String getState() throws SQLException
  { return (String) _struct.getAttribute(5); }
  public void setState(String state) throws SQLException
  { _struct.setAttribute(5, state); }

  @Override
  public int hashCode() {
    try {
      // Worked example: objectId 1 and regionId 2 give 1 * 17 + 2 = 19 before the state,
      // coordinates and time are mixed in.
      int result =
          Long.valueOf(getObjectId()).hashCode() * 17 +
          Long.valueOf(getRegionId()).hashCode();
      // A null state, like a null time below, is skipped and leaves the running value unchanged.
      // This keeps the hash consistent with equals, which treats two nulls as equal.
      result = (getState() == null) ? result : result * 13 + getState().hashCode();
      result = result * 11 + Double.hashCode(getX());
      result = result * 7 + Double.hashCode(getY());
      result = (getTime() == null) ? result : result * 3 + getTime().hashCode();
      return result;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  public boolean equals(Object other) {
    try {
      if (other == this)
        return true;
      else if (!(other instanceof NotificationMsg)) {
        return false;
      }
      NotificationMsg otherMsg = (NotificationMsg) other;
      if (getObjectId() != otherMsg.getObjectId()) {
        return false;
      }
      else if (getRegionId() != otherMsg.getRegionId()) {
        return false;
      }
      else if (getState() != otherMsg.getState()) {
        if (getState() == null || otherMsg.getState() == null) {
          return false;
        }
        else if (!getState().equals(otherMsg.getState()))
          return false;
      }
      if (getX() != otherMsg.getX()) {
        return false;
      }
      else if (getY() != otherMsg.getY()) {
        return false;
      }
      else if (getTime() != otherMsg.getTime()) {
        // The timestamps get the same treatment as the state: if the references differ, a single
        // null fails, and otherwise Timestamp.equals must agree.
        if (getTime() == null || otherMsg.getTime() == null) {
          return false;
        }
        else if (!getTime().equals(otherMsg.getTime()))
          return false;
      }
      return true;
    }
    catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  public String toString() {
    try {
      // Formats as objectId, regionId, state, then (x, y) and time, with a null state or time
      // printed as null.
      return getObjectId() + " " + getRegionId() + " " + getState() + " (" + getX() + ", " + getY() + ") " + getTime();
    }
    catch (SQLException e) {
      // Returns Object's default text with the exception appended instead of propagating the
      // failure.
      return super.toString() + ": " + e;
    }
  }
  
}

/*
 * Wraps the database collection MDSYS.LOCATION_MSG_ARR as a MutableArray of LocationMsg elements.
 * Each element is converted through LocationMsg's shared factory, with STRUCT as the element type
 * code. Instances come either from a Java array for binding or from create over a database ARRAY.
 * toDatum turns the collection back into a database value under its SQL type name.
 */
package oracle.spatial.objtrkr;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jpub.runtime.MutableArray;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

public class LocationMsgArr implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "MDSYS.LOCATION_MSG_ARR";
  
  public static final int _SQL_TYPECODE = Types.ARRAY;
  
  MutableArray _array;
  
  private static final LocationMsgArr _LocationMsgArrFactory = new LocationMsgArr();
  
  public static ORADataFactory getORADataFactory()
  { return _LocationMsgArrFactory; }
  
  /* constructors */
  public LocationMsgArr()
  { this((LocationMsg[])null); }
  
  /**
   * A null array, such as the one the no-arg constructor passes, goes to MutableArray unchanged.
   * The element factory and type code come from LocationMsg.
   */
  public LocationMsgArr(LocationMsg[] a)
  { 
    _array = new MutableArray(LocationMsg._SQL_TYPECODE, a, LocationMsg.getORADataFactory()); 
  }
  
  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  { 
    return _array.toDatum(c, _SQL_NAME); 
  }
  
  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException 
  { 
    if (d == null) return null;
    // A fresh instance is made first. Its placeholder array, built from null, is then replaced by
    // one over the database ARRAY d, and a datum of any other kind throws ClassCastException.
    LocationMsgArr a = new LocationMsgArr();
    a._array = new MutableArray(LocationMsg._SQL_TYPECODE, (ARRAY) d, LocationMsg.getORADataFactory());
    return a;
  }
  
  public int length() throws SQLException 
  { return _array.length(); }
  
  public int getBaseType() throws SQLException 
  { return _array.getBaseType(); }
  
  public String getBaseTypeName() throws SQLException 
  { return _array.getBaseTypeName(); }
  
  public ArrayDescriptor getDescriptor() throws SQLException 
  { return _array.getDescriptor(); }
  
  /* array accessor methods */
  public LocationMsg[] getArray() throws SQLException 
  { return (LocationMsg[]) _array.getObjectArray(
    new LocationMsg[_array.length()]); }
  
  /**
   * The target array is sized by sliceLength(index, count), not by count itself, and
   * getObjectArray fills it starting at index.
   */
  public LocationMsg[] getArray(long index, int count) throws SQLException 
  { return (LocationMsg[]) _array.getObjectArray(index,
    new LocationMsg[_array.sliceLength(index, count)]); }
  
  public void setArray(LocationMsg[] a) throws SQLException 
  { _array.setObjectArray(a); }
  
  public void setArray(LocationMsg[] a, long index) throws SQLException 
  { _array.setObjectArray(a, index); }
  
  public LocationMsg getElement(long index) throws SQLException 
  { return (LocationMsg) _array.getObjectElement(index); }
    
  public void setElement(LocationMsg a, long index) throws SQLException 
  { _array.setObjectElement(a, index); }
  
}

package oracle.spatial.objtrkr;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;
import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * Class that models a tracker message (MDSYS.TRACKER_MSG).
 */
public class TrackerMsg implements ORAData, ORADataFactory {
    
    
    public static final String _SQL_NAME = "MDSYS.TRACKER_MSG";
    public static final int _SQL_TYPECODE = OracleTypes.STRUCT;
    
    protected MutableStruct _struct;
    
    /**
     * Attribute type codes by position, using java.sql.Types values: INTEGER for the object and
     * region IDs, CHAR for the operation. The order must match both the indexes used by the
     * accessors and the attribute order of MDSYS.TRACKER_MSG.
     */
    protected static int[] _sqlType =
    {
        Types.INTEGER,
        Types.INTEGER,
        Types.CHAR,
    };
    /**
     * No attribute is itself an object type, so no nested factories are needed.
     */
    protected static ORADataFactory[] _factory =
    {
        null,
        null,
        null,
    };
    /**
     * Shared instance that getORADataFactory hands out; it serves only as a factory.
     */
    protected static final TrackerMsg _TrackerMsgFactory = new TrackerMsg();
    
    /**
     * Returns the factory
     * @return ORAData factory
     */
    public static ORADataFactory getORADataFactory() {
        return _TrackerMsgFactory;
    }
    /* constructors */
    protected void _init_struct(boolean init) {
        // With false, the caller must assign _struct itself, as create does.
        if (init)
            _struct = new MutableStruct(new Object[3], _sqlType, _factory);
    }
    
    /**
     * Constructs a new TrackerMsg  
     */
    public TrackerMsg() {
        _init_struct(true);
    }
    
    /**
     * Constructs a new TrackerMsg from the given attribute values
     * @param objectId object ID
     * @param regionId region of interest ID
     * @param operation operation performed
     * @throws java.sql.SQLException Database exception
     */
    public TrackerMsg(long objectId, long regionId, String operation)
        throws SQLException {
        // The struct must exist before the setters write into it.
        _init_struct(true);
        setObjectId(objectId);
        setRegionId(regionId);
        setOperation(operation);
    }
    
    // ORAData interface
    /**
     * Converts to a SQL object {@link Datum}
     * @return the SQL object {@link Datum}
     * @param c the connection to obtain underlying metadata
     * @throws java.sql.SQLException exception
     */
    public Datum toDatum(Connection c) throws SQLException {
        return _struct.toDatum(c, _SQL_NAME);
    }
    
    // ORADataFactory interface
    /**
     *
     * The ORADataFactory.create interface.
     * @param d the Datum instance
     * @param sqlType the typecode
     * @throws java.sql.SQLException exception
     */
    public ORAData create(Datum d, int sqlType) throws SQLException {
        // Passing no target instance makes create build a new TrackerMsg for each datum.
        return create(null, d, sqlType);
    }
    
    protected ORAData create(TrackerMsg o, Datum d, int sqlType)
        throws SQLException
    {
        // A SQL NULL object maps to a Java null, not to an empty message.
        if (d == null)
            return null;
        if (o == null)
            o = new TrackerMsg();
        // This replaces the struct built by the no-arg constructor. The cast throws
        // ClassCastException if d is not a STRUCT.
        o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
        return o;
    }
    
    /**
     * Returns the objectId attribute
     * @return objectId attribute
     * @throws java.sql.SQLException
     */
    public long getObjectId() throws SQLException {
        // Unboxing throws NullPointerException when the attribute is NULL.
        return (Long) _struct.getAttribute(0);
    }
    
    /**
     * Sets objectId attribute
     * @param objectId attribute
     * @throws java.sql.SQLException
     */
    public void setObjectId(long objectId) throws SQLException {
        _struct.setAttribute(0, objectId);
    }
    
    /**
     * Returns the regionId attribute
     * @return regionId attribute
     * @throws java.sql.SQLException
     */
    public long getRegionId() throws SQLException {
        // Unboxing throws NullPointerException when the attribute is NULL.
        return (Long) _struct.getAttribute(1);
    }
    
    /**
     * Sets the regionID attribute
     * @param regionId regionID
     * @throws java.sql.SQLException database exception
     */
    public void setRegionId(long regionId) throws SQLException {
        _struct.setAttribute(1, regionId);
    }
    
    /**
     * Returns the operation attribute
     * @return operation attribute
     * @throws java.sql.SQLException
     */
    public String getOperation() throws SQLException {
        return (String) _struct.getAttribute(2);
    }
    
    /**
     * Sets operation attribute
     * @param operation operation attribute
     * @throws java.sql.SQLException
     */
    public void setOperation(String operation) throws SQLException {
        _struct.setAttribute(2, operation);
    }
}

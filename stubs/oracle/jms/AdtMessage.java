// Stand-in for the maker's oracle.jms.AdtMessage: a queue message whose payload is a SQL object type,
// held as its ORAData. The Message members that nothing calls throw UnsupportedOperationException.
package oracle.jms;

import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.Message;

import oracle.sql.ORAData;

public class AdtMessage implements Message {
  private ORAData payload;

  public ORAData getAdtPayload() {
    return payload;
  }

  public void setAdtPayload(ORAData payload) {
    this.payload = payload;
  }

  /**
   * The JMS header, property and acknowledge members throw in this stub, whereas a JMS message
   * carries an ID, timestamp and properties, and acknowledge is ignored in auto-acknowledge
   * sessions.
   */
  public String getJMSMessageID() { throw new UnsupportedOperationException(); }
  public void setJMSMessageID(String id) { throw new UnsupportedOperationException(); }
  public long getJMSTimestamp() { throw new UnsupportedOperationException(); }
  public void setJMSTimestamp(long timestamp) { throw new UnsupportedOperationException(); }
  public byte[] getJMSCorrelationIDAsBytes() { throw new UnsupportedOperationException(); }
  public void setJMSCorrelationIDAsBytes(byte[] id) { throw new UnsupportedOperationException(); }
  public void setJMSCorrelationID(String id) { throw new UnsupportedOperationException(); }
  public String getJMSCorrelationID() { throw new UnsupportedOperationException(); }
  public Destination getJMSReplyTo() { throw new UnsupportedOperationException(); }
  public void setJMSReplyTo(Destination replyTo) { throw new UnsupportedOperationException(); }
  public Destination getJMSDestination() { throw new UnsupportedOperationException(); }
  public void setJMSDestination(Destination destination) { throw new UnsupportedOperationException(); }
  public int getJMSDeliveryMode() { throw new UnsupportedOperationException(); }
  public void setJMSDeliveryMode(int mode) { throw new UnsupportedOperationException(); }
  public boolean getJMSRedelivered() { throw new UnsupportedOperationException(); }
  public void setJMSRedelivered(boolean redelivered) { throw new UnsupportedOperationException(); }
  public String getJMSType() { throw new UnsupportedOperationException(); }
  public void setJMSType(String type) { throw new UnsupportedOperationException(); }
  public long getJMSExpiration() { throw new UnsupportedOperationException(); }
  public void setJMSExpiration(long expiration) { throw new UnsupportedOperationException(); }
  public int getJMSPriority() { throw new UnsupportedOperationException(); }
  public void setJMSPriority(int priority) { throw new UnsupportedOperationException(); }
  public void clearProperties() { throw new UnsupportedOperationException(); }
  public boolean propertyExists(String name) { throw new UnsupportedOperationException(); }
  public boolean getBooleanProperty(String name) { throw new UnsupportedOperationException(); }
  public byte getByteProperty(String name) { throw new UnsupportedOperationException(); }
  public short getShortProperty(String name) { throw new UnsupportedOperationException(); }
  public int getIntProperty(String name) { throw new UnsupportedOperationException(); }
  public long getLongProperty(String name) { throw new UnsupportedOperationException(); }
  public float getFloatProperty(String name) { throw new UnsupportedOperationException(); }
  public double getDoubleProperty(String name) { throw new UnsupportedOperationException(); }
  public String getStringProperty(String name) { throw new UnsupportedOperationException(); }
  public Object getObjectProperty(String name) { throw new UnsupportedOperationException(); }
  public Enumeration getPropertyNames() { throw new UnsupportedOperationException(); }
  public void setBooleanProperty(String name, boolean value) { throw new UnsupportedOperationException(); }
  public void setByteProperty(String name, byte value) { throw new UnsupportedOperationException(); }
  public void setShortProperty(String name, short value) { throw new UnsupportedOperationException(); }
  public void setIntProperty(String name, int value) { throw new UnsupportedOperationException(); }
  public void setLongProperty(String name, long value) { throw new UnsupportedOperationException(); }
  public void setFloatProperty(String name, float value) { throw new UnsupportedOperationException(); }
  public void setDoubleProperty(String name, double value) { throw new UnsupportedOperationException(); }
  public void setStringProperty(String name, String value) { throw new UnsupportedOperationException(); }
  public void setObjectProperty(String name, Object value) { throw new UnsupportedOperationException(); }
  public void acknowledge() { throw new UnsupportedOperationException(); }
  public void clearBody() { throw new UnsupportedOperationException(); }
}

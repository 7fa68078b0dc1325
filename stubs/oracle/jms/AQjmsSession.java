// Stand-in for the maker's oracle.jms.AQjmsSession: a queue session on its own connection of the data
// source. A queue is a row of AQ.QUEUES, named per owner in that database alone; a message sent on it
// is a row of AQ.MESSAGES holding the payload's datum, received once, in order, by one receiver and
// turned back into its ORAData by the receiver's factory. The tables are made by sdotrkr.SdoTrkr.
// The JMS members that nothing calls throw UnsupportedOperationException.
package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import oracle.jdbc.OracleTypes;
import oracle.jdbc.pool.OracleDataSource;
import oracle.sql.Datum;
import oracle.sql.ORADataFactory;

public class AQjmsSession implements QueueSession {
  private static final long POLL_MILLIS = 10;
  private final Connection conn;

  AQjmsSession(OracleDataSource ods) throws JMSException {
    try {
      conn = ods.getConnection();
    } catch (SQLException e) {
      throw error(e);
    }
  }

  public Queue getQueue(String owner, String name) throws JMSException {
    AQjmsQueue queue = new AQjmsQueue(owner.toUpperCase(), name.toUpperCase());
    try (PreparedStatement ps = conn.prepareStatement("select 1 from AQ.QUEUES where OWNER = ? and NAME = ?")) {
      ps.setString(1, queue.owner);
      ps.setString(2, queue.name);
      if (!ps.executeQuery().next()) throw new JMSException("queue " + queue + " does not exist");
    } catch (SQLException e) {
      throw error(e);
    }
    return queue;
  }

  public QueueReceiver createReceiver(Queue queue, ORADataFactory factory) throws JMSException {
    return new Receiver((AQjmsQueue) queue, factory);
  }

  public QueueSender createSender(Queue queue) throws JMSException {
    return new Sender((AQjmsQueue) queue);
  }

  public AdtMessage createAdtMessage() {
    return new AdtMessage();
  }

  public void close() throws JMSException {
    try {
      conn.close();
    } catch (SQLException e) {
      throw error(e);
    }
  }

  /** A JMSException whose cause, and linked exception, is the given one. */
  private static JMSException error(Exception cause) {
    JMSException e = new JMSException(cause.toString());
    e.setLinkedException(cause);
    e.initCause(cause);
    return e;
  }

  /** The statement, with the queue's owner and name as its first two parameters. */
  private PreparedStatement prepare(String sql, AQjmsQueue queue) throws JMSException {
    try {
      PreparedStatement ps = conn.prepareStatement(sql);
      ps.setString(1, queue.owner);
      ps.setString(2, queue.name);
      return ps;
    } catch (SQLException e) {
      throw error(e);
    }
  }

  private static void close(PreparedStatement ps) throws JMSException {
    try {
      ps.close();
    } catch (SQLException e) {
      throw error(e);
    }
  }

  private static class AQjmsQueue implements Queue {
    final String owner;
    final String name;

    AQjmsQueue(String owner, String name) {
      this.owner = owner;
      this.name = name;
    }

    public String getQueueName() {
      return name;
    }

    public String toString() {
      return owner + "." + name;
    }
  }

  private class Receiver implements QueueReceiver {
    private final ORADataFactory factory;
    private final PreparedStatement dequeue;

    Receiver(AQjmsQueue queue, ORADataFactory factory) throws JMSException {
      this.factory = factory;
      dequeue = prepare("select PAYLOAD from old table (delete from AQ.MESSAGES where ID ="
          + " (select min(ID) from AQ.MESSAGES where OWNER = ? and QUEUE = ?))", queue);
    }

    public Message receiveNoWait() throws JMSException {
      try (ResultSet rs = dequeue.executeQuery()) {
        if (!rs.next()) return null;
        AdtMessage message = new AdtMessage();
        message.setAdtPayload(factory.create((Datum) rs.getObject(1), OracleTypes.STRUCT));
        return message;
      } catch (SQLException e) {
        throw error(e);
      }
    }

    /** Waits up to timeout ms for a message, or until one comes when timeout is 0. */
    public Message receive(long timeout) throws JMSException {
      long end = System.currentTimeMillis() + timeout;
      Message message;
      while ((message = receiveNoWait()) == null && (timeout == 0 || System.currentTimeMillis() < end)) {
        try {
          Thread.sleep(POLL_MILLIS);
        } catch (InterruptedException e) {
          throw error(e);
        }
      }
      return message;
    }

    public void close() throws JMSException {
      AQjmsSession.close(dequeue);
    }

    public Queue getQueue() { throw new UnsupportedOperationException(); }
    public String getMessageSelector() { throw new UnsupportedOperationException(); }
    public MessageListener getMessageListener() { throw new UnsupportedOperationException(); }
    public void setMessageListener(MessageListener listener) { throw new UnsupportedOperationException(); }
    /**
     * This stub throws here, whereas JMS receive() blocks until a message arrives.
     */
    public Message receive() { throw new UnsupportedOperationException(); }
  }

  private class Sender implements QueueSender {
    private final PreparedStatement enqueue;

    Sender(AQjmsQueue queue) throws JMSException {
      enqueue = prepare("insert into AQ.MESSAGES (OWNER, QUEUE, PAYLOAD) values (?, ?, ?)", queue);
    }

    public void send(Message message) throws JMSException {
      try {
        enqueue.setObject(3, ((AdtMessage) message).getAdtPayload().toDatum(conn));
        enqueue.executeUpdate();
      } catch (SQLException e) {
        throw error(e);
      }
    }

    public void close() throws JMSException {
      AQjmsSession.close(enqueue);
    }

    public Queue getQueue() { throw new UnsupportedOperationException(); }
    public void send(Message message, int deliveryMode, int priority, long timeToLive) { throw new UnsupportedOperationException(); }
    public void send(Queue queue, Message message) { throw new UnsupportedOperationException(); }
    public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive) { throw new UnsupportedOperationException(); }
    public void setDisableMessageID(boolean value) { throw new UnsupportedOperationException(); }
    public boolean getDisableMessageID() { throw new UnsupportedOperationException(); }
    public void setDisableMessageTimestamp(boolean value) { throw new UnsupportedOperationException(); }
    public boolean getDisableMessageTimestamp() { throw new UnsupportedOperationException(); }
    public void setDeliveryMode(int deliveryMode) { throw new UnsupportedOperationException(); }
    public int getDeliveryMode() { throw new UnsupportedOperationException(); }
    public void setPriority(int priority) { throw new UnsupportedOperationException(); }
    public int getPriority() { throw new UnsupportedOperationException(); }
    public void setTimeToLive(long timeToLive) { throw new UnsupportedOperationException(); }
    public long getTimeToLive() { throw new UnsupportedOperationException(); }
    public Destination getDestination() { throw new UnsupportedOperationException(); }
    public void send(Destination destination, Message message) { throw new UnsupportedOperationException(); }
    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) { throw new UnsupportedOperationException(); }
  }

  public QueueReceiver createReceiver(Queue queue) { throw new UnsupportedOperationException(); }
  public QueueReceiver createReceiver(Queue queue, String selector) { throw new UnsupportedOperationException(); }
  public Queue createQueue(String name) { throw new UnsupportedOperationException(); }
  public QueueBrowser createBrowser(Queue queue) { throw new UnsupportedOperationException(); }
  public QueueBrowser createBrowser(Queue queue, String selector) { throw new UnsupportedOperationException(); }
  public TemporaryQueue createTemporaryQueue() { throw new UnsupportedOperationException(); }
  public BytesMessage createBytesMessage() { throw new UnsupportedOperationException(); }
  public MapMessage createMapMessage() { throw new UnsupportedOperationException(); }
  public Message createMessage() { throw new UnsupportedOperationException(); }
  public ObjectMessage createObjectMessage() { throw new UnsupportedOperationException(); }
  public ObjectMessage createObjectMessage(Serializable object) { throw new UnsupportedOperationException(); }
  public StreamMessage createStreamMessage() { throw new UnsupportedOperationException(); }
  public TextMessage createTextMessage() { throw new UnsupportedOperationException(); }
  public TextMessage createTextMessage(String text) { throw new UnsupportedOperationException(); }
  public boolean getTransacted() { throw new UnsupportedOperationException(); }
  public int getAcknowledgeMode() { throw new UnsupportedOperationException(); }
  /**
   * commit and rollback throw in this stub, so each send and receive counts at once, whereas in a
   * transacted JMS session they count only at commit.
   */
  public void commit() { throw new UnsupportedOperationException(); }
  public void rollback() { throw new UnsupportedOperationException(); }
  public void recover() { throw new UnsupportedOperationException(); }
  public MessageListener getMessageListener() { throw new UnsupportedOperationException(); }
  public void setMessageListener(MessageListener listener) { throw new UnsupportedOperationException(); }
  public void run() { throw new UnsupportedOperationException(); }
  public MessageProducer createProducer(Destination destination) { throw new UnsupportedOperationException(); }
  public MessageConsumer createConsumer(Destination destination) { throw new UnsupportedOperationException(); }
  public MessageConsumer createConsumer(Destination destination, String selector) { throw new UnsupportedOperationException(); }
  public MessageConsumer createConsumer(Destination destination, String selector, boolean noLocal) { throw new UnsupportedOperationException(); }
  public Topic createTopic(String name) { throw new UnsupportedOperationException(); }
  public TopicSubscriber createDurableSubscriber(Topic topic, String name) { throw new UnsupportedOperationException(); }
  public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector, boolean noLocal) { throw new UnsupportedOperationException(); }
  public TemporaryTopic createTemporaryTopic() { throw new UnsupportedOperationException(); }
  public void unsubscribe(String name) { throw new UnsupportedOperationException(); }
}

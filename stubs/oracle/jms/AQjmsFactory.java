// Stand-in for the maker's oracle.jms.AQjmsFactory: queue connections whose sessions keep their queues
// in the tables of the data source's own database (see AQjmsSession). The JMS members that nothing
// calls throw UnsupportedOperationException.
package oracle.jms;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

import oracle.jdbc.pool.OracleDataSource;

public class AQjmsFactory {
  public static QueueConnectionFactory getQueueConnectionFactory(OracleDataSource ods) {
    return new QueueConnectionFactory() {
      public QueueConnection createQueueConnection() { return new AQjmsConnection(ods); }
      public QueueConnection createQueueConnection(String user, String password) { throw new UnsupportedOperationException(); }
      public Connection createConnection() { throw new UnsupportedOperationException(); }
      public Connection createConnection(String user, String password) { throw new UnsupportedOperationException(); }
    };
  }

  private static class AQjmsConnection implements QueueConnection {
    private final OracleDataSource ods;

    AQjmsConnection(OracleDataSource ods) {
      this.ods = ods;
    }

    /**
     * Both arguments are ignored in this stub, whereas JMS honours a transacted session and its
     * acknowledge mode.
     */
    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
      return new AQjmsSession(ods);
    }

    public void start() {
    }

    /**
     * Closing does nothing here; in JMS, closing a connection also closes its sessions and their
     * receivers and senders.
     */
    public void close() {
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String selector, ServerSessionPool pool, int max) { throw new UnsupportedOperationException(); }
    public Session createSession(boolean transacted, int acknowledgeMode) { throw new UnsupportedOperationException(); }
    public String getClientID() { throw new UnsupportedOperationException(); }
    public void setClientID(String clientID) { throw new UnsupportedOperationException(); }
    public ConnectionMetaData getMetaData() { throw new UnsupportedOperationException(); }
    public ExceptionListener getExceptionListener() { throw new UnsupportedOperationException(); }
    public void setExceptionListener(ExceptionListener listener) { throw new UnsupportedOperationException(); }
    public void stop() { throw new UnsupportedOperationException(); }
    public ConnectionConsumer createConnectionConsumer(Destination destination, String selector, ServerSessionPool pool, int max) { throw new UnsupportedOperationException(); }
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String name, String selector, ServerSessionPool pool, int max) { throw new UnsupportedOperationException(); }
  }
}

// Example: what a caller does with the library, on an H2 in-memory database and the stand-ins of
// stubs/. Run it with: mvn -q compile exec:java
import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.objtrkr.NotificationMsg;
import oracle.spatial.objtrkr.Tracker;

public class TrackerExample {
  public static void main(String[] args) throws Exception {
    OracleDataSource ods = new OracleDataSource();
    ods.setURL("jdbc:h2:mem:example");
    ods.setUser("sa");
    ods.setPassword("");
    Tracker tracker = new Tracker("SA", "EXAMPLE", ods);
    // begin() must come after the set exists; on a Tracker without one it throws
    // IllegalStateException.
    tracker.startTrackingSet(true).begin();
    tracker.setTrackingRegion(1, new JGeometry(new double[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0}));
    tracker.setNotification(100, 1, Tracker.NotificationType.TRANSITION);
    tracker.setNotification(200, 1, Tracker.NotificationType.TRANSITION);
    tracker.location(100, 5, 5);    // object 100 enters the square
    tracker.location(100, 15, 5);   // and leaves it
    tracker.location(200, 20, 20);  // object 200 starts outside: no notification
    tracker.location(200, 2, 3);    // and enters
    // Until this call the locations are held by the Tracker as unsent.
    tracker.sendLocations();
    for (NotificationMsg n : tracker.getNotifications(2000)) {
      System.out.println(n);
    }
    System.out.println(tracker.getStatistics());
    // Removes the set and its queues from the database; close then releases the session.
    tracker.stopDrop();
    tracker.close();
  }
}

/*
 * Drives Tracker end to end as a caller would, each test on a fresh H2 in-memory database. connect
 * builds a Tracker for set TS on that database, and drop stops and drops the set and closes the
 * tracker after the test. Most tests go through begun, which sets two tracking queues, starts the
 * set, begins the session and adds the 10 by 10 square as region 1. They then send locations and
 * check the notifications, turned into "object/region STATE" strings by states, or read the set's
 * tables directly with rows. Notifications are read with a timeout in ms, or with
 * getNotifications(-1) after fetchNotifications has pulled them in.
 */
package oracle.spatial.objtrkr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.objtrkr.Tracker.NotificationType;
import oracle.spatial.objtrkr.Tracker.WorkerType;
import oracle.spatial.util.Logger;

/** Jobs 1 to 10 and 12 to 14, through Tracker as a caller uses it. */
class TrackerTest {
  /**
   * Counter that gives each test its own database name, so no test sees another's tables or
   * queues.
   */
  private static final AtomicInteger databases = new AtomicInteger();
  /**
   * Closed ring of five points: the square from (0,0) to (10,10), with the first point repeated to
   * close it.
   */
  static final JGeometry SQUARE = new JGeometry(new double[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0});
  OracleDataSource ods;
  Tracker tracker;

  @BeforeEach
  void connect() throws Exception {
    ods = new OracleDataSource();
    ods.setURL("jdbc:h2:mem:tracker" + databases.incrementAndGet());
    ods.setUser("sa");
    ods.setPassword("");
    tracker = new Tracker("SA", "TS", ods);
  }

  @AfterEach
  void drop() throws Exception {
    // This runs even after a test that already dropped the set, as stopDropRemovesTheSet does, so
    // a second stopDrop must be harmless.
    tracker.stopDrop();
    tracker.close();
  }

  /** The set made with two tracking queues and started, begun, with the square as region 1. */
  Tracker begun() throws Exception {
    // Two tracking queues, so subscriptions spread over TS_TRACKER_Q_1 and TS_TRACKER_Q_2, as
    // subscriptionGoesOnTheQueueOfItsRegion checks.
    tracker.setNumTrackingQueues(2);
    // No createTrackingSet comes before this on a fresh database, yet the set is usable
    // afterwards.
    tracker.startTrackingSet(true).begin().setTrackingRegion(1, SQUARE);
    return tracker;
  }

  List<String> states(List<NotificationMsg> notifications) throws SQLException {
    List<String> states = new ArrayList<>();
    // For example "1/1 INSIDE", the form the assertions compare.
    for (NotificationMsg n : notifications) states.add(n.getObjectId() + "/" + n.getRegionId() + " " + n.getState());
    return states;
  }

  List<String> rows(String sql) throws SQLException {
    List<String> rows = new ArrayList<>();
    // A separate connection from ods, so the query reads the same H2 database the tracker writes
    // to.
    try (Connection c = ods.getConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
      while (rs.next()) rows.add(rs.getString(1));
    }
    return rows;
  }

  @Test
  void connectReadsTheSetAndItsQueues() throws Exception {
    assertFalse(tracker.trackingsetExists());
    tracker.setNumTrackingQueues(3);
    tracker.setNumLocationQueues(2);
    tracker.createTrackingSet();
    // This second Tracker never had its setters called, so the counts it reports come from the set
    // stored in the database.
    Tracker other = new Tracker("SA", "TS", ods);
    assertTrue(other.trackingsetExists());
    assertEquals(2, other.getNumLocationQueues());
    assertEquals(3, other.getNumTrackingQueues());
    other.close();
  }

  @Test
  void createAndStartRefusesASecondCreate() throws Exception {
    Tracker before = new Tracker("SA", "TS", ods);
    tracker.createTrackingSet().startTrackingSet(true);
    // startTrackingSet kept the default of one location queue.
    assertEquals(List.of("1"), rows("select NUM_LOC_QUEUES from TS_TRACKER_QUEUES"));
    // The tracker that made the set refuses a second create with IllegalStateException, while one
    // constructed before the set existed gets a SQLException instead.
    assertThrows(IllegalStateException.class, tracker::createTrackingSet);
    assertThrows(SQLException.class, before::createTrackingSet);
    before.close();
  }

  @Test
  void locationsWaitWhileStopped() throws Exception {
    begun().setNotification(1, 1, NotificationType.INSIDE);
    tracker.stopTrackingSet();
    tracker.location(1, 5, 5);
    tracker.sendLocations();
    // A location sent while the set is stopped gives nothing within 100 ms, yet its notification
    // arrives once the set is restarted: the location waited on its queue.
    assertEquals(List.of(), tracker.getNotifications(100));
    tracker.startTrackingSet(false);
    assertEquals(List.of("1/1 INSIDE"), states(tracker.getNotifications(2000)));
  }

  @Test
  void stopDropRemovesTheSet() throws Exception {
    begun().stopDrop();
    assertFalse(new Tracker("SA", "TS", ods).trackingsetExists());
    // Dropping also removes the set's queue rows from AQ.QUEUES.
    assertEquals(List.of(), rows("select NAME from AQ.QUEUES"));
    tracker.stopDrop();
  }

  @Test
  void beginNeedsTheSetAndSessionsNeedBegin() throws Exception {
    // begin throws IllegalStateException when there is no set, and newSession throws
    // IllegalArgumentException before begin.
    assertThrows(IllegalStateException.class, tracker::begin);
    assertThrows(IllegalArgumentException.class, tracker::newSession);
    Tracker session = begun().newSession();
    session.setNotification(1, 1, NotificationType.INSIDE);
    session.location(1, 5, 5);
    session.sendLocations();
    assertEquals(1, session.fetchNotifications(2000));
    // The session fetched the notification, yet it is read through the parent tracker: both share
    // one mailbox.
    assertEquals(List.of("1/1 INSIDE"), states(tracker.getNotifications(-1)));
    session.close();
  }

  @Test
  void regionsAreReplacedAndDeleted() throws Exception {
    begun().setNotification(1, 1, NotificationType.INSIDE);
    // Region 1 becomes the square from (20,20) to (30,30), so (5,5) is now outside and only
    // (25,25) gives INSIDE.
    tracker.setTrackingRegion(1, new JGeometry(new double[] {20, 20, 30, 20, 30, 30, 20, 30, 20, 20}));
    tracker.location(1, 5, 5);
    tracker.location(1, 25, 25);
    tracker.sendLocations();
    assertEquals(List.of("1/1 INSIDE"), states(tracker.getNotifications(2000)));
    // With false the region goes but object 1's subscription row stays in TS_TRACKER; with true it
    // is removed as well.
    tracker.deleteTrackingRegion(1, false);
    tracker.location(1, 25, 25);
    tracker.sendLocations();
    assertEquals(List.of(), tracker.getNotifications(100));
    assertEquals(List.of("1"), rows("select REGION_ID from TS_TRACKER"));
    tracker.deleteTrackingRegion(1, true);
    assertEquals(List.of(), rows("select REGION_ID from TS_TRACKER"));
  }

  @Test
  void subscriptionsAreRecordedAndDeleted() throws Exception {
    begun().setNotification(1, 1, NotificationType.INSIDE);
    tracker.setNotification(new TrackerMsg(2, 1, "O"));
    tracker.setNotifications(List.of(new TrackerMsg(2, 2, "T"), new TrackerMsg(3, 2, "T")));
    String subscriptions = "select OBJECT_ID || '/' || REGION_ID || NOTIFICATION from TS_TRACKER order by 1";
    // NOTIFICATION holds one letter per type, I, O or T, which the TrackerMsg operations give
    // directly.
    assertEquals(List.of("1/1I", "2/1O", "2/2T", "3/2T"), rows(subscriptions));
    // First one subscription of object 3, to region 2; then, with null as the region, every
    // subscription of object 2.
    tracker.deleteObjectSubscription(3, 2L);
    tracker.deleteObjectSubscription(2, null);
    assertEquals(List.of("1/1I"), rows(subscriptions));
  }

  @Test
  void subscriptionGoesOnTheQueueOfItsRegion() throws Exception {
    begun().stopTrackingSet();
    tracker.setNotification(1, 3, NotificationType.INSIDE);
    tracker.setNotification(1, 4, NotificationType.INSIDE);
    // The stopped set leaves the subscription messages unread in AQ.MESSAGES, ordered by ID, which
    // shows each one's queue: region 3 on Q_2, region 4 on Q_1.
    assertEquals(List.of("TS_TRACKER_Q_2", "TS_TRACKER_Q_1"), rows("select QUEUE from AQ.MESSAGES order by ID"));
  }

  @Test
  void everyLocationOfLargeBatchesIsRead() throws Exception {
    begun().setNotification(1, 1, NotificationType.INSIDE);
    Timestamp time = Timestamp.valueOf("2026-01-02 03:04:05");
    // The first location carries its own time and point, so the checks below prove both the order
    // and the values survive.
    tracker.location(1, 1, 2, time);
    for (int i = 1; i < 2500; i++) tracker.location(1, 5, 5);
    tracker.sendLocations();
    List<NotificationMsg> notifications = tracker.getNotifications(2000);
    assertEquals(2500, notifications.size());
    assertEquals(time, notifications.get(0).getTime());
    assertEquals(1.0, notifications.get(0).getX());
    assertEquals(2.0, notifications.get(0).getY());
    // 2500 locations are expected to fill two batches.
    assertEquals(2L, tracker.getStatistics().get("numMaxBatches"));
  }

  @Test
  void notificationsFollowTheRuleOfTheirType() throws Exception {
    begun().setTrackingRegion(2, SQUARE);
    tracker.setNotification(1, 1, NotificationType.INSIDE);
    tracker.setNotification(1, 2, NotificationType.OUTSIDE);
    tracker.setNotification(2, 1, NotificationType.TRANSITION);
    double[][] path = {{20, 20}, {5, 5}, {6, 6}, {20, 20}};
    for (double[] p : path) {
      tracker.location(1, p[0], p[1]);
      tracker.location(2, p[0], p[1]);
    }
    tracker.sendLocations();
    // Trace per point: at (20,20) object 1 is outside region 2, giving 1/2 OUTSIDE; at (5,5) it is
    // inside region 1 and object 2 enters it, giving 1/1 INSIDE and 2/1 INSIDE; at (6,6) only 1/1
    // INSIDE, since TRANSITION reports changes alone; back at (20,20) come 1/2 OUTSIDE and object
    // 2's exit, 2/1 OUTSIDE.
    assertEquals(List.of("1/2 OUTSIDE", "1/1 INSIDE", "2/1 INSIDE", "1/1 INSIDE", "1/2 OUTSIDE", "2/1 OUTSIDE"),
        states(tracker.getNotifications(2000)));
    tracker.location(1, 5, 5);
    tracker.sendLocations();
    assertEquals("1/1 INSIDE", states(List.of(tracker.getNotification(2000))).get(0));
    tracker.location(1, 5, 5);
    tracker.sendLocations();
    assertEquals("1/1 INSIDE", states(List.of(tracker.getNotification())).get(0));
    // getNotification returns null when nothing arrives within the 100 ms.
    assertNull(tracker.getNotification(100));
  }

  @Test
  void notificationsGoToTheirCallbacks() throws Exception {
    List<String> object = new ArrayList<>(), region = new ArrayList<>(), general = new ArrayList<>();
    // Object callbacks are refused until allowObjectCallbacks(true) is called.
    assertThrows(IllegalArgumentException.class, () -> tracker.setObjectCallback(1, n -> {}));
    tracker.allowObjectCallbacks(true).allowRegionCallbacks(true);
    begun().setTrackingRegion(2, SQUARE);
    tracker.setObjectCallback(1, n -> object.add(n.getObjectId() + "/" + n.getRegionId()));
    tracker.setRegionCallback(2, n -> region.add(n.getObjectId() + "/" + n.getRegionId()));
    for (long[] s : new long[][] {{1, 1}, {1, 2}, {3, 2}, {3, 1}}) tracker.setNotification(s[0], s[1], NotificationType.INSIDE);
    tracker.location(1, 5, 5);
    tracker.location(3, 5, 5);
    tracker.sendLocations();
    assertEquals(4, tracker.fetchNotifications(2000));
    // Of the four notifications, 1/1 and 1/2 go to object 1's callback and 1/2 and 3/2 to region
    // 2's, so 1/2 reaches both, and 3/1, matching neither, stays in the mailbox.
    assertEquals(List.of("3/1 INSIDE"), states(tracker.getNotifications(-1)));
    tracker.setCallback(n -> general.add(n.getObjectId() + "/" + n.getRegionId()));
    tracker.location(3, 5, 5);
    tracker.sendLocations();
    assertEquals(2, tracker.fetchNotifications(2000));
    assertEquals(List.of("1/1", "1/2"), object);
    assertEquals(List.of("1/2", "3/2", "3/2"), region);
    // After setCallback, object 3's notifications go to region 2's callback (3/2) and the general
    // one (3/1); the general callback does not get the 3/2 that a region callback took.
    assertEquals(List.of("3/1"), general);
    Map<String, Long> statistics = tracker.getStatistics();
    assertEquals(2L, statistics.get("numObjectCallbacks (approx)"));
    assertEquals(1L, statistics.get("numObjectRegionCallbacks (approx)"));
  }

  @Test
  void statisticsCountLocationsAndTheMailbox() throws Exception {
    begun().setNotification(1, 1, NotificationType.INSIDE);
    tracker.location(1, 5, 5);
    tracker.location(1, 6, 6);
    Map<String, Long> statistics = tracker.getStatistics();
    assertEquals(2L, statistics.get("numLocations"));
    // Both locations count as unsent until sendLocations.
    assertEquals(2L, statistics.get("unsentLocations"));
    tracker.sendLocations();
    tracker.fetchNotifications(2000);
    statistics = tracker.getStatistics();
    assertEquals(0L, statistics.get("unsentLocations"));
    assertEquals(2L, statistics.get("notificationQueue numQueued"));
    assertEquals(2L, statistics.get("notificationQueue current size"));
  }

  @Test
  void debugLinesPrintOnlyAtADebugLevel() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Tracker.debugOutput(new PrintStream(out, true));
    begun();
    // At the default level, begun writes nothing to the debug stream.
    assertEquals("", out.toString());
    try {
      Tracker.debugLevel(Logger.FINE);
      tracker.begin();
      assertTrue(out.toString().contains("TS begin()"), out.toString());
    } finally {
      // debugLevel is static, so INFO is restored for the tests that follow.
      Tracker.debugLevel(Logger.INFO);
    }
  }

  @Test
  void closeReleasesTheSessionOnce() throws Exception {
    Tracker session = begun().newSession();
    session.fetchNotifications(-1);
    session.close();
    // A second close is accepted, but any use afterwards throws IllegalStateException.
    session.close();
    assertThrows(IllegalStateException.class, () -> session.fetchNotifications(-1));
  }

  @Test
  void workerThreadsWorkWhileTheirCheckHolds() throws Exception {
    AtomicBoolean running = new AtomicBoolean(true);
    List<NotificationMsg> called = new CopyOnWriteArrayList<>();
    begun().setNotification(1, 1, NotificationType.INSIDE);
    tracker.setCallback(called::add);
    // The workers run while the given check is true; the test clears it and interrupts them so
    // that threads waiting on a queue wake and end.
    Thread locations = tracker.createWorkerThread(WorkerType.LOCATION_WORKER, running::get);
    Thread notifications = tracker.createWorkerThread(WorkerType.NOTIFICATION_WORKER, running::get);
    locations.start();
    notifications.start();
    for (int i = 1; i <= 3; i++) {
      tracker.location(1, 5, 5);
      // No sendLocations is called: the workers alone carry each location through to the callback,
      // and the test waits up to 5 s per location, polling every 10 ms.
      for (long end = System.currentTimeMillis() + 5000; called.size() < i && System.currentTimeMillis() < end; ) Thread.sleep(10);
      assertEquals(i, called.size());
    }
    running.set(false);
    locations.interrupt();
    notifications.interrupt();
    locations.join(5000);
    notifications.join(5000);
    assertFalse(locations.isAlive());
    assertFalse(notifications.isAlive());
  }

  @Test
  void mailboxKeepsTheNewestNotifications() throws Exception {
    // Mailbox capacity 2 is set before begun(); of the notifications at x = 1, 2 and 3, the oldest
    // is dropped, leaving x = 2 and 3 and a surplus count of 1.
    tracker.setNotificationQueueSize(2);
    begun().setNotification(1, 1, NotificationType.INSIDE);
    for (int x = 1; x <= 3; x++) tracker.location(1, x, 5);
    tracker.sendLocations();
    assertEquals(3, tracker.fetchNotifications(2000));
    List<NotificationMsg> kept = tracker.getNotifications(-1);
    assertEquals(2, kept.size());
    assertEquals(2.0, kept.get(0).getX());
    assertEquals(3.0, kept.get(1).getX());
    assertEquals(1L, tracker.getStatistics().get("notificationQueue numSurplus"));
  }
}

package oracle.spatial.objtrkr;

import java.io.PrintStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.jms.JMSException;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Logger;

/**
 * Facade over one tracking set on the server. Sessions made by newSession() share one
 * TrackerSharedParameters, so all sessions share one set of mailboxes, callbacks and statistics,
 * while each session has its own TrackerDbWorker.
 */
public class Tracker {
  private static final int DEFAULT_NUM_LOCATION_QUEUES = 1;
  private static final int DEFAULT_NUM_TRACKING_QUEUES = 4;
  private static final int CHECK_RACE_CONDITION_MS = 1000;
  private static final Logger logger = Logger.getLogger("oracle.spatial.tracking.Tracker");
  /**
   * Lower levels mean more output. These cached flags are refreshed only through debugLevel().
   */
  private static boolean logFinest = (logger.getLevel() <= 0);
  private static boolean logDebug = (logger.getLevel() <= 3);

  public enum WorkerType {LOCATION_WORKER, NOTIFICATION_WORKER, NONE}

  public enum NotificationType {
    INSIDE('I', "INSIDE"), OUTSIDE('O', "OUTSIDE"), TRANSITION('T', null);

    final char letter;
    final String stateString;

    NotificationType(char n, String s) {
      letter = n;
      stateString = s;
    }

    public char getDbNotification() {
      return letter;
    }

    public String getStateString() {
      return stateString;
    }

    /**
     * Accepts only the two state strings. TRANSITION has no state string, and null throws
     * NullPointerException from the switch.
     */
    public static NotificationType get(String s) {
      switch(s) {
        case "INSIDE": return NotificationType.INSIDE;
        case "OUTSIDE": return NotificationType.OUTSIDE;
        default: throw new IllegalArgumentException("Not a state string returned from database");
      }
    }
  }

  private final TrackerSharedParameters parms;

  static class TrackerSharedParameters {
    // booleans
    private boolean beginCalled = false;
    final String owner;
    final String name;
    boolean trackerExists = false;
    // JMS and DB
    final OracleDataSource ods;
    //num queues on existing tracking set
    int numLocationQueues = -1;
    int numLocationQCreate = DEFAULT_NUM_LOCATION_QUEUES;
    int numTrackingQueues = -1;
    int numTrackingQCreate = DEFAULT_NUM_TRACKING_QUEUES;
    // callbacks
    boolean allowRegionCallbacks = false;
    boolean allowObjectCallbacks = false;
    // notifications
    private int notificationQueueSize = 50000;
    // location
    int maxLocationBatchSize = 1000;
    //separate maps so can be ConcurrentHashMaps
    ConcurrentHashMap<Long,Callback<NotificationMsg>> regionCallbacks = null;
    /**
     * These counters are volatile and are not updated atomically, which is why the statistics
     * label them approximate.
     */
    volatile long numRegionCallbacks = 0;
    ConcurrentHashMap<Long,Callback<NotificationMsg>> objectCallbacks = null;
    volatile long numObjectCallbacks = 0;
    volatile long numObjectRegionCallbacks = 0;
    volatile Callback<NotificationMsg> generalCallbacks = null;
    volatile long numGeneralCallbacks = 0;
    // mailboxes
    ArrayDeque<LocationMsg> locationMailbox = new ArrayDeque<>(maxLocationBatchSize);
    long numLocations;
    long maxQueuedLocations;
    long numMaxBatches;
    /**
     * The mailbox is sized from notificationQueueSize when parms is built, and resized by
     * setNotificationQueueSize.
     */
    RecentQueue<NotificationMsg> notificationMailbox = new RecentQueue<>(notificationQueueSize);

    /**
     * Constructor used only by Tracker constructor
     *
     * @param owner     tracking set owner
     * @param name      tracking set name
     * @param ods       datasource
     */
    private TrackerSharedParameters(String owner, String name, OracleDataSource ods) {
      this.owner = owner;
      this.name = name;
      this.ods = ods;
    }
  }

  private boolean closeCalled = false;
  private TrackerDbWorker trackerDbWorker;

  public Tracker(String owner, String name, OracleDataSource ods) throws SQLException, JMSException {
    //throws JMSException for JMSConnection initialization check
    parms = new TrackerSharedParameters(owner, name, ods);
    trackerDbWorker = new TrackerDbWorker(parms);
    trackerDbWorker.queryDBStatus(); //  set up tracker existence and queue numbers during construction
    //begin() must be called before use
  }

  /**
   * Create a new Tracker session instance
   *
   * @param t tracker to clone
   */
  private Tracker(Tracker t) throws JMSException, SQLException {
    // A session shares parms, so the original must already have passed begin(); otherwise the
    // shared maps may not exist yet.
    if (!t.parms.beginCalled) {
      throw new IllegalArgumentException("Must call begin() before duplicating");
    }
    parms = t.parms;
    trackerDbWorker = new TrackerDbWorker(parms);
  }

  /**
   * Create a new Tracker instance. The new instance will share the same
   * notification and callback mailboxes, as well as the same base jms and
   * database connections, etc.
   *
   * @return a new Tracker instance
   * @throws SQLException
   * @throws JMSException
   */
  public Tracker newSession() throws JMSException, SQLException {
    return new Tracker(this);
  }

  /**
   * Create a worker thread on the specified type of message.
   *
   * @param workerType type that the worker will process
   * @param runCheck   the worker will trySend while this is true
   * @return a thread.  User must start the thread
   */
  public Thread createWorkerThread(Tracker.WorkerType workerType, BooleanSupplier runCheck) throws JMSException, SQLException {
    if (!parms.beginCalled) {
      throw new IllegalStateException("Must call begin() before creating worker");
    }
    // The returned thread has its own TrackerDbWorker sharing parms. Nothing runs until the caller
    // starts it. The worker loops while its exit condition is false, so it gets runCheck negated.
    return new TrackerDbWorker(parms, workerType, runCheck == null ? null : () -> !runCheck.getAsBoolean());
  }

  // internal API setters

  /**
   * Set the number of location JMS queues that will be created on the service.
   * This value will not be used if the tracking set is already created.
   * Must be called before any creation methods.
   *
   * @param num the number of queues
   */
  public void setNumLocationQueues(int num) {
    parms.numLocationQCreate = num;
  }

  /**
   * Set the number of tracking region JMS queues that will be created on the service.
   * This value will not be used if the tracking set is already created.
   * Must be called before any creation methods.
   *
   * @param num the number of queues
   */
  public void setNumTrackingQueues(int num) {
    parms.numTrackingQCreate = num;
  }

  /**
   * Enable region callbacks.
   * Must be called before begin();
   *
   * @param b true to allow callbacks by region
   */
  public Tracker allowRegionCallbacks(boolean b) {
    if (parms.beginCalled) {
      throw new IllegalStateException("Callbacks must be enabled before begin()");
    }
    parms.allowRegionCallbacks = b;
    return this;
  }

  /**
   * Set the number of notifications to save in memory.
   * Less recent notifications are dropped when queue is full.
   * Must be set before begin().
   * Default is 50000.
   *
   * @param n number of messages
   */
  public void setNotificationQueueSize(int n) {
    parms.notificationQueueSize = n;
    parms.notificationMailbox.setSize(n);
  }

  /**
   * Enable object callbacks.
   * Must be called before begin();
   * Must be enabled to add object subscriptions (subscribe first, then specify the callback).
   *
   * @param b true to allow callbacks per object
   */
  public Tracker allowObjectCallbacks(boolean b) {
    if (parms.beginCalled) {
      throw new IllegalStateException("Callbacks must be enabled before begin()");
    }
    parms.allowObjectCallbacks = b;
    return this;
  }

  // Static methods

  /**
   * Set the output stream for all classes.
   *
   * @param os PrintStream
   */
  public static void debugOutput(PrintStream os) {
    Logger.addGlobalOutputStream(os, "oracle.spatial.tracking.Tracker");
    TrackerDbWorker.debugOutput(os);
  }

  /**
   * Set the debug level for all classes.
   * Levels are a subset of standard java.util.logging.Level levels, with
   * additional MSGS level added for outputting of user logging.
   * (See Logger class for categories).
   *
   * @param level Logger.FINEST, FINE, CONFIG, INFO, WARNING, OFF, or MSGS.
   */
  public static void debugLevel(int level) {
    Logger.setGlobalLevel(level, "oracle.spatial.tracking.Tracker");
    logFinest = (logger.getLevel() <= 0);
    logDebug = (logger.getLevel() <= 3);
    TrackerDbWorker.debugLevel(level);
  }

  // begin

  /**
   * Stop tracking.
   * Any region and object subscriptions will continue.
   * Incoming location messages will queue if there are subscriptions.
   *
   * @return tracker
   */
  public Tracker stopTrackingSet() throws SQLException {
    trackerDbWorker.stopTrackingSet();
    return this;
  }

  /**
   * Starts tracking.
   *
   * @param b    create tracking set if it does not exist
   * @return tracker
   */
  public Tracker startTrackingSet(boolean b) throws SQLException, JMSException {
    // Creates the set only if the flag says it is missing. createTrackingSet throws if the flag is
    // already true.
    if (b && !parms.trackerExists) {
      createTrackingSet();
    }
    trackerDbWorker.startTrackingSet();
    return this;
  }

  /**
   * Call before any methods that generate messages:
   * location, notification, or callback subscriptions.
   * <p>
   * If two sessions are to be created, call newSession()
   * after this method on the first session
   *
   * @return tracker
   */
  public Tracker begin() throws SQLException, JMSException {
    // The flag is queried again only when it is false, so a set created elsewhere since
    // construction is picked up. A true flag is trusted without asking the server.
    if (!parms.trackerExists) {
      trackerDbWorker.queryDBStatus(); //reset flag from server (in case tracking set created with management class)
    }
    if (!parms.trackerExists) {
      throw new IllegalStateException("Tracker must exist and be started on server before begin is called");
    }
    // The callback maps are created only here, from the allow flags. Calling begin() again
    // replaces the maps, so callbacks registered before that are discarded.
    parms.beginCalled = true;
    //object callbacks
    if (parms.allowObjectCallbacks) {
      parms.objectCallbacks = new ConcurrentHashMap<>();
    } else {
      parms.objectCallbacks = null;
    }
    //region callbacks
    if (parms.allowRegionCallbacks) {
      parms.regionCallbacks = new ConcurrentHashMap<>();
    } else {
      parms.regionCallbacks = null;
    }
    if (logDebug) logger.debug(parms.name + " begin()");
    return this;
  }

  /**
   * Stops and drops the tracker on the server and sets trackerExists to false.
   */
  public Tracker stopDrop() throws SQLException {
    trackerDbWorker.stopDropTrackingSet();
    // The flag is cleared only after the drop succeeds. On SQLException it keeps its old value.
    parms.trackerExists = false;
    return this;
  }

  /**
   * Creates the tracking set, but starts may be pending on a commit from caller.
   */
  public Tracker createTrackingSet() throws SQLException {
    if (parms.trackerExists) {
      throw new IllegalStateException("Tracking set already exists on server");
    }
    trackerDbWorker.createTrackingSet();
    // This is set before any commit, so it reflects the request and not a start confirmed by the
    // server.
    parms.trackerExists = true;
    return this;
  }

  // regions and alerts

  /**
   * Create, refresh, or delete a tracking region subscription.
   * Any objects locations in the region will be sent to the tracking region
   * queue.
   *
   * @param regionId region id
   * @param polygon  location-type geometry in db
   * @return tracker
   */
   public Tracker setTrackingRegion(long regionId, JGeometry polygon) throws SQLException, JMSException {
    if (!parms.beginCalled) {
      throw new IllegalStateException("Must call begin() first");
    }
    if (logDebug) logger.debug("trackingRegion(" + regionId + ") set");
    trackerDbWorker.setTrackingRegion(regionId, polygon);
    return this;
  }

  /**
   * Deletes the specified tracking region subscription.
   *
   * @param regionId region id
   */
  public Tracker deleteTrackingRegion(long regionId, boolean notify) throws SQLException, JMSException {
    if (!parms.beginCalled) {
      throw new IllegalStateException("Must call begin() first");
    }
    trackerDbWorker.deleteTrackingRegion(regionId, notify);
    return this;
  }

  /**
   * Delete a subscription for an object: object will no longer generate states or alerts.
   *
   * @param objectId object id
   * @param regionId id of tracking region subscription
   */
  public Tracker deleteObjectSubscription(long objectId, Long regionId) throws SQLException, JMSException {
    if (!parms.beginCalled) {
      throw new IllegalStateException("Must call begin() first");
    }
    trackerDbWorker.deleteObjectSubscription(objectId, regionId);
    return this;
  }

  /**
   * Add a location to the pool for objId.  If there is one or more notification,
   * the location will be queued and sent.
   * @param objId object id
   * @param ptX geodetic longitude
   * @param ptY geodetic latitude
   */
  public void location(long objId, double ptX, double ptY, Timestamp ts) throws SQLException, JMSException {
    // timestamp added to allow queueing at log time
    if (!parms.beginCalled) {
      throw new IllegalStateException("Must call begin() first");
    }
    // The mailbox object is also the monitor for the location counters. getStatistics locks it
    // too, so the counters and the queue size read as one consistent snapshot.
    synchronized(parms.locationMailbox) {
      ++parms.numLocations;
      parms.locationMailbox.addLast(new LocationMsg(objId, ts, ptX, ptY));
      // maxQueuedLocations records the high-water mark of unsent locations.
      if (parms.locationMailbox.size() > parms.maxQueuedLocations) {
        parms.maxQueuedLocations = parms.locationMailbox.size();
      }
      // Wakes one thread waiting on the mailbox monitor. The mailbox is not bounded here; it grows
      // until locations are sent.
      parms.locationMailbox.notify(); 
    }
  }

  public void location(long objId, double ptX, double ptY) throws SQLException, JMSException {
    // without timestamp for default constructor
    location(objId, ptX, ptY, new Timestamp(System.currentTimeMillis()));
  }
  
  /**
   * Worker: Generate and send batches of location messages.
   * May be separately called in the same thread if callbacks are used.
   * Batch size set upon database login.
   *
   * Leaves unsent locations queued - caller must coordinate sending them.
   */
  public void sendLocations() throws JMSException, SQLException {
    if (!parms.beginCalled) {
      throw new IllegalStateException("Must call begin() first");
    }
    int numSent;
    do {
      // Passes -1 to trySend. A positive return is read as a full batch having gone out with that
      // many locations still queued, so the loop keeps sending until nothing remains. Locations
      // left after a return of 0 stay queued.
      numSent = trackerDbWorker.trySend(-1);
      if (logFinest && (numSent > 0)) {
        logger.finest("Sent a max batch, " + numSent + " remaining for next batch");
      }
    } while (numSent > 0);
  }

  /**
   * Enable notifications of the specified type for an object - region relationship.
   *
   * If there is a transition, object is outside if no prior location message exists.
   *
   * @param objectId object to subscribe
   * @param aoi  geometry on which alerts will be generated
   * @param notificationType INSIDE, OUTSIDE
   */
  public Tracker setNotification(long objectId, long aoi, NotificationType notificationType)
          throws SQLException, JMSException {
    // The database form of a notification type is its single letter, given as a one-character
    // string.
    setNotification(new TrackerMsg(objectId, aoi, "" + notificationType.letter));
    return this;
  }

  /**
   * Enable a notification using a tracker notification object
   *
   * @param t tracker message
   * @return tracker
   */
  public Tracker setNotification(TrackerMsg t) throws SQLException, JMSException {
    setNotifications(Collections.singletonList(t));
    return this;
  }

  /**
   * Enable notifications using a list of tracker notification objects
   *
   * @param tms list of tracker messages
   * @return tracker
   */
  public Tracker setNotifications(List<TrackerMsg> tms) throws SQLException, JMSException {
    if (!parms.beginCalled) {
      throw new IllegalStateException("Must call begin() first");
    }
    trackerDbWorker.setNotifications(tms);
    return this;
  }

  // mailbox callbacks: ability to set a helper method

  /**
   * Sets callback on the specific tracking region.
   *
   * @param regionId region id
   * @param fn       function accepting a NotificationMsg
   */
  public void setRegionCallback(long regionId, Callback<NotificationMsg> fn) {
    if (!parms.allowRegionCallbacks) {
      throw new IllegalArgumentException("Must enable callbacks first");
    }
    if (fn == null) {
      // The map exists only when callbacks were allowed before begin(). Allowing callbacks then
      // calling this before begin() finds a null map.
      parms.regionCallbacks.remove(regionId);
      //removing callback from map will pick up on next notifications
    } else {
      parms.regionCallbacks.put(regionId, fn);
    }
  }

  /**
   * Set callback on an object.
   * Object may have multiple callbacks.
   *
   * @param objectId object id
   * @param fn       function accepting a NotificationMsg
   */
  public void setObjectCallback(long objectId, Callback<NotificationMsg> fn) {
    if (!parms.allowObjectCallbacks) {
      throw new IllegalArgumentException("Must enable callbacks first");
    }
    if (fn == null) {
      parms.objectCallbacks.remove(objectId);
      //removing callback from map will pick up on next notifications
    } else {
      parms.objectCallbacks.put(objectId, fn);
    }
  }

  /**
   * Set a global callback on this Tracker.
   *
   * @param fn Function accepting a NotificationMsg
   */
  public void setCallback(Callback<NotificationMsg> fn) {
    // Not tied to begin() or any allow flag. Passing null clears the general callback.
    parms.generalCallbacks = fn;
  }
  
  // fetch notification from database for primary region & object callbacks
  
  /**
   * Worker: Get notifications from the service.
   * These will be automatically executed by any callbacks set up
   * on regions or objects.
   * To separate out the executions of callbacks from the object/region worker thread,
   * consider creating worker thread(s) with respective worker types.
   *
   * Callbacks can be set individually or at the Tracker level (setCallback()).
   * Note: only callbacks are executed by this method.
   * For notifications only (no callbacks), use getNotification(s).
   * Getting notifications may slowdown callback execution if there are many notifications waiting.
   * 
   * @param timeout time in milliseconds to wait before returning with 0 notifications returned
   */
  public List<NotificationMsg> getNotifications(long timeout) throws JMSException, SQLException {
    if (!parms.beginCalled) {
      throw new IllegalStateException("Must call begin() first");
    }
    // A timeout of -1 drains whatever is queued without blocking, so already delivered
    // notifications are returned before any fetch from the server.
    List<NotificationMsg> results = parms.notificationMailbox.removeAll(-1);
    if (results.size() > 0) return results; //return if anything already queued
    // The timeout is split into slices of at most CHECK_RACE_CONDITION_MS so the mailbox is
    // checked again between fetches. For example, a timeout of 2500 gives ceil(2500/1000) = 3
    // slices, each with sleepLen 1000.
    long numSleeps = (long) Math.ceil(timeout / (double) CHECK_RACE_CONDITION_MS);
    long sleepLen = Math.min(CHECK_RACE_CONDITION_MS, timeout); //be able to return quickly if there are notifications waiting
    do {
      trackerDbWorker.getNotifications(sleepLen); 
      results = parms.notificationMailbox.removeAll(-1); //return even if zero size is returned
    } while (results.size() == 0 && (timeout == 0 || (timeout > 0 && --numSleeps > 0)));
    return results;
  }

  /**
   * Return the next message from the local Tracker notification queue, saved
   * in this Tracker object's mailbox.
   * Includes region, alerts, and geofence notifications.
   *
   * @param timeout ms, 0 forever
   * @return notification saved through this Tracker object, or null
   */
  public NotificationMsg getNotification(long timeout) throws JMSException, SQLException {
    if (!parms.beginCalled) {
      throw new IllegalStateException("Must call begin() first");
    }
    //return if anything already queued
    NotificationMsg o = parms.notificationMailbox.remove(-1);
    if (o != null) {
      return o;
    } else {
      long totalSleep = 0;
      long sleepLen;
      do {
        sleepLen = Math.min(CHECK_RACE_CONDITION_MS, timeout); //be able to return quickly if there are notifications waiting
        long startTime = System.currentTimeMillis();
        trackerDbWorker.getNotifications(sleepLen);
        // Only the measured time, capped at sleepLen, counts toward the timeout. A fetch that
        // returns early makes the loop try again instead of giving up. A clock step backwards
        // counts as zero.
        totalSleep += Math.max(0, Math.min(sleepLen, (System.currentTimeMillis() - startTime)));
        o = parms.notificationMailbox.remove(-1);
      } while (o == null && (timeout == 0 || (timeout > 0 && totalSleep < timeout)));
      return o;
    }
  }

  public NotificationMsg getNotification() throws JMSException, SQLException {
    if (!parms.beginCalled) {
      throw new IllegalStateException("Must call begin() first");
    }
    return getNotification(0);
  }

  /**
   * Fetch the next batch of notifications into the internal queue.
   * Will wait for timeout before returning.
   *
   * @param timeout time in ms or 0 to wait until message received
   * @return number of messages fetched
   */
  public int fetchNotifications(long timeout) throws JMSException, SQLException {
    if (!parms.beginCalled) {
      throw new IllegalStateException("Must call begin() first");
    }
    return trackerDbWorker.getNotifications(timeout);
  }

  /**
   * Call to end tracking.  Object can no longer be used.
   */
  public void close() throws JMSException, SQLException {
    // The flag makes close() idempotent, so the finalize() call after an explicit close() does not
    // close twice. If the worker's close throws, the flag stays false.
    if (!this.closeCalled) trackerDbWorker.close(); //close any JMS and DB connections
    this.closeCalled = true;
  }

  /**
   * Calls close() explicitly on garbage collection.
   *
   * @throws Throwable
   */
  @Override
  public void finalize() throws Throwable {
    this.close();
    super.finalize();
  }

  /* *************************
   * Utilities
   * *********************** */

  /**
   * Get statistics
   */
  public Map <String,Long> getStatistics () {
    // A TreeMap keeps the keys sorted. Queue statistics get the "notificationQueue " prefix so
    // they stay apart from the location counters.
    TreeMap<String,Long> m = new TreeMap<>();
    TreeMap<String,Long> stats = parms.notificationMailbox.getStatistics();
    for (String key : stats.keySet()){
      m.put("notificationQueue " + key, stats.get(key));
    }
    m.put("numObjectCallbacks (approx)", parms.numObjectCallbacks);
    m.put("numRegionCallbacks (approx)", parms.numRegionCallbacks);
    m.put("numGeneralCallbacks (approx)", parms.numGeneralCallbacks);
    m.put("numObjectRegionCallbacks (approx)", parms.numObjectRegionCallbacks);
    synchronized(parms.locationMailbox) {
      m.put("numLocations", parms.numLocations);
      m.put("maxQueuedLocations", parms.maxQueuedLocations);
      m.put("numMaxBatches", parms.numMaxBatches);
      m.put("unsentLocations", (long)parms.locationMailbox.size());
    }
    return m;
  }

  /**
   * Queue that saves up to 'sizeLimit' most recent elements, passes excess
   * elements back when added to remove repeat or unnecessary messages.
   * <p>
   * Note: this implementation is synchronized but does use an internal ArrayDeque,
   * so memory can grow safely if network I/O lags.
   *
   * @param <T> is a location (in which case ID can be determined immediately upon add()),
   *            or is a state message item in which an ID must be specified.
   */
  static class RecentQueue<T> {
    private int sizeLimit;
    private ArrayDeque<T> deque;
    long numQueued = 0;
    long numSurplus = 0;
    long numRemoved = 0;
    long maxQueueSizeSeen = 0;
    long numBatchLargerThanSizeLimit = 0;
    private synchronized TreeMap<String, Long> getStatistics() {
      TreeMap<String, Long> m = new TreeMap<>();
      m.put("sizeLimit", (long) sizeLimit);
      m.put("numQueued", numQueued);
      m.put("numSurplus", numSurplus);
      m.put("numBatchLargerThanSizeLimit", numBatchLargerThanSizeLimit);
      m.put("numRemoved", numRemoved);
      m.put("maxQueueSizeSeen", maxQueueSizeSeen);
      m.put("current size", (long) deque.size());
      return m;
    }

    /**
     * Create
     *
     * @param size a finite size limit.
     */
    private RecentQueue(int size) {
      // A limit below 1 is rejected because add() would then drop every element, including the one
      // just added.
      if (size < 1) {
        throw new IllegalArgumentException("size < 1");
      }
      sizeLimit = size;
      deque = new ArrayDeque<>();
    }

    /**
     * Create queue with limit (maximum integer)
     */
    private RecentQueue() {
      this(Integer.MAX_VALUE);
    }

    /**
     * Change the number of most recent messages saved in the queue
     *
     * @return number of older messages removed from queue
     */
    private synchronized int setSize(int size) {
      if (size < 1) {
        throw new IllegalArgumentException("size < 1");
      }
      sizeLimit = size;
      // Shrinking drops the oldest entries. Growing drops none.
      int oldestRemoved = Math.max(0, deque.size() - sizeLimit);
      numSurplus+=oldestRemoved;
      //remove down to limit
      for (int i = 0; i < oldestRemoved; i++) {
        deque.removeFirst();
      }
      return oldestRemoved;
    }

    /**
     * Add an element to end
     *
     * @param element
     * @return the number of older messages that were removed from the queue
     */
    synchronized int add(T element) {
      deque.addLast(element);
      ++numQueued;
      int oldestRemoved = 0;
      // Drops the oldest elements until the limit holds, so the newest element is always kept.
      while (deque.size() > sizeLimit) {
        deque.removeFirst();
        ++oldestRemoved;
      }
      if (deque.size() > maxQueueSizeSeen) {
        maxQueueSizeSeen = deque.size();
      }
      // Wakes a thread blocked in remove(). Only one waiter is woken for each add.
      notify();
      numSurplus += oldestRemoved;
      return oldestRemoved;
    }

    /**
     * Add elements, specified as a collection, to end
     * If batch size > total size, last elements added that fit will be saved
     *
     * @return number of oldest elements removed
     */
    private synchronized int add(List<T> elements) {
      int batchSize = elements.size();
      // Number of elements that must go for the queue plus the batch to fit sizeLimit. For
      // example, with a queue of 3, a batch of 5 and a limit of 4, 4 must go: all 3 queued
      // elements first, then the oldest 1 of the batch.
      int oldestRemoved = Math.max(0, deque.size() + batchSize - sizeLimit);
      int removedFromCurrentQueue = Math.min(oldestRemoved, deque.size());
      for (int i = 0; i < removedFromCurrentQueue; i++) {
        deque.removeFirst();
      }
      //number toss is remainder of elements that won't fit in deque
      int numToss = Math.max(0, oldestRemoved - removedFromCurrentQueue);
      if (numToss > 0) {
        ++numBatchLargerThanSizeLimit;
      }
      //add elements not tossed
      for (int i = numToss; i < batchSize; i++) {
        deque.addLast(elements.get(i));
        ++numQueued;
      }
      if (deque.size() > maxQueueSizeSeen) {
        maxQueueSizeSeen = deque.size();
      }
      notify();
      // The returned count includes both dropped queued elements and tossed batch elements.
      numSurplus += oldestRemoved;
      return oldestRemoved;
    }

    /**
     * Retrieve first element, blocking for timeout or until available
     *
     * @param timeout 0 means wait until available
     * @return element or null
     */
    private synchronized T remove(long timeout) {
      long startTime = System.currentTimeMillis();
      while(true) {
        if (!deque.isEmpty()) {
          ++numRemoved;
          return deque.removeFirst();
        }
        // A negative timeout makes this a non-blocking poll.
        if (timeout < 0) return null;
        // Object.wait(0) waits until notified, matching a timeout of 0 meaning "forever". An
        // interrupt or spurious wake-up just re-checks the queue and the elapsed time. A positive
        // timeout waits the full timeout again on each wake-up, while the elapsed-time check still
        // bounds how long the loop keeps waiting.
        if (timeout == 0 || System.currentTimeMillis() - startTime < timeout) {
          try {
            this.wait(timeout);
          } catch (InterruptedException e) {
            //ignore; will return null on exit condition
          }
        } else {
          return null;
        }
      }
    }

    private synchronized T remove() {
      return remove(0);
    }

    /**
     * Retrieve all elements existing in queue
     *
     * @param timeout 0 means wait on next element if available (return quickly if elements are pending)
     * @return List of objects that are waiting on the queue
     */
    private synchronized List<T> removeAll(long timeout) {
      // The copy keeps FIFO order: the oldest element is first in the list.
      List<T> elements = new ArrayList<>(deque);
      deque.clear();
      if (elements.size() > 0 || timeout < 0) {
        numRemoved += elements.size();
        return elements;
      }
      //return a single object, blocking until available
      T obj = this.remove(timeout);
      if (obj == null) return Collections.emptyList();
      ++numRemoved;
      return Collections.singletonList(obj);
    }
  }

  /*
   * Accessors
   */

  public String getOwner() {
    return this.parms.owner;
  }

  public String getName() {
    return this.parms.name;
  }

  public boolean trackingsetExists() {
    return parms.trackerExists;
  }

  public int getNotificationQueueSize() {
    return parms.notificationQueueSize;
  }

  public int getNumLocationQueues() {
    return parms.numLocationQueues;
  }

  public int getNumTrackingQueues() {
    return parms.numTrackingQueues;
  }


  @FunctionalInterface
  public interface Callback<T> {
    void accept(T t) throws SQLException, JMSException;
  }

}

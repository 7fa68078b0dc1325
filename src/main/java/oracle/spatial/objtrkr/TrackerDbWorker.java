package oracle.spatial.objtrkr;

import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;

import oracle.jms.AQjmsFactory;
import oracle.jms.AQjmsSession;
import oracle.jms.AdtMessage;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

/*
 * TrackerDbWorker managed OJMS sending and receiving of messages. One or more
 * instances of TrackerDbWorker should run in background threads:
 * <ul>
 * <li>Notification workers (one or more) to receive notifications from the 
 * TRACKER_NOTIFICATION_Q separate from publisher or subscriber APIs. 
 * <li>Location workers (one or more) to publish locations to their 
 * LOCATION_Q_n in an efficient manner, potentially taking advantage of 
 * packed array messages to send more than one location in a message. 
 * The location worker attempts to send another message IMMEDIATELY
 * after sending a message if there are more queued locations to send.
 * </ul>
 */
class TrackerDbWorker extends Thread {
	private static final Logger logger = Logger.getLogger("oracle.spatial.tracking.Tracker.TrackerDbWorker");
	// level 0 is finest, level 3 is debug
	private static boolean logFinest = logger.getLevel() <= 0, logDebug = logger.getLevel() <= 3;

	private static long INTERRUPT_CHECK_TIME = 10000L;
	
	// shared tracker parameters
	private Tracker.TrackerSharedParameters parms;

	// enumerate worker types
	private Tracker.WorkerType workerType;
	
	// run() stops when this condition becomes true.
	private BooleanSupplier workerExitCondition;
	
	// set to true when the queues have been created
	private boolean queuesCreated = false;
	
	// AQ conections/sessions
	private QueueConnectionFactory QConnFactory;
	private QueueConnection qConn;
	private Session session;
	
	// queue producers, consumers, and queues.
	private MessageConsumer queueReceiver;
	private MessageProducer msgProducer[], trkrProducer[];	// location and tracking queue producers
	private Queue trkrQueue[], locQueue[];					// queues
	
	private Connection conn = null;	// JDBC Connection

	// AQ queue names
	private String nameNotificationQ;
	
	// insert or update the geometry of a tracking region
	private String UPSERT_TRACKING_REGION_SQL;
	private PreparedStatement upsertTrackingRegion = null;

	// query for the tracking and location queue counts
	private String QUERY_TRKR_QUEUES;
	private PreparedStatement queryTrkrQueues = null;
	
	// create / start / stop / drop tracking set
	private String CREATE_TRACKING_SET;
	private PreparedStatement createTrackingSet = null;
	private String START_TRACKING_SET;
	private PreparedStatement startTrackingSet = null;
	private String STOP_TRACKING_SET;
	private PreparedStatement stopTrackingSet = null;
	private String DROP_TRACKING_SET;
	private PreparedStatement dropTrackingSet;

	// delete subscription from <trkr>_TRACKING_REGIONS
	private String DELETE_TRACKING_REGION;
	private PreparedStatement deleteTrackingRegion = null;
	
	// delete region subscriptions
	private String DELETE_REGION_SUBSCRIPTIONS;
	private PreparedStatement deleteRegionSubscriptions = null;
	
	// delete object subscriptions to region
	private String DELETE_OBJECT_SUBSCRIPTION;
	private PreparedStatement deleteObjectSubscription = null;
	
	// delete all object subscriptions
	private String DELETE_ALL_OBJECT_SUBSCRIPTIONS;
	private PreparedStatement deleteAllObjectSubscriptions = null;

	// list of prepared statements to close when calling close().
	private ArrayList<PreparedStatement> preparedStatementsToClose = new ArrayList<PreparedStatement>();
	
	// set to true when close() has been called.
	private boolean closed = false;
			
	// constructor
	TrackerDbWorker(Tracker.TrackerSharedParameters parms) throws JMSException {
		this.parms = parms;
		workerType = Tracker.WorkerType.NONE;
		workerExitCondition = null;
	}
	
	// initialize JDBC connection
	private void initializeConnection() throws SQLException {
		// Runs only once per worker. The connection and every SQL string are built together, so a
		// non-null connection means the statements' SQL is ready too.
		if (conn != null)
			return; 
		conn = parms.ods.getConnection(); 

		// add queue name suffixes to create full queue names
		nameNotificationQ = parms.name + "_NOTIFICATION_Q";
		// The table name is built from the tracker name and quoted through Util, because it is
		// concatenated into the SQL instead of being bound.
		UPSERT_TRACKING_REGION_SQL
		    = "merge into " + Util.enquoteTableName(conn, parms.name+"_TRACKING_REGIONS")
		        + " using dual on (REGION_ID = ?) when matched then"
		        + " update set GEOMETRY = ? when not matched then insert (REGION_ID, GEOMETRY) values (?, ?)";
		QUERY_TRKR_QUEUES
			= "select NUM_LOC_QUEUES, NUM_TRKR_QUEUES from "
				+ Util.enquoteTableName(conn, parms.name+"_TRACKER_QUEUES");
		CREATE_TRACKING_SET = "{call SDO_TRKR.CREATE_TRACKING_SET(?, ?, ?)}";
		START_TRACKING_SET = "{call SDO_TRKR.START_TRACKING_SET(?)}";
		STOP_TRACKING_SET = "{call SDO_TRKR.STOP_TRACKING_SET(?)}";
		DROP_TRACKING_SET = "{call SDO_TRKR.DROP_TRACKING_SET(?)}";
		DELETE_TRACKING_REGION = "delete from "+Util.enquoteTableName(conn, parms.name+"_TRACKING_REGIONS") + " where REGION_ID = ?";
		DELETE_REGION_SUBSCRIPTIONS 
			= "delete from "+Util.enquoteTableName(conn, parms.name+"_TRACKER")+" where REGION_ID = ?"; 
		DELETE_OBJECT_SUBSCRIPTION
			= "delete from "+Util.enquoteTableName(conn, parms.name+"_TRACKER")+" where OBJECT_ID = ? and REGION_ID = ?"; 
		DELETE_ALL_OBJECT_SUBSCRIPTIONS
			= "delete from "+Util.enquoteTableName(conn, parms.name+"_tracker")+" where OBJECT_ID = ?"; 
	}
	
	/**
	 * Route debug messages to this stream. This directs output about one 
	 * specific worker thread.
	 * @param stream PrintStream for debug output
	 */
	public static void debugOutput(PrintStream stream) {
		Logger.addGlobalOutputStream(stream, "oracle.spatial.tracking.Tracker.TrackerDbWorker");
	}
				
	/**
	 * Set the minimum level that will be logged. The level 
	 * is applied to this DBWorker, not to any other logging.
	 * @param level - use numeric constants defined in Logger
	 */
	public static void debugLevel(int level) {
		Logger.setGlobalLevel(level, "oracle.spatial.tracking.Tracker.TrackerDbWorker");
		logFinest = logger.getLevel() <= 0;
		logDebug = logger.getLevel() <= 3;
	}
	
	/**
	 * Open the AQ queue connection and session, and create the 
	 * notification queue receiver and the tracking and location queue
	 * senders. The JDBC connection is initialized first if needed.
	 * 
	 * This should be invoked before trying to send and receive 
	 * messages. It gets called automatically by setNotifications(),
	 * getNotifications() and trySend() when the queues have not been
	 * created yet.
	 * 
	 * @throws SQLException for JDBC errors
	 * @throws JMSException for JMS or AQ errors
	 */
	void startQueues() throws JMSException, SQLException {
		// The JDBC connection must exist first, because the notification queue name is set in
		// initializeConnection().
		initializeConnection();
		
		// initialize AQ queue connection
		QConnFactory = AQjmsFactory.getQueueConnectionFactory(parms.ods);
		qConn = QConnFactory.createQueueConnection();	
		
		// initialize AQ session but do NOT start an AQ transaction
		session = qConn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		qConn.start();
	
		// initialize AQ queue consumers
		Queue queue = ((AQjmsSession) session).getQueue(parms.owner, nameNotificationQ);
		// The receiver is given the NotificationMsg factory so that payloads come back as
		// NotificationMsg objects, as getNotifications() casts them.
		queueReceiver = ((AQjmsSession) session).createReceiver(queue, NotificationMsg.getORADataFactory());

		// initialize AQ tracking queue senders
		trkrQueue = new Queue[parms.numTrackingQueues];
		// Queue names are numbered from 1, so index i maps to queue suffix i + 1. This relies on
		// numTrackingQueues already being set by queryDBStatus() or createTrackingSet().
		for (int i = 0; i < parms.numTrackingQueues; i++) {
			trkrQueue[i] = ((AQjmsSession) session)
			.getQueue(parms.owner, parms.name + "_TRACKER_Q_" + (i + 1)); 
		}
		trkrProducer = new MessageProducer[parms.numTrackingQueues];
		for (int i = 0; i < parms.numTrackingQueues; i++) {
			trkrProducer[i] = ((AQjmsSession) session).createSender(trkrQueue[i]);
		}

		// initialize AQ location queue senders
		locQueue = new Queue[parms.numLocationQueues];
		for (int i = 0; i < parms.numLocationQueues; i++) {
			locQueue[i] = ((AQjmsSession) session)
			.getQueue(parms.owner, parms.name + "_LOCATION_Q_" + (i + 1));
		}
		
		msgProducer = new MessageProducer[parms.numLocationQueues];
		for (int i = 0; i < parms.numLocationQueues; i++) {
			msgProducer[i] = ((AQjmsSession) session).createSender(locQueue[i]);
		}

		// This flag is set only after every producer has been created. close() uses it to decide
		// whether to release the AQ objects.
		queuesCreated = true;
		if (logDebug)
			logger.debug(parms.name + ": TrackerDbWorker.startQueues ("+workerType+")");
		
	}	// startQueues

	/**
	 * A TrackerDbWorker that runs in the background, either as a
	 * NOTIFICATION_WORKER or as a LOCATION_WORKER.
	 * @param parameters - shared by subscriber and workers
	 * @param workerType - the kind of work done in run()
	 * @param workerExitCondition - loop while this is false
	 * @throws SQLException for JDBC errors
	 */
	TrackerDbWorker(Tracker.TrackerSharedParameters parameters, Tracker.WorkerType workerType, BooleanSupplier workerExitCondition) 
			throws JMSException, SQLException {
		this(parameters);
		
		this.workerType = workerType;
		// A null exit condition becomes always true, so run() makes exactly one pass.
		if (workerExitCondition == null) {
			this.workerExitCondition = () -> true;
		} else {
			this.workerExitCondition = workerExitCondition;
		}
		
	}	// WorkerThread constructor
	
	/**
	 * Receive notifications or send locations, depending on the worker
	 * type, until the exit condition becomes true. An exception raised
	 * while the exit condition is true ends the worker quietly if it was
	 * caused by an interruption. The worker is closed on exit.
	 */
	@Override
	public void run() {
		try {
		    // run receive/send loop until exitCondition==true...
		    workLoop:
		    do {	// always at least spin the loop once, even if exitCondition=true.
		        try {
		                					
					if (workerType == Tracker.WorkerType.NOTIFICATION_WORKER)
						getNotifications(INTERRUPT_CHECK_TIME);
					else if (workerType == Tracker.WorkerType.LOCATION_WORKER)
						trySend(INTERRUPT_CHECK_TIME);
					else
						throw new IllegalArgumentException(
								"Worker thread must be either notification or location worker");
					
		        } catch (JMSException|SQLException e) {
		        	
		        	// An exception is swallowed only when the exit condition is already true and
		        	// some exception in its cause chain is an interruption. Every other case is
		        	// rethrown unchecked, which ends the thread.
		        	if (workerExitCondition.getAsBoolean()) {
		        		if (logFinest)
		        			logger.debug(workerType.toString()+" received exception along with exitCondition = true...");
				        Throwable x = e;
				        while(x != null) {
				            if (logFinest)
				            	logger.finest(workerType.toString()+" got "+x+(x.getCause() == null ? "" : " caused by ..."));
				            if (x instanceof InterruptedIOException
				                || x instanceof java.lang.InterruptedException) {
				                if (logFinest)
				                	logger.finest(workerType.toString()+" eating Interrupted exception");
				                // Breaks out of the labeled do-while, not just the cause-chain
				                // walk, so the loop condition is not tested again.
				                break workLoop;	// exit quietly; finally clause will close worker
				            }
				            x = x.getCause();
				        }
		        	}
	                // Also reached when the exit condition is true but no interruption was found
	                // in the cause chain.
	                throw new RuntimeException(e);
		        	
		        }
		    } while (!workerExitCondition.getAsBoolean());
			
		} finally {
			try {
				// close() may have run already through another path; its closed flag makes this
				// second call do nothing.
				close();
				if (logDebug)
					logger.debug(parms.name+" "+workerType+" ending with exitCondition="+workerExitCondition.getAsBoolean());
			} catch (JMSException | SQLException e) {
				throw new RuntimeException(e);
			}
		}

	}	// run()

	/**
	 * Insert or update the geometry of a tracking region.
	 * 
	 * @param regionId - the ID number to add to this tracker
	 * @param geometry - a JGeometry polygon or "other" to be loaded with the regionId.
	 * @throws SQLException - for any JDBC related issues.
	 * @throws JMSException - for any JMS related issues.
	 */
	void setTrackingRegion(long regionId, JGeometry geometry) throws SQLException, JMSException {
			
		initializeConnection();
		
		if (upsertTrackingRegion == null) {
			upsertTrackingRegion = conn.prepareStatement(UPSERT_TRACKING_REGION_SQL);
			preparedStatementsToClose.add(upsertTrackingRegion);
		}
			
		upsertTrackingRegion.setLong(1, regionId);
		// The geometry is converted twice because the MERGE needs it in both the UPDATE branch and
		// the INSERT branch. Parameters 1 and 3 are both the region id for the same reason.
		upsertTrackingRegion.setObject(2, JGeometry.storeJS(geometry, conn));
		upsertTrackingRegion.setLong(3, regionId);
		upsertTrackingRegion.setObject(4, JGeometry.storeJS(geometry, conn));

		upsertTrackingRegion.executeUpdate();
		if (logDebug)
			logger.debug(parms.name+" trackingRegion("+regionId+") set");
		
	}	// setTrackingRegion

	/**
	 * Has the Tracker been created in the database? How many queues does it have?
	 * @return returns true if the Tracker exists, or false to create it.
	 * @throws SQLException
	 */
	boolean queryDBStatus() throws SQLException {
		
		initializeConnection();
		
		ResultSet rs;
		try {
			// Prepared inside the try: a database that parses on prepare reports the missing table here.
			if (queryTrkrQueues == null) { 
				queryTrkrQueues = conn.prepareStatement(QUERY_TRKR_QUEUES);
				preparedStatementsToClose.add(queryTrkrQueues);
			}	
			rs = queryTrkrQueues.executeQuery();
		} catch (SQLSyntaxErrorException e1) {
			// A SQL syntax error is read as the tracker's metadata table not existing, meaning the
			// tracker has not been created. Other SQL errors propagate.
			parms.trackerExists = false;
			return false;
		}
		parms.trackerExists = rs.next();
			
		if (parms.trackerExists) {
			parms.numLocationQueues = rs.getInt(1);
			parms.numTrackingQueues = rs.getInt(2);
			if (logDebug)
				logger.debug("Server: "+parms.numTrackingQueues+" tracking queues and "+parms.numLocationQueues+" location queues");
			// Both queue counts must be at least 1. They are used as array sizes and as the
			// divisor in the tracking-queue modulo.
			if (Math.min(parms.numLocationQueues, parms.numTrackingQueues) < 1)
				throw new IllegalStateException("Server reports "+parms.numTrackingQueues+" tracking and "+parms.numLocationQueues+" location which is invalid");
		} else {
			// An empty metadata table is reported as a missing tracker, with the queue counts left
			// unchanged.
			return false;
		}
		// The metadata table must hold exactly one row.
		if (rs.next()) {
			throw new IllegalStateException(parms.name + "_TRKR_QUEUES metadata has multiple rows");
		}
		return true;
			
	}	// queryDBStatus
	
	/**
	 * Delete a tracking region, and optionally its subscriptions.
	 * @param regionId - the ID for this fence
	 * @param deleteSubscriptions - if true, all subscriptions for this 
	 *        regionId get deleted also
	 * @throws SQLException
	 * @throws JMSException
	 */
	void deleteTrackingRegion(long regionId, boolean deleteSubscriptions) throws SQLException, JMSException {
		if (logDebug)
			logger.debug("deleteTrackingRegion("+regionId+","+deleteSubscriptions+")");

		initializeConnection();
		
		if (deleteTrackingRegion == null) {
			deleteTrackingRegion = conn.prepareStatement(DELETE_TRACKING_REGION);
			preparedStatementsToClose.add(deleteTrackingRegion);
		}
		deleteTrackingRegion.setLong(1, regionId);
		deleteTrackingRegion.executeUpdate();

		if (deleteSubscriptions) {
			if (deleteRegionSubscriptions == null) {
				deleteRegionSubscriptions = conn.prepareStatement(DELETE_REGION_SUBSCRIPTIONS);  
				preparedStatementsToClose.add(deleteRegionSubscriptions);
			}
			deleteRegionSubscriptions.setLong(1, regionId);
			deleteRegionSubscriptions.executeUpdate();
		}
	}	// deleteTrackingRegion

	/**
	 * Delete one (object,region) subscription, or all subscriptions for an 
	 * object.
	 * @param objectId id of this object
	 * @param regionId id of this region (or null to delete all regions for an object)
	 * @throws SQLException
	 * @throws JMSException
	 */
	void deleteObjectSubscription(long objectId, Long regionId) throws SQLException, JMSException {
		if (logDebug)
			logger.debug("deleteObjectSubscription("+objectId+", "+(regionId == null ? "null" : regionId) + ")");
		
		initializeConnection();
		
		if (regionId == null) {
			if (deleteAllObjectSubscriptions == null) {
				deleteAllObjectSubscriptions = conn.prepareStatement(DELETE_ALL_OBJECT_SUBSCRIPTIONS);
				preparedStatementsToClose.add(deleteAllObjectSubscriptions);
			}
			deleteAllObjectSubscriptions.setLong(1, objectId);
			deleteAllObjectSubscriptions.executeUpdate();
		} else {
			if (deleteObjectSubscription == null) {
				deleteObjectSubscription = conn.prepareStatement(DELETE_OBJECT_SUBSCRIPTION);
				preparedStatementsToClose.add(deleteObjectSubscription);
			}
			deleteObjectSubscription.setLong(1, objectId);
			deleteObjectSubscription.setLong(2, regionId);
			deleteObjectSubscription.executeUpdate();
		}
	}	// deleteObjectSubscription
	
	/**
	 * send new trkr job requests to the appropriate TRKR_Q. This is 
	 * not exposed as part of the public API.
	 * @param jobReqs - the requests to send
	 * @throws SQLException for JDBC errors
	 * @throws JMSException for JMS errors
	 */
	void setNotifications(List<TrackerMsg> jobReqs) throws SQLException, JMSException {
		if (!queuesCreated)
			startQueues();
		
		Iterator<TrackerMsg> iter = jobReqs.listIterator();
		// send each job request to the appropriate queue...
		while (iter.hasNext() ) {
			AdtMessage aMesg = ((AQjmsSession) session).createAdtMessage();
			TrackerMsg jobReq = iter.next();
			aMesg.setAdtPayload(jobReq);
			if (logFinest)
				logger.finest(parms.name+" Subscribing  " + jobReq.getObjectId() + " : " + jobReq.getRegionId()
					+ " " + jobReq.getOperation());
			// Sends every request for a region to the same tracking queue, so requests for one
			// region are handled in the order they were sent. A negative region id gives a
			// negative remainder and so a negative array index.
			int trkQnum = (int)(jobReq.getRegionId() % parms.numTrackingQueues);
			trkrProducer[trkQnum].send(aMesg);
		}
		
	}	// setNotifications
	
	/**
	 * Start an existing tracker 
	 * @throws SQLException for JDBC errors
	 */
	void startTrackingSet() throws SQLException, JMSException { 
		initializeConnection();

		if (startTrackingSet == null) {
			startTrackingSet = conn.prepareStatement(START_TRACKING_SET);
			preparedStatementsToClose.add(startTrackingSet);
		}
		startTrackingSet.setString(1, parms.name);
		startTrackingSet.executeUpdate();
		
		if (logDebug)
			logger.debug(parms.name+" started");
		
	}	// startTrackingSet
	
	/**
	 * Stop an existing tracker, but do not drop it
	 * @throws SQLException for JDBC errors
	 */
	void stopTrackingSet() throws SQLException {
		initializeConnection();

		if (stopTrackingSet == null) {
			stopTrackingSet = conn.prepareStatement(STOP_TRACKING_SET);
			preparedStatementsToClose.add(stopTrackingSet);
		}
		stopTrackingSet.setString(1, parms.name);
		stopTrackingSet.executeUpdate();
		if (logDebug)
			logger.debug(parms.name+" stopped, ...");
		
	}	// stopTrackingSet
	
	/**
	 * This method tries to stop and drop the trackerSet, but will ignore
	 * SQLExceptions for non-existent tracker sets...
	 * @throws SQLException for JDBC errors (other than non-existent tracker)
	 */
	void stopDropTrackingSet() throws SQLException {
		initializeConnection();
		SQLException firstException = null;
		
		if (stopTrackingSet == null) {
			stopTrackingSet = conn.prepareStatement(STOP_TRACKING_SET);
			preparedStatementsToClose.add(stopTrackingSet);
		}
		if (dropTrackingSet == null) {
			dropTrackingSet = conn.prepareStatement(DROP_TRACKING_SET);
			preparedStatementsToClose.add(dropTrackingSet);
		}
		
		try {
			stopTrackingSet.setString(1, parms.name);
			stopTrackingSet.executeUpdate();
			if (logDebug)
				logger.debug(parms.name+" stopped, ...");
		} catch (SQLException e) {
			// Errors whose message mentions the tracking set name are ignored, so stopping and
			// dropping a tracker that does not exist is not an error. The drop is still attempted
			// after a stop failure.
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("tracking set name"))
				;	// ignore failure
			else
				firstException = e;
		}
		
		try {
			dropTrackingSet.setString(1, parms.name);
			dropTrackingSet.executeUpdate();
			if (logDebug)
				logger.debug(parms.name+" dropped ");
		} catch (SQLException e) {
			// Only the first non-ignored error is kept and thrown once both calls have been tried.
			if (firstException == null
				&& !(e.getMessage() != null && e.getMessage().toLowerCase().contains("tracking set name")))
				firstException = e;
		}

		if (firstException != null)
			throw firstException;
		
	}	// stopDropTrackingSet
	
	/**
	 * Create a tracker if it does not exist already.
	 * @throws SQLException For JDBC errors
	 */
	void createTrackingSet() throws SQLException {
		initializeConnection();
		
		// Does nothing when queryDBStatus() or an earlier create has set trackerExists. The queue
		// counts to use afterwards are copied from the requested create values.
		if (!parms.trackerExists) {
			if (createTrackingSet == null) {
				createTrackingSet = conn.prepareStatement(CREATE_TRACKING_SET);
				preparedStatementsToClose.add(createTrackingSet);
			}
			createTrackingSet.setString(1, parms.name);
			createTrackingSet.setInt(2, parms.numTrackingQCreate);
			createTrackingSet.setInt(3, parms.numLocationQCreate);
			createTrackingSet.executeUpdate();
			if (logDebug)
				logger.debug(parms.name+" created ("+parms.numTrackingQCreate+", "+parms.numLocationQCreate+")");
			parms.trackerExists = true;
			parms.numLocationQueues = parms.numLocationQCreate;
			parms.numTrackingQueues = parms.numTrackingQCreate;
		}
		return;
		
	}	// createTrackingSet
		
	/**
	 * Send to a location queue.
	 * @param waitMillis how long to wait for a new location to arrive in 
	 * mailbox, in milliseconds. A negative value returns immediately without
	 * waiting; 0 waits until the mailbox is notified.
	 * @return number of items still left in mailbox
	 * @throws JMSException if anything breaks
	 * @throws SQLException for JDBC issues.
	 */
	int trySend(long waitMillis) throws JMSException, SQLException {
		if (!queuesCreated)
			startQueues();
		
		int numLeft = 0;
		LocationMsg[] locSendArr;
		
		// pull out the locations to send while holding the mailbox lock.
		synchronized (parms.locationMailbox) {
			int qSize = parms.locationMailbox.size();
			
			if (qSize == 0) {
				// Any value of 0 or more waits, and 0 waits until notified. The wait also returns
				// early on notify or a spurious wakeup, so the size is checked again below instead
				// of being assumed non-zero.
				if (waitMillis >= 0L) {
					try {
						parms.locationMailbox.wait(waitMillis);
					} catch (InterruptedException e) {}
				}
				qSize = parms.locationMailbox.size();
				if (qSize == 0)
					return 0;
			}
			
			// A batch is capped at maxLocationBatchSize. For example, with 250 queued and a
			// maximum of 100, this sends 100, leaves 150 and returns 150, so the caller can send
			// again right away.
			if (qSize <= parms.maxLocationBatchSize) {
				// qSize is OK, send immediately
				locSendArr = parms.locationMailbox.toArray(new LocationMsg[qSize]);
				parms.locationMailbox.clear();
			} else {
				// limit the batch size
				++parms.numMaxBatches;
				locSendArr = new LocationMsg[parms.maxLocationBatchSize];
				for (int i = 0; i < parms.maxLocationBatchSize; i++) {
					locSendArr[i] = parms.locationMailbox.removeFirst();
				}
				numLeft = parms.locationMailbox.size();
				assert(numLeft > 0);
			}
			
		}
		
		// send the LOCATION message on to the server....
		LocationMsgArr payload = new LocationMsgArr(locSendArr);
		LocationMsgPkd packedLocArr = new LocationMsgPkd(payload);
		AdtMessage aMesg = ((AQjmsSession)session).createAdtMessage();
		// All the batched locations travel as one packed ADT message, so one send carries the
		// whole batch.
		aMesg.setAdtPayload(packedLocArr);
		if (logFinest)
			for (int i = 0; i < locSendArr.length; i++) {
				LocationMsg locMsg = locSendArr[i];
				logger.finest(parms.name+" Sending "+(i+1)+"/"+locSendArr.length+" "+locMsg.getObjectId() + " (" 
						+ locMsg.getX() + ", " + locMsg.getY() + ") " + locMsg.getTime());
			}
		msgProducer[locationQueueRoundRobin()].send(aMesg);
	
		return numLeft;
	}	// trySend

	// find next round-robin location queue
	private int locationQueueRoundRobin() {
		// Pre-increments and then wraps, so the first call returns 1, not 0. With 3 location
		// queues the calls return 1, 2, 0, 1, 2, 0. With a single queue it always returns 0.
		if (++locationQueueRR + 1 > parms.numLocationQueues) {
				locationQueueRR = 0;
		}
		return locationQueueRR; 
	}
	private int locationQueueRR = 0; 

	/**
	 * find next round-robin tracking queue
	 */
	private int trackingQueueRoundRobin() {
		// Uses the same pre-increment-then-wrap rule as locationQueueRoundRobin(), so the first
		// call returns 1 when there are two or more tracking queues.
		if (++trackingQueueRR + 1 > parms.numTrackingQueues) {
				trackingQueueRR = 0;		// round robin
		}
		return trackingQueueRR; 
	}
	private int trackingQueueRR = 0; 

	/**
	 * At end of worker, close JDBC statements and connection, as well as 
	 * all AQ objects.
	 * @throws SQLException for JDBC errors
	 */
	void close() throws JMSException, SQLException {
		if (logFinest)
			logger.finest("TrackerDbWorker.close ("+workerType+") called (previously closed = "+closed+")");
		
		// Makes repeated calls harmless, whether they come from run(), an explicit caller or
		// finalize().
		if (closed)
			return;
		closed = true;
		
		for (final PreparedStatement ps : preparedStatementsToClose) {
			// Each close gets up to 5 attempts, and a failure on one resource does not stop the
			// others from being closed.
			retryIfInterrupted(()->ps.close(), 5, true);
		}
		if (conn != null)
			retryIfInterrupted(()->conn.close(), 5, true);
		// Producers and the receiver are closed before their session, and the session before its
		// connection.
		if (queuesCreated) {		// queues were opened by startQueues()
			for (int i = 0; i < trkrProducer.length; i++) {
				final int ifin = i;
				retryIfInterrupted(()->trkrProducer[ifin].close(), 5, true);
			}
			for (int i = 0; i < msgProducer.length; i++) {
				final int ifin = i;
				retryIfInterrupted(()->msgProducer[ifin].close(), 5, true);
			}
			retryIfInterrupted(()->queueReceiver.close(), 5, true);
			retryIfInterrupted(()->session.close(), 5, true);
			retryIfInterrupted(()->qConn.close(), 5, true);
		}
		if (logDebug)
			logger.debug("TrackerDbWorker("+workerType+") closed all resources");
	}	// close
	
	@Override
	protected void finalize() throws Throwable {
		try {
            close();  
        } finally {
            super.finalize();
        }
	}
	
	@FunctionalInterface
	private interface Command {
		public abstract void execute() throws Exception;
	}
	
	/** Attempt to run a segment of code repeatedly, retrying 
	 * up to the given number of attempts when it throws. Every exception
	 * is treated as interrupted, so the rethrow path is not taken.
	 * @param action The code to run
	 * @param countIn number of attempts
	 * @param rethrow rethrow non-interrupted exceptions
	 */
	private void retryIfInterrupted(Command action, final int countIn, final boolean rethrow) {
		int attempts = countIn;
		while (true) {
			boolean interrupted = false;
			try {
				action.execute();
				break;	// no errors, we're done. 
			} catch (Exception e) {
				Throwable last = e;
				// Every exception counts as interrupted, so the rethrow branch is never taken. Any
				// failure is retried until the attempts run out, and the last failure is then
				// silently dropped.
				interrupted = true;
				while (last != null) {
					if (logDebug)
						logger.debug("Command "+action.toString()+" got "+last+(last.getCause() == null ? "" : " caused by ..."));
					if (last instanceof InterruptedIOException || last instanceof InterruptedException) {
		                interrupted = true;
		            }
					last = last.getCause();
				}
				if (!interrupted) {
					if (rethrow)
						throw new RuntimeException(e);
					else
						break;	// exit, and swallow error
				}
			}
			// When countIn is 1 or less, the action runs only once.
			--attempts;
			if (attempts <= 0)
				break;	// exit even if interrupted.
		}	// while (true)
	}	// retryIfInterrupted
	
	/**
	 * Read notifications from the NOTIFICATION_Q, and call callbacks as appropriate.
	 * - check first for an object-specific event handler
	 * - check next for a region-specific event handler
	 * - check finally for a general event handler if neither was called
	 * If no event handler is found, notifications are added 
	 * to the parms.notificationMailbox. 
	 * @param timeoutMillis how long to wait for the first notification; a
	 * negative value does not wait
	 * @return number of notifications received
	 * @throws SQLException for JDBC errors
	 * @throws JMSException for JMS or AQ errors
	 */
	synchronized int getNotifications(final long timeoutMillis) throws JMSException, SQLException {
		if (closed)
			throw new IllegalStateException("TrackerDbWorker already closed");
		if (!queuesCreated)
			startQueues();
		
		int count = 0;		// number of notifications received
		
		Message message;
		// Only the first receive waits. Later receives never wait, so the method drains whatever
		// is already queued and returns.
		if (timeoutMillis < 0L) {
			message = queueReceiver.receiveNoWait();
		} else {
			message = queueReceiver.receive(timeoutMillis);
		}
		while (message != null) {
			
			++count;
			AdtMessage adtMesg = (AdtMessage) message;
			NotificationMsg info = (NotificationMsg) adtMesg.getAdtPayload();
			
			if (logFinest)
				logger.finest(parms.name + " recvd " + info.getObjectId() + " vs " + info.getRegionId()
					+ " (" + info.getX() + ", " + info.getY() + ") " + info.getState() + " " + info.getTime());
			
			// callback and/or notificationMailbox
			boolean processed = processCallbacks(info);
			// A notification that no callback handled is kept in the mailbox for polling.
			if (!processed)
				parms.notificationMailbox.add(info);
			
			message = queueReceiver.receiveNoWait();
		}	// while (message != null)
		
		return count;
		
	}	// getNotifications
	
	/**
	 * Check parms for all callbacks, and dispatch to anything for this entity.
	 * Calls the object-specific callback and the region-specific callback
	 * when allowed and present; the general callback is called only if
	 * neither of them was.
	 * @param info - event that just occurred
	 * @return true if any handler was called.
	 * @throws SQLException
	 * @throws JMSException
	 */
	private boolean processCallbacks(NotificationMsg info) throws SQLException, JMSException {
		boolean notified = false;

		if (parms.allowObjectCallbacks) {
			Long objectId = info.getObjectId();
			Tracker.Callback objCB = parms.objectCallbacks.get(objectId);
			if (objCB != null) {
				parms.numObjectCallbacks++;
				objCB.accept(info);
				notified = true;
			}
		}
		
		if (parms.allowRegionCallbacks) {
			Long regionId = info.getRegionId();
			Tracker.Callback regCB = parms.regionCallbacks.get(regionId);
			if (regCB != null) {
				parms.numRegionCallbacks++;
				regCB.accept(info);
				// Counts notifications that reached both an object callback and a region callback.
				if (notified)
					parms.numObjectRegionCallbacks++;
				notified = true;
			}
		}
		
		// The general callback runs only when neither the object callback nor the region callback
		// did, including when both kinds are turned off.
		if (!notified && parms.generalCallbacks != null) {
			// only if no object or region callback was called
			parms.numGeneralCallbacks++;
			parms.generalCallbacks.accept(info);
			notified = true;
		}
		return notified;
	}	// processCallbacks


}	// TrackerDbWorker class

/*
 * Checks that the message types survive a round trip: a value is turned into its SQL datum with
 * toDatum(null), handed to that type's ORAData factory with the type's _SQL_TYPECODE, and the
 * rebuilt object is compared with what went in. The packed location batch nests an array of
 * location messages, so its check reaches down through getArr().getArray() to the single fields. A
 * last case pins which strings NotificationType.get accepts.
 */
package oracle.spatial.objtrkr;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import oracle.sql.Datum;
import oracle.sql.STRUCT;

import oracle.spatial.objtrkr.Tracker.NotificationType;

/** Job 15: the message types turn into their datum and back with the same values. */
class MessageTypesTest {
  private final Timestamp time = Timestamp.valueOf("2026-01-02 03:04:05");

  @Test
  void packedLocationsComeBackWithTheirValues() throws Exception {
    LocationMsg[] locations = {new LocationMsg(1, time, 2.5, 3.5), new LocationMsg(2, time, -1, 0)};
    // No connection is opened in these tests: toDatum gets null, and the factory rebuilds the
    // value from the datum alone.
    LocationMsgPkd packed = (LocationMsgPkd) LocationMsgPkd.getORADataFactory()
        .create(new LocationMsgPkd(new LocationMsgArr(locations)).toDatum(null), LocationMsgPkd._SQL_TYPECODE);
    LocationMsg[] back = packed.getArr().getArray();
    assertEquals(2, back.length);
    assertEquals(1, back[0].getObjectId());
    assertEquals(time, back[0].getTime());
    assertEquals(2.5, back[0].getX());
    assertEquals(3.5, back[0].getY());
    assertEquals(2, back[1].getObjectId());
    assertEquals(-1, back[1].getX());
  }

  @Test
  void trackerMessageComesBackWithItsValues() throws Exception {
    Datum datum = new TrackerMsg(5, 7, "T").toDatum(null);
    assertEquals(3, ((STRUCT) datum).getAttributes().length, "MDSYS.TRACKER_MSG has three attributes");
    TrackerMsg back = (TrackerMsg) TrackerMsg.getORADataFactory().create(datum, TrackerMsg._SQL_TYPECODE);
    assertEquals(5, back.getObjectId());
    assertEquals(7, back.getRegionId());
    assertEquals("T", back.getOperation());
  }

  @Test
  void notificationComesBackEqual() throws Exception {
    NotificationMsg msg = new NotificationMsg(1, 2, time, 3.0, 4.0, "INSIDE");
    NotificationMsg back = (NotificationMsg) NotificationMsg.getORADataFactory()
        .create(msg.toDatum(null), NotificationMsg._SQL_TYPECODE);
    assertEquals(msg, back);
    assertEquals(msg.hashCode(), back.hashCode());
    // The expected text is object id, region id, state, the point as (x, y), then the time,
    // separated by spaces.
    assertEquals("1 2 INSIDE (3.0, 4.0) " + time, back.toString());
    // Two messages that differ only in their state must not be equal.
    assertNotEquals(msg, new NotificationMsg(1, 2, time, 3.0, 4.0, "OUTSIDE"));
  }

  @Test
  void notificationTypeReadsOnlyStateStrings() {
    assertEquals(NotificationType.INSIDE, NotificationType.get("INSIDE"));
    assertEquals(NotificationType.OUTSIDE, NotificationType.get("OUTSIDE"));
    // get accepts only the state strings INSIDE and OUTSIDE, so the constant name TRANSITION makes
    // it throw IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> NotificationType.get("TRANSITION"));
  }
}

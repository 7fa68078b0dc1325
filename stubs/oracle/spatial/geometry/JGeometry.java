// Stand-in for the maker's oracle.spatial.geometry.JGeometry: a polygon from its x,y ordinates, held
// as a JTS polygon, which H2 stores in a GEOMETRY column.
package oracle.spatial.geometry;

import java.sql.Connection;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

public class JGeometry {
  private final Polygon polygon;

  /** @param ordinates x1, y1, x2, y2, ... of a closed ring, the last point the first one again */
  public JGeometry(double[] ordinates) {
    Coordinate[] ring = new Coordinate[ordinates.length / 2];
    for (int i = 0; i < ring.length; i++) ring[i] = new Coordinate(ordinates[2 * i], ordinates[2 * i + 1]);
    polygon = new GeometryFactory().createPolygon(ring);
  }

  public static Object storeJS(JGeometry geometry, Connection c) {
    // Gives the JTS polygon, where the library gives a STRUCT.
    return geometry.polygon;
  }
}

// Stands in for osmbonuspack's KmlDocument: parses GeoJSON, KML and KMZ into a tree of KmlFolder and KmlPlacemark.
package org.osmdroid.bonuspack.kml;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Features are added to mKmlRoot. Only names, descriptions and the geometries Point, LineString
 * and Polygon (also inside MultiGeometry / Multi* / GeometryCollection) are read; KML styles are
 * not. A placemark with several geometries becomes a folder with one placemark per geometry.
 */
public class KmlDocument {
    public KmlFolder mKmlRoot = new KmlFolder();

    // ===== GeoJSON =====

    public boolean parseGeoJSON(String json) {
        try {
            addGeoJSON(mKmlRoot, new JSONObject(json));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean parseGeoJSON(File file) {
        try {
            return parseGeoJSON(FileUtils.readFileToString(file, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void addGeoJSON(KmlFolder folder, JSONObject json) throws JSONException {
        String type = json.getString("type");
        if ("FeatureCollection".equals(type)) {
            JSONArray features = json.getJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                addGeoJSON(folder, features.getJSONObject(i));
            }
        } else if ("Feature".equals(type)) {
            JSONObject properties = json.optJSONObject("properties");
            addPlacemark(folder, stringProperty(properties, "name"), stringProperty(properties, "description"),
                    geoJSONGeometries(json.optJSONObject("geometry")));
        } else {
            addPlacemark(folder, null, null, geoJSONGeometries(json));
        }
    }

    private static String stringProperty(JSONObject properties, String key) {
        return properties == null || properties.isNull(key) ? null : properties.optString(key);
    }

    private List<KmlGeometry> geoJSONGeometries(JSONObject geometry) throws JSONException {
        List<KmlGeometry> result = new ArrayList<>();
        if (geometry == null) {
            return result;
        }
        String type = geometry.getString("type");
        if ("GeometryCollection".equals(type)) {
            JSONArray geometries = geometry.getJSONArray("geometries");
            for (int i = 0; i < geometries.length(); i++) {
                result.addAll(geoJSONGeometries(geometries.getJSONObject(i)));
            }
            return result;
        }
        JSONArray coordinates = geometry.getJSONArray("coordinates");
        if ("Point".equals(type)) {
            result.add(geoJSONPoint(coordinates));
        } else if ("LineString".equals(type)) {
            result.add(geoJSONLineString(coordinates));
        } else if ("Polygon".equals(type)) {
            result.add(geoJSONPolygon(coordinates));
        } else {
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray part = coordinates.getJSONArray(i);
                if ("MultiPoint".equals(type)) {
                    result.add(geoJSONPoint(part));
                } else if ("MultiLineString".equals(type)) {
                    result.add(geoJSONLineString(part));
                } else if ("MultiPolygon".equals(type)) {
                    result.add(geoJSONPolygon(part));
                }
            }
        }
        return result;
    }

    private static KmlPoint geoJSONPoint(JSONArray position) throws JSONException {
        KmlPoint point = new KmlPoint();
        point.mCoordinates.add(geoJSONPosition(position));
        return point;
    }

    private static KmlLineString geoJSONLineString(JSONArray positions) throws JSONException {
        KmlLineString line = new KmlLineString();
        line.mCoordinates = geoJSONPositions(positions);
        return line;
    }

    /** The first ring is the outline, the others are holes. */
    private static KmlPolygon geoJSONPolygon(JSONArray rings) throws JSONException {
        KmlPolygon polygon = new KmlPolygon();
        for (int i = 0; i < rings.length(); i++) {
            ArrayList<GeoPoint> ring = geoJSONPositions(rings.getJSONArray(i));
            if (i == 0) {
                polygon.mCoordinates = ring;
            } else {
                polygon.mHoles.add(ring);
            }
        }
        return polygon;
    }

    private static ArrayList<GeoPoint> geoJSONPositions(JSONArray positions) throws JSONException {
        ArrayList<GeoPoint> points = new ArrayList<>();
        for (int i = 0; i < positions.length(); i++) {
            points.add(geoJSONPosition(positions.getJSONArray(i)));
        }
        return points;
    }

    /** GeoJSON positions are [longitude, latitude(, altitude)]. */
    private static GeoPoint geoJSONPosition(JSONArray position) throws JSONException {
        return new GeoPoint(position.getDouble(1), position.getDouble(0));
    }

    // ===== KML / KMZ =====

    public boolean parseKMLFile(File file) {
        try (InputStream stream = new FileInputStream(file)) {
            return parseKMLStream(stream, null);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Reads the first .kml entry of the archive. */
    public boolean parseKMZFile(File file) {
        try (ZipFile kmz = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = kmz.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().toLowerCase().endsWith(".kml")) {
                    return parseKMLStream(kmz.getInputStream(entry), kmz);
                }
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean parseKMLUrl(String url) {
        try (InputStream stream = new URL(url).openConnection().getInputStream()) {
            return parseKMLStream(stream, null);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The KMZ archive the stream comes from is not used, since linked resources are not loaded.
     * Document maps onto mKmlRoot, each Folder onto a nested KmlFolder.
     */
    public boolean parseKMLStream(InputStream stream, ZipFile kmzContainer) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);

            Deque<KmlFolder> folders = new ArrayDeque<>();
            folders.push(mKmlRoot);
            KmlPlacemark placemark = null;
            List<KmlGeometry> geometries = new ArrayList<>();
            KmlGeometry geometry = null;
            boolean innerBoundary = false;
            StringBuilder text = new StringBuilder();

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    text.setLength(0);
                    if ("Folder".equals(tag)) {
                        KmlFolder folder = new KmlFolder();
                        folders.peek().mItems.add(folder);
                        folders.push(folder);
                    } else if ("Placemark".equals(tag)) {
                        placemark = new KmlPlacemark();
                        geometries = new ArrayList<>();
                    } else if ("Point".equals(tag)) {
                        geometry = new KmlPoint();
                    } else if ("LineString".equals(tag)) {
                        geometry = new KmlLineString();
                    } else if ("Polygon".equals(tag)) {
                        geometry = new KmlPolygon();
                    } else if ("innerBoundaryIs".equals(tag)) {
                        innerBoundary = true;
                    } else if ("outerBoundaryIs".equals(tag)) {
                        innerBoundary = false;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    if ("Folder".equals(tag)) {
                        folders.pop();
                    } else if ("Placemark".equals(tag)) {
                        addPlacemark(folders.peek(), placemark.mName, placemark.mDescription, geometries);
                        placemark = null;
                    } else if ("name".equals(tag) || "description".equals(tag)) {
                        KmlFeature feature = placemark != null ? placemark : folders.peek();
                        if ("name".equals(tag)) {
                            feature.mName = text.toString().trim();
                        } else {
                            feature.mDescription = text.toString().trim();
                        }
                    } else if ("coordinates".equals(tag) && geometry != null) {
                        ArrayList<GeoPoint> points = kmlCoordinates(text.toString());
                        if (geometry instanceof KmlPolygon && innerBoundary) {
                            ((KmlPolygon) geometry).mHoles.add(points);
                        } else {
                            geometry.mCoordinates = points;
                        }
                    } else if (("Point".equals(tag) || "LineString".equals(tag) || "Polygon".equals(tag)) && geometry != null) {
                        if (placemark != null && !geometry.mCoordinates.isEmpty()) {
                            geometries.add(geometry);
                        }
                        geometry = null;
                    }
                }
            }
            return true;
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** KML coordinates are tuples "longitude,latitude[,altitude]" separated by white space. */
    private static ArrayList<GeoPoint> kmlCoordinates(String text) {
        ArrayList<GeoPoint> points = new ArrayList<>();
        for (String tuple : text.trim().split("\\s+")) {
            String[] values = tuple.split(",");
            if (values.length >= 2) {
                points.add(new GeoPoint(Double.parseDouble(values[1]), Double.parseDouble(values[0])));
            }
        }
        return points;
    }

    // ===== common =====

    /**
     * Adds one placemark per geometry: directly for a single geometry, in a folder of the same
     * name for several. A feature without geometry is dropped.
     */
    private static void addPlacemark(KmlFolder parent, String name, String description, List<KmlGeometry> geometries) {
        KmlFolder target = parent;
        if (geometries.size() > 1) {
            target = new KmlFolder();
            target.mName = name;
            target.mDescription = description;
            parent.mItems.add(target);
        }
        for (KmlGeometry geometry : geometries) {
            KmlPlacemark placemark = new KmlPlacemark();
            placemark.mName = name;
            placemark.mDescription = description;
            placemark.mGeometry = geometry;
            target.mItems.add(placemark);
        }
    }
}

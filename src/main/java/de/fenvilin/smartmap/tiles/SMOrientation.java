package de.fenvilin.smartmap.tiles;

import de.fenvilin.smartmap.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Orientations for map views.
 * 
 */
public enum SMOrientation {
	/**
	 * Public variable which holds instance of {@link SMOrientation} for
	 * pointing northwards
	 */
	NORTHWARDS(
		"northwards",
		"eastwards",
		"westwards",		
		R.drawable.btn_map_rotate_n,
		0
	),
	/**
	 * Public variable which holds instance of {@link SMOrientation} for
	 * pointing westwards
	 */
	WESTWARDS(
		"westwards",
		"northwards",
		"southwards",
		R.drawable.btn_map_rotate_w,
		270
	),
	/**
	 * Public variable which holds instance of {@link SMOrientation} for
	 * pointing eastwards
	 */
	EASTWARDS(
		"eastwards",
		"southwards",
		"northwards",		
		R.drawable.btn_map_rotate_e,
		90
	),
	/**
	 * Public variable which holds instance of {@link SMOrientation} for
	 * pointing southwards
	 */
	SOUTHWARDS(
		"southwards",
		"westwards",
		"eastwards",
		R.drawable.btn_map_rotate_s,
		180
	);

    private String label;
    
    private String next;
    
    private String prev;

    private int img;
    
    private int degree;
    
    /**
     * Label-to-instance lookup, built lazily and without synchronization. Unknown labels give
     * null.
     */
    private static Map<String, SMOrientation> orientationMapping;

    /**
     * Arguments are label, prev, next. So getNext() steps N→W→S→E, each 90° less (0, 270, 180,
     * 90), and getPrev() steps the other way.
     */
    SMOrientation(String label, String prev, String next, int img, int degree) {
        this.label = label;
        this.prev = prev;
        this.next = next;
        this.img = img;
        this.degree = degree;
    }

    @Override
    public String toString() {
        // The lowercase label is part of the tile-source keys built in SMMapLayerManager, so
        // changing it breaks those lookups.
        return label;
    }
    
    /**
     * Gets the enum instance of a string representation of {@link SMOrientation}
     * @param orientation String orientation
     * @return {@link SMOrientation} instance
     */
    public static SMOrientation getOrientation(String orientation) {
        if (null == orientationMapping) {
            initMapping();
        }
        
        return orientationMapping.get(orientation);
    }

    /**
     * Get {@link SMOrientation} by degree
     * @param degree Degree
     * @return Null, if nothing found
     */
    public static SMOrientation getOrientationBy(int degree) {
        // Only 0, 90, 180 and 270 match exactly. For example, 360 or -90 return null.
        if (null == orientationMapping) {
            initMapping();
        }

    	for (SMOrientation o : orientationMapping.values()) {
    		if (o.getDegree() == degree) {
    			return o;
    		}
    	}
    	
    	return null;
    }
    
    private static void initMapping() {
        orientationMapping = new HashMap<String, SMOrientation>();
        for (SMOrientation o : values()) {
            orientationMapping.put(o.label, o);
        }
    }
    
    /**
     * Get the following {@link SMOrientation}
     * @return Following orientation.
     */
    public SMOrientation getNext() {
        return getOrientation(next);
    }

    /**
     * Get previous {@link SMOrientation}
     * @return Previous orientation.
     */
    public SMOrientation getPrev() {
        return getOrientation(prev);
    }
    
    /**
     * Get the associated drawable resource id
     * @return ID of the image which represents the orientation
     */
    public int getImage() {
    	return img;
    }
    
    /**
     * Get the associated degree of this orientation
     * @return Associated degree
     */
    public int getDegree() {
    	return degree;
    }
}

package hpi.de.android.model;

import hpi.de.android.realestate.BLCRealEstateCategory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The inner categories of a Real Estate object (e.g Office) contain of a
 * type/category and the BLCSubArea object, which contains further information
 * 
 */
public class BLCSubArea {

	/**
	 * Keys looked up in the inner JSON object; renaming one makes that field fall back to its
	 * default for every parsed object.
	 */
	public static final String TOTALSPACE = "totalspace";
	public static final String AVAILABLESPACE = "availablespace";
	public static final String MINIMUMSPACE = "minimumspace";
	public static final String SALESPRICEFROM = "salespricefrom";
	public static final String SALESPRICETO = "salespriceto";
	public static final String SALESPRICENEGOTIABLE = "salespricenegotiable";
	public static final String BASERENTFROM = "baserentfrom";
	public static final String BASERENTTO = "baserentto";
	public static final String BASERENTNEGOTIABLE = "baserentnegotiable";
	public static final String ADDITIONALCOSTS = "additionalcosts";
	
	/**
	 * Every numeric field below holds -1 when its key was missing or not numeric, so callers must
	 * treat -1 as "no value" and not as a real size or price.
	 */
	private BLCRealEstateCategory type;
	private int totalspace;
	private int availablespace;
	private int minimumspace;
	private float salespricefrom;
	private float salespriceto;
	private boolean salespricenegotiable;
	private float baserentfrom;
	private float baserentto;
	private boolean baserentnegotiable;
	private float additionalcosts;
	
	/**
	 * parses the data for a BLCSubArea object; missing numeric values are set to -1
	 * @param type the real estate category (this is dependent from the inner object (e.g. office))
	 * @param innerobject JSON object with the data for the inner object
	 */
	public BLCSubArea(BLCRealEstateCategory type, JSONObject innerobject) {
		// innerobject must not be null, because a null throws NullPointerException from the first
		// getInt and the JSONException handlers do not catch it.
		this.setType(type);

		try {
			// Each field is read in its own try block, so one missing or malformed key only
			// defaults that field and the others are still parsed. getInt truncates a fractional
			// number, so 120.7 becomes 120.
			this.setTotalspace(innerobject.getInt(TOTALSPACE));
		} catch (JSONException e) {
			this.setTotalspace(-1);
		}
		try {
			this.setAvailablespace(innerobject.getInt(AVAILABLESPACE));
		} catch (JSONException e) {
			this.setAvailablespace(-1);
		}
		try {
			this.setMinimumspace(innerobject.getInt(MINIMUMSPACE));
		} catch (JSONException e) {
			this.setMinimumspace(-1);
		}
		try {
			// The double is narrowed to float, which keeps about seven significant digits:
			// 12345678.9 is stored as 12345679.0.
			this.setSalespricefrom((float) innerobject.getDouble(SALESPRICEFROM));
		} catch (JSONException e) {
			this.setSalespricefrom(-1.0F);
		}
		try {
			this.setSalespriceto((float) innerobject.getDouble(SALESPRICETO));
		} catch (JSONException e) {
			this.setSalespriceto(-1.0F);
		}
		try {
			// There is no fallback here, so a missing or non-boolean value leaves the field false,
			// and "not negotiable" looks the same as "unknown".
			this.setSalespricenegotiable(innerobject.getBoolean(SALESPRICENEGOTIABLE));
		} catch (JSONException e) {
		}
		try {
			this.setBaserentfrom((float) innerobject.getDouble(BASERENTFROM));
		} catch (JSONException e) {
			this.setBaserentfrom(-1.0F);
		}
		try {
			this.setBaserentto((float) innerobject.getDouble(BASERENTTO));
		} catch (JSONException e) {
			this.setBaserentto(-1.0F);
		}
		try {
			this.setBaserentnegotiable(innerobject.getBoolean(BASERENTNEGOTIABLE));
		} catch (JSONException e) {	
		}
		try {
			// Same -1 convention as the prices above.
			this.setAdditionalcosts((float) innerobject.getDouble(ADDITIONALCOSTS));
		} catch (JSONException e) {
			this.setAdditionalcosts(-1.0F);
		}
		
	}

	/**
	 * returns the type of the real estate category (type is equal to category).  e.g. Office, Production
	 */
	public BLCRealEstateCategory getType() {
		return type;
	}

	/**
	 * sets the type of the object (e.g Office,Production,...)
	 * @param type category of the object
	 */
	public void setType(BLCRealEstateCategory type) {
		this.type = type;
	}

	/**
	 * returns the total space of the underlying area
	 */
	public int getTotalspace() {
		return totalspace;
	}

	/**
	 * sets the total space 
	 * @param totalspace total space of the object
	 */
	public void setTotalspace(int totalspace) {
		this.totalspace = totalspace;
	}
	
	/**
	 * returns the available space
	 */
	public int getAvailablespace() {
		return availablespace;
	}
	
	/**
	 * sets the available space, which might be different from total space
	 */
	public void setAvailablespace(int availablespace) {
		this.availablespace = availablespace;
	}

	/**
	 * returns the minimum space
	 */
	public int getMinimumspace() {
		return minimumspace;
	}

	/**
	 * -1 means no minimum space was given.
	 */
	public void setMinimumspace(int minimumspace) {
		this.minimumspace = minimumspace;
	}

	/**
	 * returns the lower price span for this real estate object for sale.
	 */
	public float getSalespricefrom() {
		return salespricefrom;
	}

	/**
	 * sets the lower price span for this real estate object
	 */
	public void setSalespricefrom(float salespricefrom) {
		this.salespricefrom = salespricefrom;
	}

	/**
	 * returns the upper price span for this real estate object for sale.
	 */
	public float getSalespriceto() {
		return salespriceto;
	}

	/**
	 * sets the upper price span of the real estate object
	 * @param salespriceto this upper price, which should be greater than salespricefrom
	 */
	public void setSalespriceto(float salespriceto) {
		this.salespriceto = salespriceto;
	}

	/**
	 * is the price open for negotiation?
	 * @return if so, then true
	 */
	public boolean isSalespricenegotiable() {
		return salespricenegotiable;
	}

	/**
	 * sets the boolean of the price being open for negotiation
	 * @param salespricenegotiable if negotiable true, else false
	 */
	public void setSalespricenegotiable(boolean salespricenegotiable) {
		this.salespricenegotiable = salespricenegotiable;
	}

	/**
	 * returns the lower span of the price for renting the property
	 */
	public float getBaserentfrom() {
		return baserentfrom;
	}

	/**
	 * sets the lower value of base rent price
	 * @param baserentfrom lower value of base rent price
	 */
	public void setBaserentfrom(float baserentfrom) {
		this.baserentfrom = baserentfrom;
	}

	/**
	 * returns the upper value of the price span of the base rent
	 */
	public float getBaserentto() {
		return baserentto;
	}

	/**
	 * sets the upper value of base rent price
	 * @param baserentto upper value of base rent price
	 */
	public void setBaserentto(float baserentto) {
		this.baserentto = baserentto;
	}

	/**
	 * returns the negotiable boolean
	 * @return if true, then the base rent price is open for negotiation
	 */
	public boolean isBaserentnegotiable() {
		return baserentnegotiable;
	}

	/**
	 * sets the negotiable boolean of the base rent price
	 * @param baserentnegotiable if baserent is open for negotiation, then true
	 */
	public void setBaserentnegotiable(boolean baserentnegotiable) {
		this.baserentnegotiable = baserentnegotiable;
	}

	/**
	 * returns the additional costs
	 */
	public float getAdditionalcosts() {
		return additionalcosts;
	}

	/**
	 * sets the additional costs for renting or buying
	 * @param additionalcosts additional costs
	 */
	public void setAdditionalcosts(float additionalcosts) {
		this.additionalcosts = additionalcosts;
	}

}

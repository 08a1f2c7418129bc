/*
 * Defines the real estate categories, each with a fixed numeric code, and maps codes back to
 * constants through a SparseArray that getType builds on its first call. getCategories asks
 * getType for codes 1 up to the number of constants, so its list follows code order rather than
 * declaration order. Display names and icons are mutable state on the shared constants. They stay
 * null until initDisplayNames has run once with a Context.
 */
package hpi.de.android.realestate;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import hpi.de.android.R;

import java.util.ArrayList;
import java.util.List;

public enum BLCRealEstateCategory {

	/**
	 * The codes run from 1 to 10 with no gaps, which getCategories relies on. A code outside that
	 * run would not appear in its list.
	 */
	OFFICE(2), PRODUCTION(4), STORAGE(3), PARCEL(1), SPECIAL(5), HOSPITAL(6), STUDIO(7), LAB(8), WORKSHOP(9), OTHER(10);

	/**
	 * Null until the first getType call fills it. It is keyed by each constant's code.
	 */
	private static SparseArray<BLCRealEstateCategory> codeToTypeMapping;
	private String displayName;
	private Drawable icon;

	private int value;

	private BLCRealEstateCategory(int value) {
		this.value = value;
	}

	public static BLCRealEstateCategory getType(int code) {
		if (codeToTypeMapping == null) {
			initMapping();
		}
		// Gives null for a code with no constant, for example 0 or 11.
		return codeToTypeMapping.get(code);
	}

	public static List<BLCRealEstateCategory> getCategories() {
		List<BLCRealEstateCategory> categories = new ArrayList<BLCRealEstateCategory>();
		// With ten constants this asks for codes 1 to 10, giving PARCEL, OFFICE, STORAGE,
		// PRODUCTION and so on.
		for (int code = 1; code <= BLCRealEstateCategory.values().length; code++) {
			categories.add(getType(code));
		}
		return categories;
	}

	private static void initMapping() {
		codeToTypeMapping = new SparseArray<BLCRealEstateCategory>();
		for (BLCRealEstateCategory funcType : values()) {
			codeToTypeMapping.put(funcType.getValue(), funcType);
		}
	}

	private void setDisplayName(String name) {
		this.displayName = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Call this before reading names or icons. Each drawable's number matches the constant's code,
	 * for example OFFICE(2) with icon_cat2.
	 */
	public static void initDisplayNames(Context ctx) {
		OFFICE.setDisplayName(ctx.getString(R.string.realestate_cat_office));
		OFFICE.setIcon(ctx.getResources().getDrawable(R.drawable.icon_cat2));

		PRODUCTION.setDisplayName(ctx.getString(R.string.realestate_cat_production));
		PRODUCTION.setIcon(ctx.getResources().getDrawable(R.drawable.icon_cat4));

		STORAGE.setDisplayName(ctx.getString(R.string.realestate_cat_storage));
		STORAGE.setIcon(ctx.getResources().getDrawable(R.drawable.icon_cat3));

		PARCEL.setDisplayName(ctx.getString(R.string.realestate_cat_parcel));
		PARCEL.setIcon(ctx.getResources().getDrawable(R.drawable.icon_cat1));

		SPECIAL.setDisplayName(ctx.getString(R.string.realestate_cat_special));
		SPECIAL.setIcon(ctx.getResources().getDrawable(R.drawable.icon_cat5));

		HOSPITAL.setDisplayName(ctx.getString(R.string.realestate_cat_hospital));
		HOSPITAL.setIcon(ctx.getResources().getDrawable(R.drawable.icon_cat6));

		STUDIO.setDisplayName(ctx.getString(R.string.realestate_cat_studio));
		STUDIO.setIcon(ctx.getResources().getDrawable(R.drawable.icon_cat7));
		
		LAB.setDisplayName(ctx.getString(R.string.realestate_cat_lab));
		LAB.setIcon(ctx.getResources().getDrawable(R.drawable.icon_cat8));
		
		WORKSHOP.setDisplayName(ctx.getString(R.string.realestate_cat_workshop));
		WORKSHOP.setIcon(ctx.getResources().getDrawable(R.drawable.icon_cat9));

		OTHER.setDisplayName(ctx.getString(R.string.realestate_cat_other));
		OTHER.setIcon(ctx.getResources().getDrawable(R.drawable.icon_cat10));
	}

}

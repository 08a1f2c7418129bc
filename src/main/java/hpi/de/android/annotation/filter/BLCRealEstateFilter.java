package hpi.de.android.annotation.filter;

import de.fenvilin.smartmap.clustering.filter.ClusterableAnnotationFilter;
import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;

import hpi.de.android.model.BLCRealEstateObject;
import hpi.de.android.model.BLCSubArea;
import hpi.de.android.realestate.BLCRealEstateCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * custom filter implementation to exclude those realestate objects that do not match. Filters for realestate categories availablespace etc.
 *
 */
public class BLCRealEstateFilter implements ClusterableAnnotationFilter {

  private static final String TAG = "smartMap";
  /**
   * Index i holds the selection for the category whose value is i + 1. The list has one entry per
   * category.
   */
  private List<Boolean> mSelectedCategories;
  private int mMinArea;
  private int mMaxArea;

  /**
   * These are the default inclusive area bounds that reset() restores.
   */
  public static final int FILTER_MIN = 8;
  public static final int FILTER_MAX = 900000;

  public BLCRealEstateFilter() {
    mSelectedCategories = new ArrayList<Boolean>();
    reset();
  }

  /**
   * This returns the live list, so changes made by callers alter the filter.
   */
  public List<Boolean> getSelectedCategories() {
    return mSelectedCategories;
  }

  /**
   * Returns the category on the index
   *
   * @param position the index of the category
   * @return whether the category is selected
   */
  public boolean getSelectedCategory(int position) {
    return mSelectedCategories.get(position);
  }

  /**
   * Sets the category on the given {@code position} to the status {@code status}
   * @param position the position where the status is set
   * @param status the status of the category
   */
  public void setSelectedCategory(int position, boolean status){
    // Position is zero-based, i.e. the category value minus 1.
    mSelectedCategories.set(position,status);
  }

  /**
   * Sets the min and max available area of all realestate objects
   *
   * @param minArea minimum area
   * @param maxArea maximum area
   */
  public void setSelectedArea(int minArea, int maxArea) {
    mMinArea = minArea;
    mMaxArea = maxArea;
  }

  /**
   * Returns the set min area
   *
   * @return the min value
   */
  public int getSelectedMinArea() {
    return mMinArea;
  }

  /**
   * Returns the set max size
   *
   * @return the max value
   */
  public int getSelectedMaxArea() {
    return mMaxArea;
  }

  @Override
  public void reset() {
    // initialise all values to the inital state
    if (mSelectedCategories.size() == 0) {
      for (BLCRealEstateCategory c : BLCRealEstateCategory.getCategories()) {
        mSelectedCategories.add(true);
      }
    } else {
      for (BLCRealEstateCategory c : BLCRealEstateCategory.getCategories()) {
        // This assumes category values run contiguously from 1. A gap or a larger value throws
        // IndexOutOfBoundsException.
        mSelectedCategories.set((c.getValue() - 1), true);
      }
    }
    mMinArea = FILTER_MIN;
    mMaxArea = FILTER_MAX;
  }

  @Override
  public boolean matches(ClusterableAnnotation annotation) {
    // Precondition: every clusterable passed here must be a BLCRealEstateObject.
    BLCRealEstateObject r = (BLCRealEstateObject) annotation.getClusterable();
    boolean sizeCheck = false;

    // check if any subarea matches the filter
    for (BLCSubArea actualSubarea : r.getSubAreas()) {
      boolean isRealEstateCategoryVisible = mSelectedCategories.get(actualSubarea.getType().getValue() - 1);
      // Both bounds are inclusive. With the defaults, sub-areas of 8 and 900000 both pass.
      if (isRealEstateCategoryVisible && mMinArea <= actualSubarea.getAvailablespace() && mMaxArea >= actualSubarea.getAvailablespace()) {
        sizeCheck = true;
        break;
      }
    }
    // Two conditions apply: at least one sub-area must pass the category and space checks, and the
    // object's own types must include a selected category. An object without sub-areas never
    // matches.
    if (sizeCheck) {
      // check if a real estate category matches the filter
      for (int i = 0; i < mSelectedCategories.size(); i++) {
        if (mSelectedCategories.get(i)) {
          BLCRealEstateCategory t = BLCRealEstateCategory.getType(i + 1);
          if (r.getRealEstateTypes().contains(t)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public Collection<? extends ClusterableAnnotation> apply(List<ClusterableAnnotation> annotations) {
    // This builds a new list, keeping the input order and leaving the input list unchanged.
    List<ClusterableAnnotation> filteredClusterables = new ArrayList<ClusterableAnnotation>();
    for (ClusterableAnnotation c : annotations) {
      if (matches(c)) {
        filteredClusterables.add(c);
      }
    }
    return filteredClusterables;
  }
}

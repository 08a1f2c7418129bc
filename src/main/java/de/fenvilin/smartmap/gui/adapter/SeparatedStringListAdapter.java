/*
 * Flattens a list of sections into one position range for a ListView. Every lookup walks the
 * sections in order and subtracts each section's row count plus one for its header until the
 * position falls inside a section. mHeaders and mSections are filled in pairs by addSection and
 * must stay parallel. View types of each section are shifted past the header type and past the
 * types of earlier sections, so the list recycles a view only between rows of the same kind.
 */
package de.fenvilin.smartmap.gui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter made of sections, each a header row with a title followed by the rows of the
 * section's own adapter. Header rows are neither enabled nor selectable.
 */
public class SeparatedStringListAdapter extends BaseAdapter {

    /**
     * Section types start above this value, so no section row shares type 0 with the headers.
     */
    private static final int TYPE_HEADER = 0;

    private final LayoutInflater mInflater;
    /**
     * Index i holds the title of the section at index i in mSections.
     */
    private final List<String> mHeaders = new ArrayList<>();
    private final List<ListAdapter> mSections = new ArrayList<>();

    public SeparatedStringListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void addSection(String header, ListAdapter adapter) {
        mHeaders.add(header);
        mSections.add(adapter);
        // Tells attached lists that count and positions shifted; rows after the new section move
        // by its size plus one.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter section : mSections) {
            // One extra row per section for its header. Sections of 2 and 3 items give 7
            // positions.
            count += section.getCount() + 1;
        }
        return count;
    }

    /**
     * Returns the header title for a header row, else the section adapter's item.
     */
    @Override
    public Object getItem(int position) {
        for (int i = 0; i < mSections.size(); i++) {
            ListAdapter section = mSections.get(i);
            // After the subtractions, position 0 is this section's header. Trace with sections of
            // 2 and 3 items at position 4: in the first section 4 > 2, so position becomes 4 - 3 =
            // 1; in the second section, 1 <= 3 gives that adapter's item 0.
            if (position == 0) {
                return mHeaders.get(i);
            }
            if (position <= section.getCount()) {
                return section.getItem(position - 1);
            }
            position -= section.getCount() + 1;
        }
        // Positions past the last row give null rather than throwing.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids of later rows change when a section is added in
        // front of them.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Starting at 1 reserves one type for every header row.
        int count = 1;
        for (ListAdapter section : mSections) {
            count += section.getViewTypeCount();
        }
        return count;
    }

    /**
     * Header rows are type 0; each section's types follow those of the sections before it.
     */
    @Override
    public int getItemViewType(int position) {
        int typeOffset = 1;
        for (ListAdapter section : mSections) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            if (position <= section.getCount()) {
                int type = section.getItemViewType(position - 1);
                // IGNORE_ITEM_VIEW_TYPE is passed through unshifted so the list still skips
                // recycling for such rows. With a first section of 2 types, type 0 of the second
                // section becomes 1 + 2 + 0 = 3.
                return type == Adapter.IGNORE_ITEM_VIEW_TYPE ? type : typeOffset + type;
            }
            position -= section.getCount() + 1;
            // Grows by each skipped section's type count, the same sum getViewTypeCount builds, so
            // the shifted types stay below that count.
            typeOffset += section.getViewTypeCount();
        }
        return Adapter.IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only header rows are disabled. A position beyond the end gets IGNORE_ITEM_VIEW_TYPE and
        // so counts as enabled.
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < mSections.size(); i++) {
            ListAdapter section = mSections.get(i);
            if (position == 0) {
                // A recycled view comes only from a row of the same type, so convertView here was
                // itself a header. The cast assumes the platform's preference_category layout
                // inflates a TextView.
                TextView header = (TextView) (convertView != null ? convertView
                        : mInflater.inflate(android.R.layout.preference_category, parent, false));
                header.setText(mHeaders.get(i));
                return header;
            }
            if (position <= section.getCount()) {
                // Section rows pass convertView straight to the section adapter, which sees its
                // own local position.
                return section.getView(position - 1, convertView, parent);
            }
            position -= section.getCount() + 1;
        }
        return null;
    }
}

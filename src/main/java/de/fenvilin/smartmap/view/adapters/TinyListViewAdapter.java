/*
 * Base for a small list adapter whose subclasses supply the item count, the items and the row
 * views. notifyDataChanged forwards to the one registered listener, so setDataChangeListener must
 * be called first.
 */
package de.fenvilin.smartmap.view.adapters;

import android.view.LayoutInflater;
import android.view.View;

import de.fenvilin.smartmap.view.listener.TinyListDataChangeListener;

    public abstract class TinyListViewAdapter {
		private TinyListDataChangeListener mListener;

		public abstract Object getItem(int position);
		public abstract int getSize();
		public abstract View getView(LayoutInflater inflater, int position);

		public void setDataChangeListener(TinyListDataChangeListener listener) {
			mListener = listener;
		}

		public void notifyDataChanged() {
			mListener.onChanged();
		}
	}

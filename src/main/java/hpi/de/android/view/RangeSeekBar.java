/*
 * Two-thumb range selector drawn by hand on a Canvas. The selection is stored as two fractions,
 * normalizedMinValue <= normalizedMaxValue, and every setter keeps that order. Fractions are
 * converted to values of type T through the absolute bounds and NumberType. They are converted to
 * screen x through the view width minus one thumb radius at each end, so the thumbs are never
 * clipped. A touch gesture picks a thumb on down, drags it on move, and reports the final range to
 * the listener on up.
 */
package hpi.de.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with two thumbs that select a range between an absolute minimum and maximum.
 * Positions are kept normalized to 0..1; the listener is called when a dragged thumb is released.
 *
 * @param <T>
 *            should be {@link Number}
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/**
	 * Converts the double values used internally back into the type of the bounds.
	 */
	protected enum NumberType {
		LONG, DOUBLE, INTEGER, FLOAT;

		/**
		 * The type is chosen from the minimum bound only; the maximum is assumed to be of the same
		 * class. Short, Byte or BigDecimal bounds throw here.
		 */
		static NumberType fromNumber(Number value) {
			if (value instanceof Long) {
				return LONG;
			}
			if (value instanceof Double) {
				return DOUBLE;
			}
			if (value instanceof Integer) {
				return INTEGER;
			}
			if (value instanceof Float) {
				return FLOAT;
			}
			throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
		}

		/**
		 * DOUBLE takes the default branch, and the double is returned boxed. LONG and INTEGER
		 * round to the nearest whole number, with halves going up, so 12.5 becomes 13.
		 */
		public Number toNumber(double value) {
			switch (this) {
			case LONG:
				// Math.round(double) returns a long, which is boxed as Long.
				return Math.round(value);
			case INTEGER:
				return (int) Math.round(value);
			case FLOAT:
				return (float) value;
			default:
				return value;
			}
		}
	}

	protected OnRangeSeekBarChangeListener<T> listener;
	protected final NumberType numberType;

	private final T absoluteMinValue;
	private final T absoluteMaxValue;
	/**
	 * A new bar selects the whole range, with the thumbs at both ends.
	 */
	private double normalizedMinValue = 0d;
	private double normalizedMaxValue = 1d;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Twelve density-independent pixels; at density 2 that is 24 px. The measured size, track
	 * width and touch mapping all derive from it.
	 */
	private final float thumbRadius;
	/** The thumb being dragged: -1 none, 0 min, 1 max. */
	private int pressedThumb = -1;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context)
			throws IllegalArgumentException {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMaxValue = absoluteMaxValue;
		// Unsupported Number classes fail here, at construction, before anything is drawn.
		this.numberType = NumberType.fromNumber(absoluteMinValue);
		this.thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public T getAbsoluteMinValue() {
		return absoluteMinValue;
	}

	public T getAbsoluteMaxValue() {
		return absoluteMaxValue;
	}

	public T getSelectedMinValue() {
		return normalizedToValue(normalizedMinValue);
	}

	public T getSelectedMaxValue() {
		return normalizedToValue(normalizedMaxValue);
	}

	/**
	 * Sets the lower end of the range; it stays within the absolute minimum and the selected
	 * maximum.
	 */
	public void setSelectedMinValue(T value) {
		// A value below the absolute minimum clamps to 0, and one above the selected maximum stops
		// at that maximum. The upper limit of 1 holds because normalizedMaxValue never exceeds it.
		normalizedMinValue = Math.max(0d, Math.min(valueToNormalized(value), normalizedMaxValue));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		// The mirror of the minimum: a value clamps between the selected minimum and 1.
		normalizedMaxValue = Math.min(1d, Math.max(valueToNormalized(value), normalizedMinValue));
		invalidate();
	}

	@SuppressWarnings("unchecked")
	private T normalizedToValue(double normalized) {
		double min = absoluteMinValue.doubleValue();
		double max = absoluteMaxValue.doubleValue();
		// With bounds 10..20, the fraction 0.25 gives 12.5, which an Integer bar returns as 13.
		return (T) numberType.toNumber(min + normalized * (max - min));
	}

	private double valueToNormalized(T value) {
		double min = absoluteMinValue.doubleValue();
		double max = absoluteMaxValue.doubleValue();
		// Equal bounds would divide by zero, so any value maps to the start. Values outside the
		// bounds give fractions outside 0..1, which the setters clamp.
		if (max == min) {
			return 0d;
		}
		return (value.doubleValue() - min) / (max - min);
	}

	private float normalizedToScreen(double normalized) {
		// With a width of 200 px and a radius of 24 px, 0 maps to x = 24 and 1 maps to x = 176.
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double screenToNormalized(float x) {
		float width = getWidth() - 2 * thumbRadius;
		// Before layout the width is 0 and the usable width is negative, so 0 is returned instead
		// of dividing.
		if (width <= 0) {
			return 0d;
		}
		// Touches beyond the track ends pin the thumb there. In the example above, x = 100 gives
		// (100 - 24) / 152 = 0.5.
		return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit the bar asks for 16 radii; under EXACTLY or AT_MOST it takes the
		// full given size.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? (int) (thumbRadius * 16) : MeasureSpec.getSize(widthMeasureSpec);
		int height = (int) (thumbRadius * 3);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			// The height is three radii, capped by the parent's limit when there is one.
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() / 2f;
		float minX = normalizedToScreen(normalizedMinValue);
		float maxX = normalizedToScreen(normalizedMaxValue);

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(thumbRadius / 3);
		paint.setColor(Color.GRAY);
		// The grey track spans the whole width, and the selected segment is drawn over it in a
		// second colour.
		canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
		paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
		canvas.drawLine(minX, y, maxX, y, paint);

		// The thumb being dragged is drawn darker than the other.
		paint.setColor(pressedThumb == 0 ? Color.DKGRAY : Color.rgb(0x00, 0x77, 0xAA));
		canvas.drawCircle(minX, y, thumbRadius, paint);
		paint.setColor(pressedThumb == 1 ? Color.DKGRAY : Color.rgb(0x00, 0x77, 0xAA));
		canvas.drawCircle(maxX, y, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar consumes nothing, so touches go to other views.
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken; on a tie the one that can still move towards the touch.
			float distanceMin = Math.abs(x - normalizedToScreen(normalizedMinValue));
			float distanceMax = Math.abs(x - normalizedToScreen(normalizedMaxValue));
			if (distanceMin == distanceMax) {
				// Equal distances mean the thumbs overlap. A touch to their left takes the min
				// thumb and anything else takes the max thumb, so the chosen thumb can move
				// towards the finger and overlapping thumbs can still be pulled apart.
				pressedThumb = x < normalizedToScreen(normalizedMinValue) ? 0 : 1;
			} else {
				pressedThumb = distanceMin < distanceMax ? 0 : 1;
			}
			if (getParent() != null) {
				// Keeps scrolling parents from taking over the gesture while a thumb is dragged.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			moveThumb(x);
			return true;
		case MotionEvent.ACTION_MOVE:
			moveThumb(x);
			return true;
		case MotionEvent.ACTION_UP:
			// The thumb moves to the lift point before the listener is called, so the reported
			// values include the final position.
			moveThumb(x);
			pressedThumb = -1;
			invalidate();
			if (listener != null) {
				// The listener is called only here. Dragging, cancelling and the setSelected
				// methods never notify it.
				listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture keeps the position reached by the last move and reports nothing.
			pressedThumb = -1;
			invalidate();
			return true;
		default:
			return true;
		}
	}

	private void moveThumb(float x) {
		double normalized = screenToNormalized(x);
		if (pressedThumb == 0) {
			// A thumb pushed past the other stops at the other's position instead of swapping with
			// it.
			normalizedMinValue = Math.min(normalized, normalizedMaxValue);
		} else if (pressedThumb == 1) {
			normalizedMaxValue = Math.max(normalized, normalizedMinValue);
		}
		invalidate();
	}
}

/*
 * A range seek bar whose thumb positions stay linear over the base bar's absolute bounds, while
 * the values it reports grow exponentially between the two fields. The low end therefore gets
 * finer steps. The value setters convert a value to a position, store it and then notify the
 * listener. The getters convert positions back into values. The position setters store raw
 * positions.
 */
package hpi.de.android.view;

import android.content.Context;
import android.util.Log;

/**
 * A logarithmic range seekbar.
 * 
 * @param <T>
 *            should be {@link Number}
 */
public class LogarithmicRangeSeekBar<T extends Number> extends RangeSeekBar<T> {

	/**
	 * Lower end of the value scale. It must be positive because its logarithm is taken. The base
	 * bar's getAbsoluteMinValue is a separate bound that serves as the position range.
	 */
	private T absoluteMinValue;
	private T absoluteMaxValue;

	public LogarithmicRangeSeekBar(T rangeMinValue, T rangeMaxValue,
			T absoluteMinValue, T absoluteMaxValue, Context context)
			throws IllegalArgumentException {

		super(rangeMinValue, rangeMaxValue, context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMaxValue = absoluteMaxValue;
	}

	/**
	 * Sets the positions of the seekbar.
	 */
	public void setSelectedMinPosition(T logarithmValue) {
		// The argument is treated as a raw position and is not converted.
		super.setSelectedMinValue(logarithmValue);
	}
	
	/**
	 * Sets the positions of the seekbar.
	 */
	public void setSelectedMaxPosition(T logarithmValue) {
		super.setSelectedMaxValue(logarithmValue);
	}
	
	@Override
	public void setSelectedMinValue(T value) {
		// The value must be positive, since the conversion takes its logarithm.
		super.setSelectedMinValue(convertToSeekbarValue(value));
		
		Log.d("LogarithmicRangeSeekbar", "setSelectedMinValue " + value.doubleValue() + "/" + convertToSeekbarValue(value));
		
		if (listener != null) {
			// The getters convert back, so the listener receives values, not positions.
			listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
		}
	}

	@Override
	public void setSelectedMaxValue(T value) {
		super.setSelectedMaxValue(convertToSeekbarValue(value));
		
		Log.d("LogarithmicRangeSeekbar", "setSelectedMaxValue " + value.doubleValue() + "/" + convertToSeekbarValue(value));
		
		if (listener != null) {
			listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
		}
	}

	@Override
	public T getSelectedMinValue() {
		return convertToLogarithmicValue(super.getSelectedMinValue());
	}

	/**
	 * Returns the logarithmic value for the seekbar position.
	 */
	private T convertToLogarithmicValue(T value) {
		double ypos = value.doubleValue();
		double min = getAbsoluteMinValue().doubleValue();
		double max = getAbsoluteMaxValue().doubleValue();

		double scaleMinA = Math.log(absoluteMinValue.doubleValue());
		double scaleMaxA = Math.log(absoluteMaxValue.doubleValue());
		double scaleA = (scaleMaxA - scaleMinA) / (max - min);
		// With positions 0..100 and values 1..10000, scaleA is ln(10000)/100 ≈ 0.0921. Position 50
		// then gives exp(4.605) ≈ 100.
		double res = Math.exp((ypos - min) * scaleA + scaleMinA);
		return (T) this.numberType
				.toNumber(res);
	}
	
	/**
	 * Returns the seekbar position for the logarithmic value.
	 */
	private T convertToSeekbarValue(T value) {
		double res = 0;

		double min = getAbsoluteMinValue().doubleValue();
		double max = getAbsoluteMaxValue().doubleValue();

		double scaleMinA = Math.log(absoluteMinValue.doubleValue());
		double scaleMaxA = Math.log(absoluteMaxValue.doubleValue());
		double scaleA = (scaleMaxA - scaleMinA) / (max - min);
		// This is the inverse of the conversion above. With positions 0..100 and values 1..10000,
		// the value 100 gives (ln 100 − 0)/0.0921 ≈ 50.
		res = min + (Math.log(value.doubleValue()) - scaleMinA) / scaleA;
		return (T) this.numberType
				.toNumber(res);
	}

	@Override
	public T getSelectedMaxValue() {
		return convertToLogarithmicValue(super.getSelectedMaxValue());
	}
}

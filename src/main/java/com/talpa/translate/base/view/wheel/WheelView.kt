/*
 * Wraps NumberPicker so it can show a list of arbitrary items. Values run from 0 to size − 1 and
 * each value indexes items, so picker values, selectedItemPosition and list indices all match.
 */
package com.talpa.translate.base.view.wheel

import android.content.Context
import android.os.Vibrator
import android.util.AttributeSet
import android.widget.NumberPicker

/** A wheel of items, shown by their toString(). */
class WheelView(context: Context, attrs: AttributeSet?) : NumberPicker(context, attrs) {

    interface OnItemSelectedListener {
        fun onItemSelected(wheel: WheelView, data: Any, position: Int)
    }

    private var items: List<Any> = emptyList()
    private var vibratorEnable = false

    val selectedItemPosition get() = value

    fun setData(data: List<Any>) {
        // Cleared first so that raising maxValue never makes the picker index past a shorter array
        // left from earlier data.
        displayedValues = null
        items = data
        minValue = 0
        maxValue = maxOf(0, data.size - 1)
        displayedValues = data.map { it.toString() }.toTypedArray()
        wrapSelectorWheel = false
    }

    fun setSelectedItemPosition(position: Int) {
        value = position
    }

    fun setVibratorEnable(enable: Boolean) {
        vibratorEnable = enable
    }

    @Suppress("DEPRECATION")
    fun setOnItemSelectedListener(listener: OnItemSelectedListener) {
        // Each change buzzes for 10 ms when vibration is enabled, then reports the item at the new
        // value.
        setOnValueChangedListener { _, _, position ->
            if (vibratorEnable) (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(10)
            listener.onItemSelected(this, items[position], position)
        }
    }
}

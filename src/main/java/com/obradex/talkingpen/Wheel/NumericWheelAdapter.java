/*
 * Supplies wheel items counting up by one from a minimum to a maximum, working out each item's
 * text from its index rather than storing a list.
 */
package com.obradex.talkingpen.Wheel;

/**
 * Wheel items for the whole numbers from minValue to maxValue, both included; index 0 is minValue.
 */
public class NumericWheelAdapter implements WheelAdapter {
    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        // Example: 5 to 9 gives 9 - 5 + 1 = 5 items; a maximum below the minimum gives 0 items
        // instead of a negative count.
        return Math.max(0, maxValue - minValue + 1);
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return Integer.toString(minValue + index);
    }

    @Override
    public int getMaximumLength() {
        return Math.max(Integer.toString(minValue).length(), Integer.toString(maxValue).length());
    }
}

/*
 * Keeps the last windowSize values in a circular buffer with a running sum, so add and getAverage
 * each take constant time.
 */
package com.alnetra.visionplus2.touch;

// Utility class to calculate a simple moving average
public class MovingAverage {
    private int windowSize;
    private double[] values;
    private int count = 0;
    private double sum = 0;
    private int position = 0;

    public MovingAverage(int windowSize) {
        this.windowSize = windowSize;
        values = new double[windowSize];
    }

    public void reset() {
        count = 0;
        position = 0;
        sum = 0;
        for (int i = 0; i < windowSize; i++)
            values[i] = 0;
    }

    public void add(double val) {
        // Subtracting the overwritten slot keeps the sum exact. Example, window 3 after 1, 2, 3,
        // 4: the sum drops 1, adds 4, giving 9 and an average of 3.
        sum -= values[position];
        values[position] = val;
        sum += val;
        position++;
        if (position == windowSize)
            position = 0;
        if (count != windowSize)
            count++;
    }

    public double getAverage() {
        // Avoids dividing by zero before any add.
        if (count == 0)
            return 0;
        return sum / count;
    }
}

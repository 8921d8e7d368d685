package com.soltator.swt.graph;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mapping pixels back to values, as the console's graphs do for their x and y axes. */
public class RangeScalerTest {

    @Test
    public void inverseOfAPixelInsideTheTargetGivesTheSingleSourceValue() {
        // A source range of zero width maps every pixel back to 5.
        RangeScaler scaler = new RangeScaler(new MutableRange(5, 5), new MutableRange(0, 100), false);
        assertEquals(5, scaler.inverse(40), 0);
    }

    @Test
    public void cappedInverseMapsRowsCountedDownward() {
        // rows counted downward: row 100 is value 0, row 0 is value 10
        RangeScaler scaler = new RangeScaler(new MutableRange(0, 10), new MutableRange(100, 0), true);
        // Pixel 60 is 40 of the 100 rows up from 100, which gives 40% of 10, or 4.
        assertEquals(4, scaler.inverse(60), 1e-9);
    }
}

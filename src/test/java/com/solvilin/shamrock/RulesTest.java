package com.solvilin.shamrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonPrimitive;
import com.solvilin.shamrock.service.DateDeserializer;

import org.junit.Test;

import java.util.Date;

/** The distance, rounding and date rules that the lists, the viewer and the closest search rest on. */
public class RulesTest {

    @Test
    public void distanceIsGreatCircleMilesToTwoDecimals() {
        assertEquals(69.15, Utilities.calculateDistanceBetweenTwoPoints(0, 0, 1, 0), 0);
    }

    @Test
    public void displayRoundingIsWholeAboveTenAndOneDecimalAboveOne() {
        assertEquals(13, Utilities.roundForDisplay(12.6), 0);
        assertEquals(3.5, Utilities.roundForDisplay(3.46), 0);
        assertEquals(0.73, Utilities.roundForDisplay(0.73), 0);
    }

    @Test
    public void serviceDatesAreReadWithOrWithoutAnOffset() {
        DateDeserializer dates = new DateDeserializer();
        assertEquals(new Date(1300000000000L), dates.deserialize(new JsonPrimitive("/Date(1300000000000+0000)/"), Date.class, null));
        assertEquals(new Date(1300000000000L), dates.deserialize(new JsonPrimitive("/Date(1300000000000)/"), Date.class, null));
        assertThrows(NumberFormatException.class, () -> dates.deserialize(new JsonPrimitive("2026-03-17"), Date.class, null));
    }
}

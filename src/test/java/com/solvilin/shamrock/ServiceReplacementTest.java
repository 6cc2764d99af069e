package com.solvilin.shamrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.solvilin.shamrock.service.ShamrockService;
import com.solvilin.shamrock.service.data.Entry;
import com.solvilin.shamrock.service.data.EntryList;
import com.solvilin.shamrock.service.data.LocationEntry;
import com.solvilin.shamrock.service.data.LocationEntryList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import stubs.server.ShamrockServer;

/** The area, closest and report rules of the web service replacement, read through the app's own URLs and models. */
public class ServiceReplacementTest {

    private ShamrockServer server;

    @Before
    public void start() throws IOException {
        server = ShamrockServer.start(0, Paths.get("stubs/server/locations.csv"));
        System.setProperty("shamrock.service.url", server.getServiceUrl());
    }

    @After
    public void stop() {
        server.stop();
    }

    private static NetworkResponse fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new NetworkResponse(in.readAllBytes());
        }
    }

    private static Set<Integer> ids(LocationEntryList list) {
        return Arrays.stream(list.entries).map(e -> e.locationId).collect(Collectors.toSet());
    }

    @Test
    public void areaAnswersTheLocationsInsideTheBoxUpToTheLimit() throws IOException {
        String box = ShamrockService.getLocationsForAreaUrl(40.70, 40.76, -74.01, -73.98, 100);
        assertEquals(Set.of(101, 104, 105, 107, 109), ids(LocationEntryList.deserializeFromJson(fetch(box))));
        String limited = ShamrockService.getLocationsForAreaUrl(40.70, 40.76, -74.01, -73.98, 2);
        assertEquals(2, LocationEntryList.deserializeFromJson(fetch(limited)).entries.length);
    }

    @Test
    public void closestIsNearestFirstAndLeavesOutLocationsWithoutAFind() throws IOException {
        LocationEntry[] all = LocationEntryList.deserializeFromJson(
                fetch(ShamrockService.getClosestLocation(40.7505, -73.9934, true, 3))).entries;
        assertEquals(3, all.length);
        assertEquals(104, all[0].locationId);
        LocationEntry[] found = LocationEntryList.deserializeFromJson(
                fetch(ShamrockService.getClosestLocation(40.7505, -73.9934, false, 20))).entries;
        assertEquals(101, found[0].locationId);
        assertEquals(7, found.length);
        assertTrue(Arrays.stream(found).allMatch(e -> e.lastFound));
    }

    @Test
    public void aReportUpdatesItsLocationAndUnknownLocationsAreErrors() throws IOException {
        Entry entry = Entry.deserializeFromJson(fetch(ShamrockService.getAddEntryV3(104, true, "Two+left%21")));
        assertEquals("Two left!", entry.comment);
        EntryList details = EntryList.deserializeFromJson(fetch(ShamrockService.GetLocationDetails(104)));
        assertEquals(entry.entryId, details.entries[0].entryId);
        assertEquals(entry.timestamp, details.location.lastTimestamp);
        assertEquals(1, details.location.numFound);
        assertEquals("Two left!", details.location.lastComment);

        assertThrows(FileNotFoundException.class, () -> fetch(ShamrockService.getAddEntryV3(999, true, "")));
        assertThrows(FileNotFoundException.class, () -> fetch(ShamrockService.GetLocationDetails(999)));
    }
}

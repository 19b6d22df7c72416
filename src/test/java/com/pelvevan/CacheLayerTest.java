/*
 * Runs each cache DAO end to end against an in-process Aerospike server started once for the
 * class, checking what reads back after a store, how keys and bins keep results apart, and what
 * deletes, expiry and a dead server look like. The server takes a free port and hosts the
 * namespace of every Flow. Its port is published in the aerospike.port system property, and the
 * tests rely on DAOs built afterwards reading it. All tests share the server and its data, so each
 * uses its own keys or clears its set first.
 */
package com.pelvevan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvevan.base.aerospike.AerospikeConfiguration;
import com.pelvevan.base.aerospike.Flow;
import com.pelvevan.bus.BusCacheImpl;
import com.pelvevan.cache.base.KeyValueData;
import com.pelvevan.cache.bus.BusSearchCacheData;
import com.pelvevan.cache.flight.FlightCacheData;
import com.pelvevan.cache.flight.FlightFareCalendarData;
import com.pelvevan.cache.flight.FlightFareCalendarParams;
import com.pelvevan.cache.flight.FlightFareCalendarRequest;
import com.pelvevan.cache.flight.MiscSearchData;
import com.pelvevan.cache.flight.SearchLogCacheData;
import com.pelvevan.cache.flight.SearchLogKeyData;
import com.pelvevan.cache.flight.SearchQueryData;
import com.pelvevan.cache.rails.RailFareCalendarParams;
import com.pelvevan.cache.rails.RailFareCalendarRequest;
import com.pelvevan.cache.viainit.MapCacheData;
import com.pelvevan.constant.TimeOfDay;
import com.pelvevan.flight.FlightCacheImpl;
import com.pelvevan.flight.FlightFareCalendarImpl;
import com.pelvevan.flight.FlightGeneralDAOImpl;
import com.pelvevan.flight.SearchLogCacheImpl;
import com.pelvevan.initializer.ViaInitializerImpl;
import com.pelvevan.rail.RailFareCalendarImpl;
import com.pelvevan.uapi.helper.gson.GsonWrapper;
import com.pelvevan.uapi.helper.gson.WebFieldNamingStrategy;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.AerospikeServer;

/**
 * Drives each DAO against the Aerospike stand-in, started on a free port with every configured
 * namespace.
 */
class CacheLayerTest {

    private static AerospikeServer server;

    @BeforeAll
    static void start() throws Exception {
        // Asks the configuration for the namespace of every Flow, so this one server hosts all the
        // namespaces the DAOs write to.
        List<String> namespaces = Arrays.stream(Flow.values())
                .map(flow -> AerospikeConfiguration.getAerospikeConfiguration(flow.name()).getNamespace())
                .collect(Collectors.toList());
        // Port 0 lets the server take any free port; start() returns the server, so its real port
        // is read back from it below.
        server = new AerospikeServer(0, namespaces).start();
        // Set only after start, because the port is not known before.
        System.setProperty("aerospike.port", String.valueOf(server.getPort()));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Yields midnight of that day in the JVM's default time zone.
     */
    private static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * byte[] has identity equality, so lists of arrays are compared element by element;
     * assertEquals on the lists would fail even for equal contents.
     */
    private static void assertBytes(List<byte[]> expected, List<byte[]> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertArrayEquals(expected.get(i), actual.get(i));
        }
    }

    @Test
    void busResultsReadBackAndRemovalLeavesNothing() {
        BusCacheImpl dao = new BusCacheImpl();
        List<byte[]> buses = List.of(new byte[] {1, 2}, new byte[] {3});
        // Taken before the store, so the storeTime stamped during the store must be no earlier
        // than this.
        long before = System.currentTimeMillis();
        assertTrue(dao.store(BusSearchCacheData.builder().buses(buses).expiryTime(900).ttl(60).build(), "BLR_MAA", "bus_results"));
        BusSearchCacheData read = dao.getCacheResult(null, "BLR_MAA", "bus_results").orElseThrow();
        assertBytes(buses, read.getBuses());
        assertEquals(900, read.getExpiryTime());
        assertTrue(read.getStoreTime().getTime() >= before);

        // Only the first of the two buses is named, yet the whole result is expected to read back
        // as empty afterwards.
        dao.removeBusesFromCache(null, buses.get(0), "BLR_MAA", "bus_results");
        assertEquals(Optional.empty(), dao.getCacheResult(null, "BLR_MAA", "bus_results"));
    }

    @Test
    void storeWithTheServerDownReportsFalse() throws Exception {
        // Binding port 0 and then closing the socket gives a port that was just free and now has
        // no listener, so every connection to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("aerospike.port", String.valueOf(socket.getLocalPort()));
        }
        // The finally restores the real port even when an assertion fails; otherwise every later
        // test would talk to the dead port.
        try {
            // Both DAOs must report the failed connection as false rather than throw.
            assertFalse(new BusCacheImpl().store(BusSearchCacheData.builder().buses(List.of()).build(), "BLR_MAA", "bus_results"));
            assertFalse(new FlightCacheImpl().store(FlightCacheData.builder().searchQuery(search("BOM", "M1")).flights(List.of()).build()));
        } finally {
            System.setProperty("aerospike.port", String.valueOf(server.getPort()));
        }
    }

    @Test
    void missingOrZeroExpiryReadsAsMinusOne() {
        ViaInitializerImpl dao = new ViaInitializerImpl();
        // An expiryTime of 0 here, and an unset one below, are both expected to read back as -1.
        dao.store(MapCacheData.builder().data(new byte[] {7}).expiryTime(0).build(), "zero", null);
        assertEquals(-1, dao.getCacheResult("zero", null).orElseThrow().getExpiryTime());
        new BusCacheImpl().store(BusSearchCacheData.builder().buses(List.of()).build(), "no-expiry", "bus_results");
        assertEquals(-1, new BusCacheImpl().getCacheResult(null, "no-expiry", "bus_results").orElseThrow().getExpiryTime());
    }

    /**
     * Every search starts at DEL on 2027-01-10, so only the destination and the misc data ID vary
     * between entries.
     */
    private static SearchQueryData search(String destination, String miscDataID) throws Exception {
        return SearchQueryData.builder().source("DEL").destination(destination).journeyDate(date("2027-01-10"))
                .miscSearchData(MiscSearchData.builder().miscDataID(miscDataID).build()).build();
    }

    @Test
    void flightResultsAreKeyedBySearchAndBinnedByMiscDataId() throws Exception {
        FlightCacheImpl dao = new FlightCacheImpl();
        List<byte[]> flights = List.of(new byte[] {9, 8, 7});
        assertTrue(dao.store(FlightCacheData.builder().searchQuery(search("BOM", "M1")).flights(flights).expiryTime(300).ttl(60).build()));
        FlightCacheData read = dao.getCacheResult(search("BOM", "M1")).orElseThrow();
        assertBytes(flights, read.getFlights());
        assertEquals(300, read.getExpiryTime());
        assertNotNull(read.getStoreTime());
        // Same search with another misc data ID: the record key matches but there is no M2 bin, so
        // nothing reads back.
        assertEquals(Optional.empty(), dao.getCacheResult(search("BOM", "M2")));
        // Another destination gives another record key altogether.
        assertEquals(Optional.empty(), dao.getCacheResult(search("GOI", "M1")));

        dao.removeFlightFromCache(search("BOM", "M1"), flights.get(0));
        assertEquals(Optional.empty(), dao.getCacheResult(search("BOM", "M1")));
    }

    @Test
    void flightStoreWithoutMiscDataIdStoresNothing() throws Exception {
        FlightCacheImpl dao = new FlightCacheImpl();
        // With no misc data ID there is no bin name to write under, so the store must fail and
        // leave nothing for M1 either.
        assertFalse(dao.store(FlightCacheData.builder().searchQuery(search("MAA", null)).flights(List.of()).build()));
        assertEquals(Optional.empty(), dao.getCacheResult(search("MAA", "M1")));
    }

    @Test
    void flightCacheDeletesByQueryByKeyAndBySet() throws Exception {
        FlightCacheImpl dao = new FlightCacheImpl();
        FlightCacheData data = FlightCacheData.builder().searchQuery(search("CCU", "M1")).flights(List.of()).build();
        dao.store(data);
        dao.deleteCacheKey(search("CCU", "M1"));
        assertEquals(Optional.empty(), dao.getCacheResult(search("CCU", "M1")));

        dao.store(FlightCacheData.builder().searchQuery(search("CCU", "M1")).flights(List.of()).build());
        // Rebuilds the raw record key: the search's JSON with field names as declared and misc
        // search data removed. Gson leaves out null fields by default, so nulling miscSearchData
        // drops it from the JSON instead of writing null.
        SearchQueryData keyQuery = search("CCU", null);
        keyQuery.setMiscSearchData(null);
        dao.deleteKey(new GsonWrapper(new WebFieldNamingStrategy()).buildGson().toJson(keyQuery));
        assertEquals(Optional.empty(), dao.getCacheResult(search("CCU", "M1")));

        dao.store(FlightCacheData.builder().searchQuery(search("CCU", "M1")).flights(List.of()).build());
        // Truncates the whole flight set, so this entry goes along with any other test's.
        dao.deleteAllKeysInSet();
        assertEquals(Optional.empty(), dao.getCacheResult(search("CCU", "M1")));
    }

    private static FlightFareCalendarData fare(String day, double price, int fareSourceId, Boolean handBaggage) throws Exception {
        FlightFareCalendarParams params = FlightFareCalendarParams.builder().source("DEL").destination("BOM")
                .journeyDate(date(day)).price(price).fareSourceId(fareSourceId).isHandBaggageFare(handBaggage).build();
        // Only MORNING is filled, for DEL to BOM, env test, with a 60-second time to live.
        return FlightFareCalendarData.builder().env("test").ttl(60).timeWiseFareCalendar(Map.of(TimeOfDay.MORNING, params)).build();
    }

    private static Map<String, FlightFareCalendarParams> fares(String start, String end) throws Exception {
        // Reads the MORNING calendar for DEL to BOM under the prefix web; the result is keyed by
        // date as MM/dd/yyyy.
        return new FlightFareCalendarImpl().getFareCalendarInformation(FlightFareCalendarRequest.builder().env("test")
                .keyPrefix("web").source("DEL").destination("BOM").timeOfDay(TimeOfDay.MORNING.getId())
                .startDate(date(start)).endDate(date(end)).build());
    }

    @Test
    void fareCalendarReadsEveryMonthOfTheRangeAndKeepsTheCheaperFare() throws Exception {
        FlightFareCalendarImpl dao = new FlightFareCalendarImpl();
        // Cleared first, since another test writes fares for the same sector, prefix and time of
        // day.
        dao.deleteAllKeysInSet();
        assertTrue(dao.storeFareCalendarInformation(fare("2027-01-10", 3000, 1, false), "web"));
        dao.storeFareCalendarInformation(fare("2027-02-05", 4000, 1, false), "web");
        Map<String, FlightFareCalendarParams> read = fares("2027-01-01", "2027-02-01");
        assertEquals(3000.0, read.get("01/10/2027").getPrice());
        assertEquals("test", read.get("01/10/2027").getEnv());
        assertEquals(4000.0, read.get("02/05/2027").getPrice());
        // A range from 2027-02-01 to 2027-02-01 still returns the February 5 fare and not
        // January's, so each month the range touches is read whole.
        assertEquals(1, fares("2027-02-01", "2027-02-01").size());
        // A range starting mid-January and ending mid-February still reaches the February 5 fare.
        assertEquals(4000.0, fares("2027-01-20", "2027-02-10").get("02/05/2027").getPrice());

        // For 01/10, already holding 3000 from source 1: 3500 from source 2 and a 3500
        // hand-baggage fare from source 1 are both expected to leave 3000 in place.
        dao.storeFareCalendarInformation(fare("2027-01-10", 3500, 2, false), "web");
        dao.storeFareCalendarInformation(fare("2027-01-10", 3500, 1, true), "web");
        assertEquals(3000.0, fares("2027-01-10", "2027-01-10").get("01/10/2027").getPrice());
        // A 3200 non-hand-baggage fare from the same source 1 is expected to replace 3000, though
        // it is dearer.
        dao.storeFareCalendarInformation(fare("2027-01-10", 3200, 1, false), "web");
        assertEquals(3200.0, fares("2027-01-10", "2027-01-10").get("01/10/2027").getPrice());
        // A cheaper 2500 from source 2 is expected to win, which shows in the fare source id.
        dao.storeFareCalendarInformation(fare("2027-01-10", 2500, 2, false), "web");
        assertEquals(2, fares("2027-01-10", "2027-01-10").get("01/10/2027").getFareSourceId());

        dao.deleteAllKeysInSet();
        // After truncation the read is an empty map, not null.
        assertEquals(Map.of(), fares("2027-01-01", "2027-02-01"));
    }

    @Test
    void fareCalendarStoredFromSeveralThreadsAtOnceKeepsEveryDate() throws Exception {
        FlightFareCalendarImpl dao = new FlightFareCalendarImpl();
        // Sixteen threads write fares for 365 days, several at a time into the same months.
        ExecutorService pool = Executors.newFixedThreadPool(16);
        try {
            List<Callable<Boolean>> stores = new ArrayList<>();
            for (int day = 0; day < 365; day++) {
                FlightFareCalendarData fare = fare(LocalDate.of(2027, 6, 1).plusDays(day).toString(), 100.0 * day, 1, false);
                stores.add(() -> dao.storeFareCalendarInformation(fare, "web"));
            }
            // invokeAll returns once every store is done; each must have reported true.
            for (Future<Boolean> stored : pool.invokeAll(stores)) {
                assertTrue(stored.get());
            }
        } finally {
            pool.shutdown();
        }
        // The range covers all 365 dates, 2027-06-01 to 2028-05-30; a smaller count would show one
        // concurrent write to a month overwriting another.
        Map<String, FlightFareCalendarParams> read = fares("2027-06-01", "2028-05-31");
        assertEquals(365, read.size());
        // Day d after 2027-06-01 is priced 100 times d; 2027-07-15 is day 44 (30 June days plus
        // 14), so 4400.
        assertEquals(4400.0, read.get("07/15/2027").getPrice());
    }

    @Test
    void generalValuesStoredAloneOrAsAListReadBack() throws Exception {
        FlightGeneralDAOImpl dao = new FlightGeneralDAOImpl();
        assertTrue(dao.store(KeyValueData.builder().key("rule-1").value(new byte[] {1}).ttl(60).build()));
        assertArrayEquals(new byte[] {1}, dao.getValue("rule-1"));

        assertTrue(dao.store(List.of(KeyValueData.builder().key("rule-2").value(new byte[] {2}).ttl(60).build(),
                                     KeyValueData.builder().key("rule-3").value(new byte[] {3}).ttl(60).build())));
        // The values from a list store may show up only after it returns, so this polls up to 50
        // times at 100 ms, about 5 seconds, for the last key before asserting.
        for (int i = 0; i < 50 && dao.getValue("rule-3") == null; i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(new byte[] {2}, dao.getValue("rule-2"));
        assertArrayEquals(new byte[] {3}, dao.getValue("rule-3"));
        // A key never stored reads as null.
        assertNull(dao.getValue("rule-4"));
    }

    @Test
    void recordPastItsTtlReadsAsMissing() throws Exception {
        FlightGeneralDAOImpl dao = new FlightGeneralDAOImpl();
        // A time to live of 1 second.
        dao.store(KeyValueData.builder().key("short-lived").value(new byte[] {5}).ttl(1).build());
        assertNotNull(dao.getValue("short-lived"));
        // 1100 ms outlasts the 1-second time to live by 100 ms.
        Thread.sleep(1100);
        assertNull(dao.getValue("short-lived"));
    }

    private static SearchLogKeyData logKey(long searcherId, String journeyType) {
        // The search id is always 12, so the searcher id and journey type tell the logs apart.
        return SearchLogKeyData.builder().searchId(12).searcherId(searcherId).journeyType(journeyType).build();
    }

    @Test
    void searchLogsReadByJourneyTypeOrOnwardThenReturn() throws Exception {
        SearchLogCacheImpl dao = new SearchLogCacheImpl();
        assertTrue(dao.store(SearchLogCacheData.builder().keyData(logKey(34, "RETURN")).searchLog(List.of("r1")).ttl(60).build()));
        assertTrue(dao.store(SearchLogCacheData.builder().keyData(logKey(34, "ONWARD")).searchLog(List.of("o1", "o2")).ttl(60).build()));

        List<SearchLogCacheData> returnOnly = dao.getResultsFromCache(logKey(34, "RETURN"));
        assertEquals(List.of(List.of("r1")), returnOnly.stream().map(SearchLogCacheData::getSearchLog).collect(Collectors.toList()));
        // With a null journey type both logs come back, ONWARD before RETURN, though RETURN was
        // stored first.
        List<SearchLogCacheData> both = dao.getResultsFromCache(logKey(34, null));
        assertEquals(List.of(List.of("o1", "o2"), List.of("r1")), both.stream().map(SearchLogCacheData::getSearchLog).collect(Collectors.toList()));
        // A searcher with no logs reads as null, not as an empty list.
        assertNull(dao.getResultsFromCache(logKey(35, null)));
    }

    @Test
    void searchLogRefusesInvalidKeyData() {
        SearchLogCacheImpl dao = new SearchLogCacheImpl();
        // A searcher id of -1, an empty journey type and a searcher id of 0 must each be refused
        // with an exception, on store and on read alike.
        assertThrows(Exception.class, () -> dao.store(SearchLogCacheData.builder().keyData(logKey(-1, "ONWARD")).build()));
        assertThrows(Exception.class, () -> dao.store(SearchLogCacheData.builder().keyData(logKey(34, "")).build()));
        assertThrows(Exception.class, () -> dao.getResultsFromCache(logKey(0, "ONWARD")));
    }

    @Test
    void initializerDataReadsBackPerSetNameAndDeletes() {
        ViaInitializerImpl dao = new ViaInitializerImpl();
        dao.store(MapCacheData.builder().data(new byte[] {4, 2}).expiryTime(120).ttl(60).build(), "cities", "fares");
        // Stored under the set name fares and read under FARES, so set names are expected to match
        // whatever their case.
        MapCacheData read = dao.getCacheResult("cities", "FARES").orElseThrow();
        assertArrayEquals(new byte[] {4, 2}, read.getData());
        assertEquals(120, read.getExpiryTime());
        assertNotNull(read.getStoreTime());
        // A null set name reads another set, where nothing was stored yet.
        assertEquals(Optional.empty(), dao.getCacheResult("cities", null));

        dao.store(MapCacheData.builder().data(new byte[] {1}).build(), "cities", null);
        // Data stored with a null set name is expected to read back under VIA_INIT_CACHE.
        assertArrayEquals(new byte[] {1}, dao.getCacheResult("cities", "VIA_INIT_CACHE").orElseThrow().getData());
        dao.deleteKey("cities", "");
        assertEquals(Optional.empty(), dao.getCacheResult("cities", null));
        // The mixed-case name Fares is expected to truncate the fares set.
        dao.deleteAllKeysInSet("Fares");
        assertEquals(Optional.empty(), dao.getCacheResult("cities", "fares"));
    }

    @Test
    void railFaresReadBackTruncatedPerSector() throws Exception {
        RailFareCalendarImpl dao = new RailFareCalendarImpl();
        assertTrue(dao.storeCalendarInformation(Map.of(TimeOfDay.EVENING,
                RailFareCalendarParams.builder().sector("NDLS-BCT").journeyDate(date("2027-03-04")).price(1499.9).build())));
        RailFareCalendarRequest request = RailFareCalendarRequest.builder().source("NDLS").destination("BCT").timeOfDay(TimeOfDay.EVENING.getId()).build();
        // The stored 1499.9 reads back as 1499, so the price is expected to be cut to an integer,
        // not rounded.
        assertEquals(Map.of(date("2027-03-04"), 1499), dao.getCalendarInformation(request));
        request.setTimeOfDay(TimeOfDay.MORNING.getId());
        // Another time of day for the same sector gives an empty map.
        assertEquals(Map.of(), dao.getCalendarInformation(request));
    }

    @Test
    void railFaresReadFromSeveralThreadsAtOnceAgree() throws Exception {
        RailFareCalendarImpl dao = new RailFareCalendarImpl();
        for (int day = 0; day < 60; day++) {
            // Sixty nights from 2027-04-01, priced 1000 plus the day's offset.
            dao.storeCalendarInformation(Map.of(TimeOfDay.NIGHT, RailFareCalendarParams.builder().sector("NDLS-HWH")
                    .journeyDate(date(LocalDate.of(2027, 4, 1).plusDays(day).toString())).price(1000.0 + day).build()));
        }
        RailFareCalendarRequest request = RailFareCalendarRequest.builder().source("NDLS").destination("HWH").timeOfDay(TimeOfDay.NIGHT.getId()).build();
        // A single-threaded read gives the expected map, which must hold all 60 dates.
        Map<Date, Integer> expected = dao.getCalendarInformation(request);
        assertEquals(60, expected.size());
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            Callable<Map<Date, Integer>> read = () -> dao.getCalendarInformation(request);
            // Forty reads on eight threads must each return that same map.
            for (Future<Map<Date, Integer>> result : pool.invokeAll(Collections.nCopies(40, read))) {
                assertEquals(expected, result.get());
            }
        } finally {
            pool.shutdown();
        }
    }
}

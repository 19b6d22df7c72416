package com.pelvevan.flight.seo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;
import com.pelvevan.util.FlightSeoUtils;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import standin.DataApiServer;

/**
 * Runs the templates against the data API stand-in, loaded with the flights.csv of the tests, and
 * a real Redis server.
 */
class FlightSeoJobTest {

    private static final String HEADER =
            "[\"sourceName\",\"destinationName\",\"airlineCode\",\"airlineName\",\"departure\",\"duration\",\"isDomestic\",\"_PARTITIONTIME\"]";
    private static final String DEL_BOM_AI_0600 = "[\"Delhi\",\"Mumbai\",\"AI\",\"Air India\",\"2017-05-09 06:00:00\",130.0,1.0,\"2017-05-09 00:00:00\"]";
    private static final String DEL_BOM_AI_0930 = "[\"Delhi\",\"Mumbai\",\"AI\",\"Air India\",\"2017-05-09 09:30:00\",125.0,1.0,\"2017-05-09 00:00:00\"]";
    private static final String DEL_BOM_AI_1800 = "[\"Delhi\",\"Mumbai\",\"AI\",\"Air India\",\"2017-05-09 18:00:00\",130.0,1.0,\"2017-05-09 00:00:00\"]";
    private static final String DEL_BOM_6E_0930 = "[\"Delhi\",\"Mumbai\",\"6E\",\"IndiGo\",\"2017-05-09 09:30:00\",130.0,1.0,\"2017-05-09 00:00:00\"]";
    /**
     * A link group is a header row and counted rows, closed by one row with the integer count 1
     * that names the next source in alphabetical order: Mumbai after Delhi here, and Pune after
     * Mumbai in TO_MUMBAI.
     */
    private static final String FROM_DELHI =
            "[[\"linkType\",\"destinationName\",\"count\"],[\"from_airport\",\"Mumbai\",4.0],[\"from_airport\",\"O'Hare\",3.0],[\"from_airport\",\"Mumbai\",1]]";
    private static final String TO_MUMBAI =
            "[[\"linkType\",\"sourceName\",\"count\"],[\"to_airport\",\"Delhi\",4.0],[\"to_airport\",\"Pune\",1.0],[\"to_airport\",\"Pune\",1]]";

    private static DataApiServer dataApi;
    private static Jedis redis;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back for the URL.
        dataApi = new DataApiServer(Path.of("src/test/resources/flights.csv"), 0, DataApiServer.TABLE);
        System.setProperty("seo.api.url", "http://127.0.0.1:" + dataApi.getPort() + "/");
        // Same setting names and defaults as the stub CacheFactory, so the test reads the server
        // the job writes to.
        redis = new Jedis(System.getProperty("redis.host", "127.0.0.1"), Integer.getInteger("redis.port", 6379));
    }

    @AfterAll
    static void stop() {
        dataApi.stop();
        redis.close();
    }

    @BeforeEach
    void clearRedis() {
        // Drops every queue and ADDED_SECTOR set, so no test sees sectors recorded by an earlier
        // one.
        redis.keys("SEO_FLIGHT*").forEach(redis::del);
    }

    /**
     * Returns the whole list at the manager's key (range 0 to -1); reparsing each entry yields
     * Gson's compact form, so layout differences in the stored JSON don't affect comparisons.
     */
    private static List<String> run(BaseSeoTemplateManager manager) {
        manager.setTable(DataApiServer.TABLE);
        manager.processData();
        return redis.lrange(manager.getKey(), 0, -1).stream()
                .map(entry -> JsonParser.parseString(entry).toString()).collect(Collectors.toList());
    }

    /**
     * Picks one element of a top-level array field and returns it as compact JSON; for example,
     * field faqData with index 1 is the second FAQ group.
     */
    private static String part(String entry, String field, int index) {
        return JsonParser.parseString(entry).getAsJsonObject().getAsJsonArray(field).get(index).toString();
    }

    /**
     * The set name is SEO_FLIGHT_ADDED_SECTOR_ plus the template's setKey. The list is read after
     * the rerun, so the queue must come back empty, with no entries left from the first run
     * either.
     */
    private static void assertRerunPushesNothing(BaseSeoTemplateManager manager, String setKey, String... recorded) {
        assertEquals(Set.of(recorded), redis.smembers("SEO_FLIGHT_ADDED_SECTOR_" + setKey));
        assertEquals(List.of(), run(manager));
    }

    @Test
    void sourceDestinationTemplateFillsSearchFaqAndLinks() {
        List<String> queue = run(new FlightSeoSrcDestTemplateManager());
        // Two pairs: Delhi to Mumbai first, then Delhi to O'Hare, which are the two pairs the
        // rerun check finds recorded.
        assertEquals(2, queue.size());
        assertEquals("{\"searchResultData\":[" + HEADER + "," + DEL_BOM_AI_0600 + "," + DEL_BOM_6E_0930 + "],"
                     + "\"faqData\":[[[\"faqType\",\"airlineCode\",\"airlineName\",\"departure\"],[\"early_flight\",\"AI\",\"Air India\",\"2017-05-09 06:00:00\"]],"
                     + "[[\"faqType\",\"airlineCode\",\"airlineName\",\"departure\"],[\"last_flight\",\"AI\",\"Air India\",\"2017-05-09 18:00:00\"]],"
                     + "[[\"faqType\",\"count\"],[\"num_flights\",3.0]],"
                     + "[[\"faqType\",\"duration\",\"count\"],[\"duration_faq\",130.0,3.0]],"
                     + "[[\"faqType\",\"airlineName\",\"count\"],[\"all_airlines\",\"Air India\",3.0],[\"all_airlines\",\"IndiGo\",1.0]],"
                     + "[[\"faqType\",\"airlineName\",\"COUNT(*)\"],[\"airline_flight\",\"Air India\",3.0]]],"
                     + "\"interLinkData\":[[[\"linkType\",\"airlineCode\",\"count\"],[\"ailines\",\"AI\",3.0],[\"ailines\",\"6E\",1.0]],"
                     + FROM_DELHI + "," + TO_MUMBAI + "]}", queue.get(0));
        // The second pair's destination has a quote in its name and is not a source.
        assertEquals("[[\"faqType\",\"airlineCode\",\"airlineName\",\"departure\"],[\"last_flight\",\"EK\",\"Emirates\",\"2017-05-09 23:00:00\"]]",
                     part(queue.get(1), "faqData", 1));
        // Its link is the source that follows it alphabetically.
        assertEquals("[[\"linkType\",\"sourceName\",\"count\"],[\"to_airport\",\"Delhi\",3.0],[\"to_airport\",\"Pune\",1.0],[\"to_airport\",\"Pune\",1]]",
                     part(queue.get(1), "interLinkData", 2));
        // Each pair is recorded as source, underscore, destination.
        assertRerunPushesNothing(new FlightSeoSrcDestTemplateManager(), "TEMPLATE_FROM_A_TO_B", "Delhi_Mumbai", "Delhi_O'Hare");
    }

    @Test
    void fromSourceTemplatePushesOneItineraryPerAirline() {
        List<String> queue = run(new FlightSeoFromSrcTemplateManager());
        // One row for each airline on Delhi's routes: AI and 6E to Mumbai, UA and EK to O'Hare,
        // with AI's row being its 06:00 departure.
        assertEquals("{\"searchResultData\":[" + HEADER + "," + DEL_BOM_AI_0600 + ","
                     + "[\"Delhi\",\"O'Hare\",\"UA\",\"United\",\"2017-05-09 04:00:00\",990.0,0.0,\"2017-05-09 00:00:00\"],"
                     + "[\"Delhi\",\"O'Hare\",\"EK\",\"Emirates\",\"2017-05-09 23:00:00\",1020.0,0.0,\"2017-05-09 00:00:00\"],"
                     + DEL_BOM_6E_0930 + "],"
                     + "\"interLinkData\":[" + FROM_DELHI + ","
                     + "[[\"linkType\",\"sourceName\",\"count\"],[\"to_airport\",\"Mumbai\",2.0],[\"to_airport\",\"Mumbai\",1]]]}", queue.get(0));
        assertEquals(2, queue.size());
        assertRerunPushesNothing(new FlightSeoFromSrcTemplateManager(), "TEMPLATE_FROM_A", "Delhi", "Mumbai");
    }

    @Test
    void toDestinationTemplateLinksSourcesAndOnwardAirports() {
        List<String> queue = run(new FlightSeoToDestTemplateManager());
        assertEquals("{\"searchResultData\":[" + HEADER + "," + DEL_BOM_AI_0600 + "," + DEL_BOM_6E_0930 + "],"
                     + "\"interLinkData\":[" + TO_MUMBAI + ","
                     + "[[\"linkType\",\"destinationName\",\"count\"],[\"from_airport\",\"Delhi\",2.0],[\"from_airport\",\"Pune\",1.0],[\"from_airport\",\"Pune\",1]]]}",
                     queue.get(0));
        // O'Hare is no source: its from_airport group is the source that follows it alphabetically alone.
        assertEquals("[[\"from_airport\",\"Pune\",1]]", part(queue.get(1), "interLinkData", 1));
        assertRerunPushesNothing(new FlightSeoToDestTemplateManager(), "TEMPLATE_TO_B", "Mumbai", "O'Hare");
    }

    @Test
    void sourceDestinationAirlineTemplatePushesTheRouteRowsOfTheAirline() {
        // Search rows are all three AI departures on the Delhi to Mumbai route; recorded members
        // join source, destination and airline code, as in Delhi_Mumbai_AI.
        List<String> queue = run(new FlightSeoSrcDestAirlineTemplateManager());
        assertEquals("{\"searchResultData\":[" + HEADER + "," + DEL_BOM_AI_0600 + ","
                     + DEL_BOM_AI_0930 + "," + DEL_BOM_AI_1800 + "],"
                     + "\"interLinkData\":[" + FROM_DELHI + "," + TO_MUMBAI + "]}", queue.get(0));
        assertEquals(2, queue.size());
        // This template sets no setKey of its own.
        assertRerunPushesNothing(new FlightSeoSrcDestAirlineTemplateManager(), "", "Delhi_Mumbai_AI", "Mumbai_Delhi_6E");
    }

    @Test
    void airlineTemplatePushesDomesticThenInternationalRows() {
        List<String> queue = run(new FlightSeoAirlineTemplateManager());
        // Domestic rows (isDomestic 1.0) come before the Delhi to O'Hare row (0.0); top_routes is
        // ordered by count, so Delhi to Mumbai with 3 comes ahead of the two routes with 1.
        assertEquals("{\"searchResultData\":[" + HEADER + "," + DEL_BOM_AI_0600 + ","
                     + DEL_BOM_AI_0930 + "," + DEL_BOM_AI_1800 + ","
                     + "[\"Pune\",\"Mumbai\",\"AI\",\"Air India\",\"2017-05-09 08:00:00\",60.0,1.0,\"2017-05-09 00:00:00\"],"
                     + "[\"Delhi\",\"O'Hare\",\"AI\",\"Air India\",\"2017-05-09 02:00:00\",960.0,0.0,\"2017-05-09 00:00:00\"]],"
                     + "\"interLinkData\":[[[\"linkType\",\"sourceName\",\"destinationName\",\"count\"],[\"top_routes\",\"Delhi\",\"Mumbai\",3.0],"
                     + "[\"top_routes\",\"Pune\",\"Mumbai\",1.0],[\"top_routes\",\"Delhi\",\"O'Hare\",1.0]]]}", queue.get(0));
        assertEquals(2, queue.size());
        assertRerunPushesNothing(new FlightSeoAirlineTemplateManager(), "TEMPLATE_AIRLINE", "AI", "6E");
    }

    @Test
    void lastSourceLinksToTheFirstAndAirlinesOrRoutesMissingFromThePartitionAreSkipped() throws Exception {
        // Zeta, the busiest source, is last alphabetically; its airline BB and the route Alpha to
        // Zeta fly only on another day.
        DataApiServer sparse = new DataApiServer(Path.of("src/test/resources/flights-sparse.csv"), 0, DataApiServer.TABLE);
        System.setProperty("seo.api.url", "http://127.0.0.1:" + sparse.getPort() + "/");
        try {
            List<String> fromSource = run(new FlightSeoFromSrcTemplateManager());
            assertEquals(2, fromSource.size());
            // Zeta is the last source alphabetically, so its link group closes by wrapping round
            // to Alpha, the first source.
            assertEquals("[[\"linkType\",\"destinationName\",\"count\"],[\"from_airport\",\"Alpha\",3.0],[\"from_airport\",\"Alpha\",1]]",
                         part(fromSource.get(0), "interLinkData", 0));
            List<String> toDestination = run(new FlightSeoToDestTemplateManager());
            assertEquals(2, toDestination.size());
            // The second destination's to_airport group has no counted rows, only the closing
            // link.
            assertEquals("[[\"to_airport\",\"Alpha\",1]]", part(toDestination.get(1), "interLinkData", 0));
            List<String> sourceDestination = run(new FlightSeoSrcDestTemplateManager());
            assertEquals(2, sourceDestination.size());
            // The group is kept with its header and no rows, because the flights it would list fly
            // only on another day.
            assertEquals("[[\"faqType\",\"airlineCode\",\"airlineName\",\"departure\"]]", part(sourceDestination.get(1), "faqData", 0));
            assertEquals(2, run(new FlightSeoSrcDestAirlineTemplateManager()).size());
        } finally {
            sparse.stop();
            System.setProperty("seo.api.url", "http://127.0.0.1:" + dataApi.getPort() + "/");
        }
    }

    @Test
    void jobFillsAllFiveQueues() {
        // Runs every template with no arguments; each template type's queue, named SEO_FLIGHT_
        // plus the enum name, must then hold two entries.
        FlightSeoJob.main(new String[0]);
        for (FlightSeoTemplateTypes template : FlightSeoTemplateTypes.values()) {
            assertEquals(2, redis.llen("SEO_FLIGHT_" + template.name()), template.name());
        }
    }

    @Test
    void unreachableDataApiGivesNullAndNoPush() throws Exception {
        // Binding port 0 and closing the socket gives a port that most likely has no listener, so
        // the request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("seo.api.url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        try {
            // getSeoData gives null when the request fails, and the manager then pushes nothing.
            assertNull(FlightSeoUtils.getSeoData("SELECT 1;"));
            assertEquals(List.of(), run(new FlightSeoAirlineTemplateManager()));
        } finally {
            System.setProperty("seo.api.url", "http://127.0.0.1:" + dataApi.getPort() + "/");
        }
    }
}

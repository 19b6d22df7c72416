/*
 * Builds SEO page data for the two busiest source and destination routes. For each route not yet
 * seen, processData fills seoProductData with one itinerary per top airline, seoFaqData with six
 * question groups and interLinkData with three link groups. It then pushes them through the cache
 * access object and records the route key. srcName and destName are shared state: the loop sets
 * them and every query builder reads them, so the three process methods must run after they are
 * set and before pushData. Any exception stops the remaining routes, and the finally block frees
 * the cache object and closes database connections.
 */
package com.pelvevan.flight.seo;

import com.eos.accounts.util.DatabaseUtil;
import com.eos.redis.CacheFactory;
import com.eos.redis.FlightServiceCAO;
import com.pelvevan.bigquery.model.bigquery.BigQueryResponse;
import com.pelvevan.util.FlightSeoUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlightSeoSrcDestTemplateManager extends BaseSeoTemplateManager {
    private static final Logger log = LoggerFactory.getLogger(FlightSeoSrcDestTemplateManager.class);

    public String srcName;

    public String destName;


    /**
     * templateKey and setKey both take the TEMPLATE_FROM_A_TO_B name before deleteKey runs.
     * loadLexoSourceList comes first because processInterLinkData reads lexoSourceList. The
     * ranking query spans the whole table, and LIMIT 2 caps the loop at two routes.
     */
    public void processData() {
        templateKey = FlightSeoTemplateTypes.TEMPLATE_FROM_A_TO_B.name();
        setKey = FlightSeoTemplateTypes.TEMPLATE_FROM_A_TO_B.name();
        FlightServiceCAO cao = CacheFactory.getFlightServiceCAO(true, true);
        try {

            deleteKey(cao);
            loadLexoSourceList();

            String query = "SELECT sourceName, destinationName, count(*) as count FROM `"+table+
                    "` GROUP BY sourceName, destinationName ORDER BY count DESC limit 2;";
            List<List<Object>> rows = FlightSeoUtils.getSeoData(query);
            if (CollectionUtils.isNotEmpty(rows)) {
                for (List<Object> data : rows) {
                    // All three lists are recreated for each route, so each push carries only that
                    // route's data and every empty-list header check starts fresh.
                    seoProductData = new ArrayList<>();
                    seoFaqData = new ArrayList<>();
                    interLinkData = new ArrayList<>();
                    srcName = (String) data.get(0);
                    destName = (String) data.get(1);
                    // The key joins the names with an underscore, so Pune and Goa give Pune_Goa.
                    // addValueInSet rebuilds the key the same way, so both expressions must change
                    // together if the format changes.
                    if (!isValuePresent(cao, StringUtils.join(new String[]{srcName, "_", destName}))) {
                        processSearchResultData();
                        processFaqData();
                        processInterLinkData();
                        pushData(cao);
                        addValueInSet(cao, StringUtils.join(new String[]{srcName, "_", destName}));
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Unable to send request to big query ", ex);
        } finally {
            cao.free();
            DatabaseUtil.closeAllConnections();
        }
    }


    /**
     * Ranks up to ten airlines on the route across the whole table, then fetches one current
     * itinerary per airline in that ranking order. seoProductData therefore keeps the ranking
     * order.
     */
    public void processSearchResultData() {

        String query = "SELECT airlineCode, COUNT(*) AS count FROM `"+table+"` " +
                "WHERE sourceName = '"+literal(srcName)+"' AND destinationName = '"+literal(destName)+"' GROUP BY airlineCode ORDER BY count DESC LIMIT 10;";
        List<List<Object>> rows = FlightSeoUtils.getSeoData(query);
        if (CollectionUtils.isNotEmpty(rows)) {
            for (List<Object> data : rows) {
                getItineraryInformation(srcName, destName, (String) data.get(0));
            }
        }
    }

    /**
     * This query reads only partitionTime, so an airline with no row there adds nothing.
     */
    private void getItineraryInformation(String src, String dest, String airlineCode) {

        String query = "SELECT * FROM `"+table+"` WHERE _PARTITIONTIME = "+partitionTime+" AND sourceName = '"+literal(src)+"' " +
                "AND destinationName = '"+literal(dest)+"' AND airlineCode = '"+literal(airlineCode)+"' LIMIT 1;";
        BigQueryResponse response = FlightSeoUtils.getSeoResponse(query);
        if (CollectionUtils.isEmpty(response.getRows())) {
            return;
        }
        // The header comes from the first airline that has a row, and later airlines add only
        // their row. For example, airlines ranked P, Q and R, where Q has no row, give a header,
        // P's row and R's row.
        if (seoProductData.isEmpty()) {
            seoProductData.add(response.getHeader());
        }
        seoProductData.add(response.getRows().get(0));
    }

    /**
     * Escapes backslashes first and then single quotes, so a quote's added backslash is not
     * doubled. A null value is returned as null.
     */
    private static String literal(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Each FAQ entry is a header followed by result rows, none where the route has no row in
     * partitionTime.
     */
    public void processFaqData() {
        // early_flight gives the route's earliest departure in partitionTime. Its header is added
        // even when no row comes back.
        String query = "SELECT \"early_flight\" AS faqType, airlineCode, airlineName,departure " +
                "FROM `"+table+"` WHERE _PARTITIONTIME = "+partitionTime+" AND sourceName = '"+literal(srcName)+"' " +
                "AND destinationName = '"+literal(destName)+"' ORDER BY departure ASC LIMIT 1;";

        BigQueryResponse response = FlightSeoUtils.getSeoResponse(query);
        List<List<Object>> faq = new ArrayList<>();
        faq.add(response.getHeader());
        if (CollectionUtils.isNotEmpty(response.getRows())) {
            faq.add(response.getRows().get(0));
        }
        seoFaqData.add(faq);

        // last_flight uses the same columns in descending order, which gives the latest departure.
        query = "SELECT \"last_flight\" AS faqType, airlineCode, airlineName,departure " +
                "FROM `"+table+"` WHERE _PARTITIONTIME = "+partitionTime+" AND sourceName = '"+literal(srcName)+"' " +
                "AND destinationName = '"+literal(destName)+"' ORDER BY departure desc LIMIT 1;";

        response = FlightSeoUtils.getSeoResponse(query);
        faq = new ArrayList<>();
        faq.add(response.getHeader());
        if (CollectionUtils.isNotEmpty(response.getRows())) {
            faq.add(response.getRows().get(0));
        }

        seoFaqData.add(faq);

        // num_flights counts distinct HHMM departure times: the inner query groups by time and the
        // outer COUNT counts those groups. Departures at 06:00, 06:00 and 09:30 give the groups
        // 0600 and 0930, so the count is 2. An aggregate without GROUP BY returns one row even
        // over no input, with count 0.
        query = "SELECT \"num_flights\" AS faqType, COUNT(*) AS count FROM " +
                "(SELECT COUNT(*), " +
                "FORMAT_DATETIME(\"%H%M\",DATETIME(TIMESTAMP (departure ))) AS time " +
                "FROM `" + table + "` WHERE sourceName = '" + literal(srcName) + "' " +
                "AND destinationName = '" + literal(destName) + "' AND _PARTITIONTIME = " + partitionTime + " " +
                "GROUP BY time) AS A;";
        response = FlightSeoUtils.getSeoResponse(query);

        faq = new ArrayList<>();
        faq.add(response.getHeader());
        faq.add(response.getRows().get(0));
        seoFaqData.add(faq);

        // duration_faq gives the duration value that occurs most often on the route, with its
        // frequency.
        query = "SELECT \"duration_faq\" AS faqType,duration, COUNT(*) AS count " +
                "FROM `"+table+"` WHERE _PARTITIONTIME = "+partitionTime+" AND sourceName = '"+literal(srcName)+"' " +
                "AND destinationName = '"+literal(destName)+"' GROUP BY duration ORDER BY count DESC limit 1;";
        response  = FlightSeoUtils.getSeoResponse(query);

        faq = new ArrayList<>();
        faq.add(response.getHeader());
        if (CollectionUtils.isNotEmpty(response.getRows())) {
            faq.add(response.getRows().get(0));
        }

        seoFaqData.add(faq);

        // all_airlines gives up to ten airline names ranked by flight count, and every returned
        // row is kept after the header.
        query = "SELECT \"all_airlines\" AS faqType,airlineName, COUNT(*) AS count FROM `"+table+"` " +
                "WHERE _PARTITIONTIME = "+partitionTime+" AND sourceName = '"+literal(srcName)+"' AND destinationName = '"+literal(destName)+"' " +
                "GROUP BY airlineName ORDER BY count DESC LIMIT 10;";
        response  = FlightSeoUtils.getSeoResponse(query);

        faq = new ArrayList<>();
        faq.add(response.getHeader());
        List<List<Object>> rows = response.getRows();
        if (CollectionUtils.isNotEmpty(rows)) {
            for (List<Object> data : rows) {
                faq.add(data);
            }
        }
        seoFaqData.add(faq);

        // airline_flight first collapses each airline's flights to distinct departure times, then
        // counts them per airline and keeps the airline with the most. For example, P at 0600 and
        // 0900 and Q at 0600 give P with 2.
        query = "SELECT  \"airline_flight\" AS faqType, airlineName, COUNT(*) " +
                "FROM (SELECT airlineName, " +
                "FORMAT_DATETIME(\"%H%M\",DATETIME(TIMESTAMP (departure ))) AS time " +
                "FROM `"+table+"` WHERE sourceName = '"+literal(srcName)+"' AND destinationName = '"+literal(destName)+"' AND _PARTITIONTIME = "+partitionTime+" " +
                "GROUP BY time, airlineName) GROUP BY airlineName ORDER BY COUNT(*) DESC LIMIT 1;";

        response = FlightSeoUtils.getSeoResponse(query);

        faq = new ArrayList<>();
        faq.add(response.getHeader());
        if (CollectionUtils.isNotEmpty(response.getRows())) {
            faq.add(response.getRows().get(0));
        }

        seoFaqData.add(faq);


    }


    /**
     * Adds three groups in order: airlines on the route, then from_airport, then to_airport. The
     * airline group holds a header and up to seven rows, or is added as an empty list when the
     * query returns none, and it gets no lexo row. Each airport group merges the domestic and
     * international top fives under one header and ends with a lexo row.
     */
    public void processInterLinkData() {
        String query = "SELECT \"ailines\" AS linkType,airlineCode, COUNT(*) AS count " +
                "FROM `" + table + "` WHERE _PARTITIONTIME =" + partitionTime + " AND sourceName = '" + literal(srcName) + "' " +
                "AND destinationName = '" + literal(destName) + "' GROUP BY airlineCode ORDER BY count DESC LIMIT 7;";
        BigQueryResponse response = FlightSeoUtils.getSeoResponse(query);
        List<List<Object>> linkData = new ArrayList<>();
        List<List<Object>> rows = response.getRows();

        if (CollectionUtils.isNotEmpty(rows)) {
            linkData.add(response.getHeader());
            for (List<Object> data : rows) {
                linkData.add(data);
            }
        }
        interLinkData.add(linkData);

        query = "SELECT \"from_airport\" AS linkType,destinationName, COUNT(*) AS count " +
                "FROM `" + table + "` WHERE _PARTITIONTIME =" + partitionTime + " " +
                "AND sourceName = '" + literal(srcName) + "' AND isDomestic = TRUE GROUP BY destinationName ORDER BY count DESC LIMIT 5;";
        response = FlightSeoUtils.getSeoResponse(query);

        linkData = new ArrayList<>();
        rows = response.getRows();
        if (CollectionUtils.isNotEmpty(rows)) {
            linkData.add(response.getHeader());
            for (List<Object> data : rows) {
                linkData.add(data);
            }
        }


        query = "SELECT \"from_airport\" AS linkType, destinationName, COUNT(*) AS count " +
                "FROM `" + table + "` WHERE _PARTITIONTIME =" + partitionTime + " " +
                "AND sourceName = '" + literal(srcName) + "' AND isDomestic = false " +
                "GROUP BY destinationName ORDER BY count DESC LIMIT 5;";

        response = FlightSeoUtils.getSeoResponse(query);
        rows = response.getRows();
        if (CollectionUtils.isNotEmpty(rows)) {
            // The header is added only when the domestic query returned nothing, since both
            // queries return the same columns.
            if (linkData.isEmpty()) {
                linkData.add(response.getHeader());
            }
            for (List<Object> data : rows) {
                linkData.add(data);
            }
        }
        // A row with the entry after srcName in lexoSourceList and count 1 is always appended,
        // even when both queries returned nothing.
        int index = getNextLexoIndex(srcName);
        List<Object> lexoData = new ArrayList<>();
        lexoData.add("from_airport");
        lexoData.add(lexoSourceList.get(index));
        lexoData.add(1);
        linkData.add(lexoData);

        interLinkData.add(linkData);

        linkData = new ArrayList<>();
        // The to_airport group lists origins with flights into destName and is merged the same
        // way.
        query = "SELECT \"to_airport\" AS linkType, sourceName,count(*) as count " +
                "FROM `" + table + "` WHERE _PARTITIONTIME =" + partitionTime + " " +
                "AND destinationName = '" + literal(destName) + "' AND isDomestic = TRUE " +
                "GROUP BY sourceName ORDER BY count DESC LIMIT 5;";
        response = FlightSeoUtils.getSeoResponse(query);

        rows = response.getRows();
        if (CollectionUtils.isNotEmpty(rows)) {
            linkData.add(response.getHeader());
            for (List<Object> data : rows) {
                linkData.add(data);
            }
        }


        query = "SELECT \"to_airport\" AS linkType, sourceName,count(*) as count " +
                "FROM `" + table + "` WHERE _PARTITIONTIME =" + partitionTime + " AND destinationName = '" + literal(destName) + "' " +
                "AND isDomestic = false GROUP BY sourceName ORDER BY count DESC LIMIT 5;";

        response = FlightSeoUtils.getSeoResponse(query);
        rows = response.getRows();
        if (CollectionUtils.isNotEmpty(rows)) {
            if (linkData.isEmpty()) {
                linkData.add(response.getHeader());
            }
            for (List<Object> data : rows) {
                linkData.add(data);
            }
        }

        // The closing lexo row of this group is keyed on destName, not srcName.
        index = getNextLexoIndex(destName);

        lexoData = new ArrayList<>();
        lexoData.add("to_airport");
        lexoData.add(lexoSourceList.get(index));
        lexoData.add(1);
        linkData.add(lexoData);

        interLinkData.add(linkData);

    }
}

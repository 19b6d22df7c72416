/*
 * Builds one cached page per leading source. processData clears the TEMPLATE_FROM_A queue, loads
 * the sorted source list and takes the two sources with the most rows. For each source not yet in
 * the added-sector set, it gathers one itinerary row per leading airline and two link groups,
 * pushes them, then records the source. The first group lists top destinations from the source and
 * the second lists top sources flying into it. Each group ends with a link to the next source in
 * alphabetical order.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlightSeoFromSrcTemplateManager extends BaseSeoTemplateManager {

    private static final Logger log = LoggerFactory.getLogger(FlightSeoFromSrcTemplateManager.class);
    /**
     * The source being processed. processSearchResultData, getItineraryInformation and
     * processInterLinkData all read it.
     */
    public String srcName;

    @Override
    public void processData() {
        this.templateKey = FlightSeoTemplateTypes.TEMPLATE_FROM_A.name();
        this.setKey = FlightSeoTemplateTypes.TEMPLATE_FROM_A.name();
        FlightServiceCAO cao = CacheFactory.getFlightServiceCAO(true, true);
        try {
            deleteKey(cao);
            // Loaded before the loop because processInterLinkData reads positions from
            // lexoSourceList.
            loadLexoSourceList();
            String query =
                    "SELECT sourceName, COUNT(*) AS count FROM `" + table + "` GROUP BY sourceName ORDER BY count DESC LIMIT 2;";
            List<List<Object>> dataList = FlightSeoUtils.getSeoData(query);
            if (CollectionUtils.isNotEmpty(dataList)) {
                for (List<Object> data : dataList) {
                    // New lists per source, so getItineraryInformation's empty check gives each
                    // page its own single header.
                    this.seoProductData = new ArrayList<>();
                    this.interLinkData = new ArrayList<>();
                    this.srcName = (String) data.get(0);
                    if (!isValuePresent(cao, this.srcName)) {
                        processSearchResultData();
                        processInterLinkData();
                        pushData(cao);
                        // Marked only after the push. An exception ends the loop through the outer
                        // catch, leaving later sources unmarked.
                        addValueInSet(cao, this.srcName);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Unable to process Template 2 ", e);
        } finally {
            cao.free();
            DatabaseUtil.closeAllConnections();
        }
    }

    @Override
    public void processSearchResultData() {
        // Up to ten airlines, most frequent first, and each with a row in the partition adds one
        // itinerary row in that order.
        String query =
                "SELECT airlineCode, COUNT(*) AS count FROM `" + table + "` WHERE sourceName = '" + escapeLiteral(srcName) + "' " +
                        "GROUP BY airlineCode ORDER BY count DESC LIMIT 10;";
        List<List<Object>> dataList = FlightSeoUtils.getSeoData(query);
        if (CollectionUtils.isNotEmpty(dataList)) {
            for (List<Object> data : dataList) {
                getItineraryInformation(srcName, (String) data.get(0));
            }
        }
    }

    /**
     * Takes any one row for the pair, domestic or not, in the current partition.
     */
    private void getItineraryInformation(String src, String airlineCode) {
        String query =
                "SELECT * FROM `" + table + "` WHERE _PARTITIONTIME =" + partitionTime + " AND sourceName = '" + escapeLiteral(src) + "' AND airlineCode = '" + escapeLiteral(airlineCode) + "'  LIMIT 1;";
        BigQueryResponse response = FlightSeoUtils.getSeoResponse(query);
        // An airline with no row in this partition adds nothing. The header is taken from the first
        // response with a row only; later responses add just their first row.
        if (CollectionUtils.isEmpty(response.getRows())) {
            return;
        }
        if (seoProductData.isEmpty()) {
            seoProductData.add(response.getHeader());
        }
        seoProductData.add(response.getRows().get(0));
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added before a quote is
     * not doubled again.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public void processFaqData() {
        super.processFaqData();
    }

    @Override
    public void processInterLinkData() {
        // First group: rows of ("from_airport", destinationName, count), domestic first and then
        // international, up to five each. The header comes from the first query that returns rows.
        String query =
                "SELECT \"from_airport\" AS linkType, destinationName, COUNT(*) AS count FROM `" + table + "` WHERE _PARTITIONTIME =" + partitionTime + " AND sourceName = '" + escapeLiteral(srcName) + "' " +
                        "AND isDomestic = TRUE GROUP BY destinationName ORDER BY count DESC LIMIT 5;";
        BigQueryResponse response = FlightSeoUtils.getSeoResponse(query);
        List<List<Object>> linkData = new ArrayList<>();
        List<List<Object>> dataList = response.getRows();
        if (CollectionUtils.isNotEmpty(dataList)) {
            linkData.add(response.getHeader());
            for (List<Object> data : dataList) {
                linkData.add(data);
            }
        }
        query =
                "SELECT \"from_airport\" AS linkType,destinationName, COUNT(*) AS count FROM `" + table + "` WHERE _PARTITIONTIME =" + partitionTime + " AND sourceName = '" + escapeLiteral(srcName) + "' " +
                        "AND isDomestic = false GROUP BY destinationName ORDER BY count DESC LIMIT 5;";
        response = FlightSeoUtils.getSeoResponse(query);
        dataList = response.getRows();
        if (CollectionUtils.isNotEmpty(dataList)) {
            if (linkData.isEmpty()) {
                linkData.add(response.getHeader());
            }
            for (List<Object> data : dataList) {
                linkData.add(data);
            }
        }

        // link to the source name that follows this one in alphabetical order
        int index = getNextLexoIndex(srcName);
        // This made-up row matches the three-column shape, with a fixed count of 1. It is added
        // even when both queries return nothing, so the group can be this one row with no header.
        List<Object> lexoData = new ArrayList<>();
        lexoData.add("from_airport");
        lexoData.add(lexoSourceList.get(index));
        lexoData.add(1);
        linkData.add(lexoData);
        this.interLinkData.add(linkData);
        // A new list, so the second group shares no rows with the first.
        linkData = new ArrayList<>();
        // Second group: sources whose destinationName equals srcName, in rows of ("to_airport",
        // sourceName, count).
        query = "SELECT \"to_airport\" AS linkType, sourceName, COUNT(*) AS count FROM `" + table + "` WHERE " +
                "_PARTITIONTIME =" + partitionTime + " AND destinationName = '" + escapeLiteral(srcName) + "' AND isDomestic = TRUE GROUP BY sourceName ORDER BY count DESC LIMIT 5;";
        response = FlightSeoUtils.getSeoResponse(query);
        dataList = response.getRows();
        if (CollectionUtils.isNotEmpty(dataList)) {
            linkData.add(response.getHeader());
            for (List<Object> data : dataList) {
                linkData.add(data);
            }
        }
        query = "SELECT \"to_airport\" AS linkType, sourceName, COUNT(*) AS count FROM `" + table + "` WHERE " +
                "_PARTITIONTIME =" + partitionTime + " AND destinationName = '" + escapeLiteral(srcName) + "' AND isDomestic = false GROUP BY sourceName ORDER BY count DESC LIMIT 5;";
        response = FlightSeoUtils.getSeoResponse(query);
        dataList = response.getRows();
        if (CollectionUtils.isNotEmpty(dataList)) {
            if (linkData.isEmpty()) {
                linkData.add(response.getHeader());
            }
            for (List<Object> data : dataList) {
                linkData.add(data);
            }
        }
        // srcName and the list are unchanged, so this gives the same position as the first group's
        // link. Example: with [A, C, E] and srcName C, both groups end with E.
        index = getNextLexoIndex(srcName);
        lexoData = new ArrayList<>();
        lexoData.add("to_airport");
        lexoData.add(lexoSourceList.get(index));
        lexoData.add(1);
        linkData.add(lexoData);
        this.interLinkData.add(linkData);
    }
}

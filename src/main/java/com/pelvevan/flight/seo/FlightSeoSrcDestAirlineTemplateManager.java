/*
 * Builds SEO page data for the two busiest source, destination and airline combinations.
 * processData ranks the combinations and, for each one, fills seoProductData with sample rows and
 * interLinkData with airport link groups, then pushes both through the cache access object. The
 * three public name fields are shared state: processData sets them in the loop and the query
 * builders read them, so processSearchResultData and processInterLinkData must run after they are
 * set and before pushData. A combination whose joined key is already in the cache set is skipped.
 * Any exception ends the run, and the finally block frees the cache object and closes database
 * connections.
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

public class FlightSeoSrcDestAirlineTemplateManager extends BaseSeoTemplateManager {
    private static final Logger log = LoggerFactory.getLogger(FlightSeoSrcDestAirlineTemplateManager.class);

    public String srcName;

    public String destName;

    public String airlineCode;


    /**
     * deleteKey runs before any row is handled. loadLexoSourceList must come before the loop
     * because processInterLinkData reads lexoSourceList. The ranking query groups the whole table
     * with no partition filter, and LIMIT 2 caps the loop at two combinations.
     */
    public void processData() {
        templateKey=FlightSeoTemplateTypes.TEMPLATE_FROM_A_TO_B_AIRLINE.name();
        FlightServiceCAO cao = CacheFactory.getFlightServiceCAO(true, true);
        try {

            deleteKey(cao);
            loadLexoSourceList();
            String query = "SELECT sourceName, destinationName, airlineCode, COUNT(*) AS count FROM `"+table+
                    "` GROUP BY sourceName, destinationName, airlineCode ORDER BY count DESC LIMIT 2;";
            List<List<Object>> rows = FlightSeoUtils.getSeoData(query);
            if (CollectionUtils.isNotEmpty(rows)) {
                for (List<Object> data : rows) {
                    // The lists are new for each combination, so one page's rows never reach the
                    // next push, and the empty-list header check in processSearchResultData starts
                    // fresh.
                    seoProductData = new ArrayList<>();
                    interLinkData = new ArrayList<>();
                    srcName = (String) data.get(0);
                    destName = (String) data.get(1);
                    airlineCode = (String) data.get(2);
                    // StringUtils.join with no separator concatenates the five parts and treats a
                    // null element as empty. For example, Pune, Goa and XY give Pune_Goa_XY. The
                    // same key is checked before the work and recorded after pushData.
                    String value = StringUtils.join(new String[]{srcName, "_", destName, "_", airlineCode});
                    if (!isValuePresent(cao, value)) {
                        processSearchResultData();
                        processInterLinkData();
                        pushData(cao);
                        // The key is recorded only after pushData returns. If any earlier step
                        // throws, this key stays unrecorded and no later combination in this run
                        // is processed.
                        addValueInSet(cao, value);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Unable to process template 4 ", ex);
        } finally {
            cao.free();
            DatabaseUtil.closeAllConnections();
        }
    }


    /**
     * Takes up to ten raw rows for the current combination, with no partitionTime filter, unlike
     * the link queries. seoProductData is new for each combination, so the header always goes in
     * first, even when no rows come back. The result is a header plus 0 to 10 rows.
     */
    public void processSearchResultData() {

        String query = "SELECT * FROM `"+table+"` WHERE sourceName = '"+literal(srcName)+"' AND destinationName = '"+literal(destName)+"' AND airlineCode = '"+literal(airlineCode)+"' LIMIT 10;";
        BigQueryResponse response = FlightSeoUtils.getSeoResponse(query);
        if (seoProductData.isEmpty()) {
            seoProductData.add(response.getHeader());
        }
        List<List<Object>> rows = response.getRows();

        if (CollectionUtils.isNotEmpty(rows)) {
            for (List<Object> data : rows) {
                seoProductData.add(data);
            }
        }

    }

    public void processFaqData() {

    }

    /**
     * Backslashes are doubled before single quotes are escaped. In the reverse order, the
     * backslash added before a quote would itself be doubled and the quote would close the
     * literal. St John's becomes St John\'s, and a\b becomes a\\b. A null value is returned as
     * null, which string concatenation writes as the text null.
     */
    private static String literal(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }


    /**
     * Adds two groups to interLinkData, from_airport first and then to_airport. Each group merges
     * the top five domestic and top five international matches in partitionTime under one header,
     * then a lexo row, so it holds at most a header plus 11 rows. For example, 3 domestic and 2
     * international rows give a header, 5 rows and the lexo row.
     */
    public void processInterLinkData() {

        String query = "SELECT \"from_airport\" AS linkType, destinationName, COUNT(*) AS count " +
                "FROM `"+table+"` WHERE _PARTITIONTIME = "+partitionTime+" AND sourceName = '"+literal(srcName)+"' AND isDomestic = TRUE " +
                "GROUP BY destinationName ORDER BY count DESC LIMIT 5;";
        BigQueryResponse response = FlightSeoUtils.getSeoResponse(query);
        List<List<Object>> linkData = new ArrayList<>();
        List<List<Object>> rows = response.getRows();

        if (CollectionUtils.isNotEmpty(rows)) {
            linkData.add(response.getHeader());
            for (List<Object> data : rows) {
                linkData.add(data);
            }
        }
        query = "SELECT \"from_airport\" AS linkType,destinationName, COUNT(*) AS count " +
                "FROM `"+table+"` WHERE _PARTITIONTIME = "+partitionTime+" AND sourceName = '"+literal(srcName)+"' AND isDomestic = false " +
                "GROUP BY destinationName ORDER BY count DESC LIMIT 5;";

        response = FlightSeoUtils.getSeoResponse(query);
        rows = response.getRows();
        if (CollectionUtils.isNotEmpty(rows)) {
            // The header is added only if the domestic query returned nothing. Both queries select
            // the same three columns, so one header serves both.
            if (linkData.isEmpty()) {
                linkData.add(response.getHeader());
            }
            for (List<Object> data : rows) {
                linkData.add(data);
            }
        }
        // Appends the entry that follows srcName in lexoSourceList, with a fixed count of 1. It
        // is added even when both queries return nothing, and then the group has no header.
        int index = getNextLexoIndex(srcName);
        List<Object> lexoData = new ArrayList<>();
        lexoData.add("from_airport");
        lexoData.add(lexoSourceList.get(index));
        lexoData.add(1);
        linkData.add(lexoData);

        interLinkData.add(linkData);

        linkData = new ArrayList<>();
        // This second group lists origins with flights into destName and is built the same way as
        // the first.
        query = "SELECT \"to_airport\" AS linkType, sourceName,count(*) as count " +
                "FROM `"+table+"` WHERE _PARTITIONTIME = "+partitionTime+" AND destinationName = '"+literal(destName)+"' AND isDomestic = TRUE " +
                "GROUP BY sourceName ORDER BY count DESC LIMIT 5;";
        response = FlightSeoUtils.getSeoResponse(query);

        linkData = new ArrayList<>();
        rows = response.getRows();
        if (CollectionUtils.isNotEmpty(rows)) {
            linkData.add(response.getHeader());
            for (List<Object> data : rows) {
                linkData.add(data);
            }
        }


        query = "SELECT \"to_airport\" AS linkType, sourceName,count(*) as count " +
                "FROM `"+table+"` WHERE _PARTITIONTIME = "+partitionTime+" AND destinationName = '"+literal(destName)+"' AND isDomestic = false " +
                "GROUP BY sourceName ORDER BY count DESC LIMIT 5;";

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

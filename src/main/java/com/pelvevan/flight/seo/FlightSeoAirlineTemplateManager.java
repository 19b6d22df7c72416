/*
 * Builds one cached page per leading airline. processData clears the TEMPLATE_AIRLINE queue and
 * takes the two airline codes with the most rows. For each code not yet in the added-sector set,
 * it collects domestic and international sample rows plus top-route links, pushes them as one
 * response, then records the code. The set is not cleared, so a code handled in an earlier run is
 * skipped. The cache handle is freed and database connections are closed in finally, whether or
 * not a step fails.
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

public class FlightSeoAirlineTemplateManager extends BaseSeoTemplateManager {

    private static final Logger log = LoggerFactory.getLogger(FlightSeoAirlineTemplateManager.class);
    /**
     * The code being processed. It is set before processSearchResultData and processInterLinkData
     * run, and both read it.
     */
    public String airlineCode;

    @Override
    public void processData() {
        this.templateKey = FlightSeoTemplateTypes.TEMPLATE_AIRLINE.name();
        this.setKey = FlightSeoTemplateTypes.TEMPLATE_AIRLINE.name();
        FlightServiceCAO cao = CacheFactory.getFlightServiceCAO(true, true);
        try {
            deleteKey(cao);
            String query =
                    "SELECT airlineCode, COUNT(*) AS count FROM `" + table + "` GROUP BY airlineCode ORDER BY count DESC LIMIT 2;";
            List<List<Object>> dataList = FlightSeoUtils.getSeoData(query);
            if (CollectionUtils.isNotEmpty(dataList)) {
                for (List<Object> data : dataList) {
                    // Fresh lists per code, so each page starts empty and the header check in
                    // processSearchResultData adds exactly one header.
                    this.seoProductData = new ArrayList<>();
                    this.interLinkData = new ArrayList<>();
                    this.airlineCode = (String) data.get(0);
                    if (!isValuePresent(cao, this.airlineCode)) {
                        processSearchResultData();
                        processInterLinkData();
                        pushData(cao);
                        // An exception anywhere ends the loop through the outer catch. Codes after
                        // it stay unmarked and unpushed.
                        addValueInSet(cao, this.airlineCode);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Unable to send request to big query ", e);
        } finally {
            cao.free();
            DatabaseUtil.closeAllConnections();
        }

    }

    @Override
    public void processSearchResultData() {
        String query =
                "SELECT * FROM `" + table + "` WHERE _PARTITIONTIME = " + partitionTime + " AND airlineCode = '" + escapeLiteral(airlineCode) + "' AND isDomestic = true LIMIT 5;";
        BigQueryResponse response = FlightSeoUtils.getSeoResponse(query);
        List<List<Object>> dataList = response.getRows();

        // The header is added even when the domestic query returns no rows. The page then always
        // starts with one header row followed by up to ten data rows, five domestic and then five
        // international.
        if (seoProductData.isEmpty()) {
            seoProductData.add(response.getHeader());
        }

        if (CollectionUtils.isNotEmpty(dataList)) {
            for (List<Object> data : dataList) {
                seoProductData.add(data);
            }
        }

        query =
                "SELECT * FROM `" + table + "` WHERE _PARTITIONTIME = " + partitionTime + " AND airlineCode = '" + escapeLiteral(airlineCode) + "' AND isDomestic = false LIMIT 5;";
        response = FlightSeoUtils.getSeoResponse(query);
        dataList = response.getRows();

        if (seoProductData.isEmpty()) {
            seoProductData.add(response.getHeader());
        }

        if (CollectionUtils.isNotEmpty(dataList)) {
            for (List<Object> data : dataList) {
                seoProductData.add(data);
            }
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added before a quote is
     * not doubled again. Example: a'b becomes a\'b.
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

    /**
     * Builds a single link group of top_routes rows (linkType, sourceName, destinationName,
     * count), counted over the whole table with no partition filter. The header comes from
     * whichever query first returns rows, then up to five domestic and five international routes
     * follow. With no rows from either query, an empty group is still added.
     */
    @Override
    public void processInterLinkData() {
        String query =
                "SELECT \"top_routes\" AS linkType, sourceName,destinationName, COUNT(*) AS count FROM `" + table + "` " +
                        "WHERE airlineCode = '" + escapeLiteral(airlineCode) + "' AND isDomestic = true GROUP BY sourceName,destinationName ORDER BY count DESC LIMIT 5;";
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
                "SELECT \"top_routes\" AS linkType, sourceName,destinationName, COUNT(*) AS count FROM `" + table + "` " +
                        "WHERE airlineCode = '" + escapeLiteral(airlineCode) + "' AND isDomestic = false GROUP BY sourceName,destinationName ORDER BY count DESC LIMIT 5;";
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
        this.interLinkData.add(linkData);
    }
}

/*
 * Builds SEO page data for the two busiest destinations. For each destination not yet seen,
 * processData fills seoProductData with one current itinerary per top airline flying there and
 * interLinkData with two airport link groups. It then pushes them through the cache access object
 * and records the destination. destName is shared state: the loop sets it and every query builder
 * reads it, so processSearchResultData and processInterLinkData must run after it is set and
 * before pushData. The dedup key is destName itself. Any exception stops the remaining
 * destinations, and the finally block frees the cache object and closes database connections.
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

public class FlightSeoToDestTemplateManager extends BaseSeoTemplateManager {
    private static final Logger log = LoggerFactory.getLogger(FlightSeoToDestTemplateManager.class);

    public String destName;


    /**
     * loadLexoSourceList runs before the loop because processInterLinkData reads lexoSourceList.
     * The ranking query spans the whole table, and LIMIT 2 caps the loop.
     */
    public void processData() {
        templateKey=FlightSeoTemplateTypes.TEMPLATE_TO_B.name();
        setKey =FlightSeoTemplateTypes.TEMPLATE_TO_B.name();

        FlightServiceCAO cao = CacheFactory.getFlightServiceCAO(true, true);
        try{
            deleteKey(cao);
            loadLexoSourceList();
            String query = "SELECT destinationName, COUNT(*) AS count FROM `"+table+"` "+
                    "GROUP BY destinationName ORDER BY count DESC LIMIT 2;";
            List<List<Object>> rows = FlightSeoUtils.getSeoData(query);
            if(CollectionUtils.isNotEmpty(rows)){
                for(List<Object> data : rows){
                    // The lists are new for each destination, so each push holds only that
                    // destination's rows and the empty-list header check starts fresh.
                    seoProductData = new ArrayList<>();
                    interLinkData = new ArrayList<>();
                    destName=(String)data.get(0);
                    if(!isValuePresent(cao, destName)){
                        processSearchResultData();
                        processInterLinkData();
                        pushData(cao);
                        // The destination is recorded only after pushData. An exception earlier
                        // leaves it unrecorded and ends the loop.
                        addValueInSet(cao, destName);
                    }
                }
            }
        }catch(Exception ex){
            log.error("Unable to process template 3 ", ex);
        }finally {
            cao.free();
            DatabaseUtil.closeAllConnections();
        }
    }


    /**
     * Ranks up to ten airlines by flights into destName from any origin across the whole table.
     * Each airline is then looked up in partitionTime in ranking order.
     */
    public void processSearchResultData() {
        String query = "SELECT airlineCode, COUNT(*) AS count FROM `"+table+"` " +
                "WHERE destinationName = '"+literal(destName)+"' GROUP BY airlineCode ORDER BY count DESC LIMIT 10;";
        List<List<Object>> rows = FlightSeoUtils.getSeoData(query);
        if (CollectionUtils.isNotEmpty(rows)) {
            for (List<Object> data : rows) {
                getItineraryInformation(destName, (String) data.get(0));
            }
        }
    }

    /**
     * Reads only partitionTime, so an airline with no row there adds nothing.
     */
    private void getItineraryInformation(String dest, String airlineCode) {
        String query = "SELECT * FROM `"+table+"` WHERE _PARTITIONTIME = "+partitionTime+"" +
                " AND destinationName = '"+literal(dest)+"' AND airlineCode = '"+literal(airlineCode)+"' LIMIT 1;";
        BigQueryResponse response = FlightSeoUtils.getSeoResponse(query);
        if (CollectionUtils.isEmpty(response.getRows())) {
            return;
        }
        // The header comes from the first airline that has a row, followed by one row per airline
        // that has one.
        if (seoProductData.isEmpty()) {
            seoProductData.add(response.getHeader());
        }
        seoProductData.add(response.getRows().get(0));
    }

    public void processFaqData() {

    }

    /**
     * Doubles backslashes before escaping single quotes, so a quote's added backslash stays
     * single. A null value is returned as null.
     */
    private static String literal(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Builds two groups. The to_airport group lists origins flying into destName, and the
     * from_airport group lists destinations reached from destName, with destName used as
     * sourceName. Each group merges the top five domestic and international rows under one header
     * and ends with a lexo row, so it holds at most a header plus 11 rows.
     */
    public void processInterLinkData(){
        String query = "SELECT \"to_airport\" AS linkType, sourceName, COUNT(*) AS count FROM `"+table+"` " +
                "WHERE _PARTITIONTIME ="+partitionTime+" AND destinationName = '"+literal(destName)+"' AND isDomestic = TRUE " +
                "GROUP BY sourceName ORDER BY count DESC LIMIT 5;";
        BigQueryResponse response = FlightSeoUtils.getSeoResponse(query);
        List<List<Object>> linkData = new ArrayList<>();
        List<List<Object>> rows = response.getRows();

        if (CollectionUtils.isNotEmpty(rows)) {
            linkData.add(response.getHeader());
            for(List<Object> data : rows){
                linkData.add(data);
            }
        }

        query = "SELECT \"to_airport\" AS linkType, sourceName, COUNT(*) AS count FROM `"+table+"` " +
                "WHERE _PARTITIONTIME ="+partitionTime+" " +
                "AND destinationName = '"+literal(destName)+"' AND isDomestic = false " +
                "GROUP BY sourceName ORDER BY count DESC LIMIT 5;";

        response = FlightSeoUtils.getSeoResponse(query);
        rows = response.getRows();
        if (CollectionUtils.isNotEmpty(rows)) {
            // The header is added only if the domestic query found nothing.
            if(linkData.isEmpty()) {
                linkData.add(response.getHeader());
            }
            for(List<Object> data : rows){
                linkData.add(data);
            }
        }

        // Adds the entry after destName in lexoSourceList with count 1, even when no rows came
        // back.
        int index = getNextLexoIndex(destName);

        List<Object> lexoData = new ArrayList<>();
        lexoData.add("to_airport");
        lexoData.add(lexoSourceList.get(index));
        lexoData.add(1);
        linkData.add(lexoData);

        interLinkData.add(linkData);

        linkData = new ArrayList<>();
        query = "SELECT \"from_airport\" AS linkType, destinationName, COUNT(*) AS count " +
                "FROM `"+table+"` WHERE _PARTITIONTIME ="+partitionTime+" AND sourceName = '"+literal(destName)+"' " +
                "AND isDomestic = true GROUP BY destinationName ORDER BY count DESC LIMIT 5;";

        response = FlightSeoUtils.getSeoResponse(query);
        rows = response.getRows();

        if (CollectionUtils.isNotEmpty(rows)) {
            linkData.add(response.getHeader());
            for(List<Object> data : rows){
                linkData.add(data);
            }
        }

        query = "SELECT \"from_airport\" AS linkType, destinationName, COUNT(*) AS count " +
                "FROM `"+table+"` WHERE _PARTITIONTIME ="+partitionTime+" AND sourceName = '"+literal(destName)+"' " +
                "AND isDomestic = false GROUP BY destinationName ORDER BY count DESC LIMIT 5;";

        response = FlightSeoUtils.getSeoResponse(query);
        rows = response.getRows();
        if (CollectionUtils.isNotEmpty(rows)) {
            if(linkData.isEmpty()) {
                linkData.add(response.getHeader());
            }
            for(List<Object> data : rows){
                linkData.add(data);
            }
        }
        // The index is computed from destName again, so both groups end with the same
        // lexoSourceList entry, labelled to_airport in the first and from_airport here.
        index = getNextLexoIndex(destName);

        lexoData = new ArrayList<>();
        lexoData.add("from_airport");
        lexoData.add(lexoSourceList.get(index));
        lexoData.add(1);
        linkData.add(lexoData);
        interLinkData.add(linkData);

    }

}

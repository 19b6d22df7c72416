/*
 * Sends a query to a remote data API over HTTP and returns the parsed reply, with a retrying
 * wrapper for callers. getResponse builds the request, posts it as JSON through the HttpUtils
 * builder with a fixed header set, and turns any failure into null. getSeoData and getSeoResponse
 * each call getResponse up to twice and log an error and return null if both attempts give
 * nothing; getSeoData returns only the rows.
 */
package com.pelvevan.util;

import com.google.gson.Gson;
import com.pelvevan.bigquery.model.bigquery.BigQueryRequest;
import com.pelvevan.bigquery.model.bigquery.BigQueryResponse;
import com.pelvevan.bigquery.util.BigQueryUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlightSeoUtils {
    private static final Logger log = LoggerFactory.getLogger(FlightSeoUtils.class);
    /**
     * The default address of the data API; the setting seo.api.url points the job elsewhere.
     */
    private static final String URL = "https://dataengapi.example/apiv1/fetch/data";

    public static BigQueryResponse getResponse(String query) {
        BigQueryRequest request = new BigQueryRequest();
        // The query is placed in the request only after passing through BigQueryUtility.encrypt,
        // not as given.
        request.setQuery(BigQueryUtility.encrypt(query));
        request.setLegacySQLUsed(false);
        BigQueryResponse response = null;
        try {
            // The property is read on every call, so setting seo.api.url at runtime affects later
            // calls; an empty Optional from the HTTP call makes get() throw
            // NoSuchElementException, which the catch below turns into a null result.
            response = HttpUtils.builder().urlString(System.getProperty("seo.api.url", URL)).headerParams(getHeader())
                    .requestMethod(HttpUtils.REQ_METHOD_POST).postData(new Gson().toJson(request)).build()
                    .getExternalAPIResponse(BigQueryResponse.class).get();
        } catch (Exception e) {
            log.error("Unable to get data ", e);
        }
        return response;
    }

    private static Map<String, String> getHeader(){
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json");
        headerMap.put("x-forwarded-proto", "https");
        headerMap.put("Via-Access-Token","1111111");
        headerMap.put("is_mobile_application", "true");
        return headerMap;
    }

    public static List<List<Object>> getSeoData(String query) {
        int numTry = 0;
        BigQueryResponse bqResponse = null;
        // Two attempts at most: a null first reply makes numTry 1 and triggers one more call, and
        // a second null ends the loop with numTry 2.
        while (bqResponse == null && numTry < 2) {
            bqResponse = getResponse(query);
            if (bqResponse != null)
                return bqResponse.getRows();
            numTry++;
        }
        log.error("No bq response for query {}", query);
        return null;
    }

    public static BigQueryResponse getSeoResponse(String query) {
        int numTry = 0;
        BigQueryResponse bqResponse = null;
        while (bqResponse == null && numTry < 2) {
            bqResponse = getResponse(query);
            if (bqResponse != null)
                return bqResponse;
            numTry++;
        }
        log.error("No bq response for query {}", query);
        return null;
    }



}

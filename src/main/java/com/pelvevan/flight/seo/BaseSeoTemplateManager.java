/*
 * Provides the shared state and cache steps for building flight pages and publishing them to the
 * cache. Each subclass overrides processData and sets templateKey and setKey. It fills
 * seoProductData and interLinkData for one value at a time, then calls pushData to queue them
 * under SEO_FLIGHT_<templateKey>. After that it records the value in the set
 * SEO_FLIGHT_ADDED_SECTOR_<setKey>, and isValuePresent checks this set so the value is skipped
 * later. process runs five managers in turn on one table, each as a new instance with its own
 * state.
 */
package com.pelvevan.flight.seo;

import com.eos.redis.AbstractCacheAccessObject;
import com.pelvevan.enums.RedisPrefixes;
import com.pelvevan.util.FlightSeoUtils;
import com.pelvevan.util.RedisUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseSeoTemplateManager {
    private static final Logger log = LoggerFactory.getLogger(BaseSeoTemplateManager.class);

    /**
     * Search-result rows for the value being processed. Subclasses replace this list per value and
     * put a header row before the data rows.
     */
    protected List<List<Object>>             seoProductData;
    protected List<List<List<Object>>>       seoFaqData;
    /**
     * Link groups for the value being processed. Each group is a list of rows, and a header row is
     * placed first when the group has any query rows.
     */
    protected List<List<List<Object>>>       interLinkData;
    public    String                         table;
    /**
     * A SQL expression spliced unquoted into every _PARTITIONTIME filter, so it must stay valid
     * SQL and not a plain date string.
     */
    public    String                         partitionTime = "TIMESTAMP('2017-05-09')";
    /**
     * Names the queue through getKey. setKey names the set of values already handled.
     */
    public    String                         templateKey;
    public    String                         setKey;
    public    List<String>                   lexoSourceList;

    /**
     * These four hooks do nothing here, and each subclass overrides the ones it needs.
     */
    public void processData() {

    }

    public void processSearchResultData() {

    }

    public void processFaqData() {

    }

    public void processInterLinkData() {

    }

    /**
     * Example: templateKey TEMPLATE_AIRLINE gives "SEO_FLIGHT_TEMPLATE_AIRLINE". StringUtils.join
     * turns a null templateKey into an empty string, giving "SEO_FLIGHT_".
     */
    public String getKey() {
        return StringUtils.join(RedisPrefixes.SEO_FLIGHT.getPrefix(), "_", templateKey);
    }

    /**
     * Clears only the queue, so pages pushed in this run do not follow old ones. The added-sector
     * set is left untouched.
     */
    public void deleteKey(AbstractCacheAccessObject cao) {
        RedisUtility.deleteKey(cao, getKey());
    }

    /**
     * Wraps the current list references into one response. faqData is whatever seoFaqData holds,
     * and that is null unless something set it.
     */
    public void pushData(AbstractCacheAccessObject cao) {
        RedisUtility.pushValueInQueue(cao, getKey(),
                                      FlightSeoResponse.builder().searchResultData(seoProductData).faqData(seoFaqData)
                                              .interLinkData(interLinkData).build());
    }

    /**
     * Each manager is a new object, so its table, keys and data never touch this instance. An
     * exception in one manager skips the managers after it.
     */
    public void process() {
        String environment = "ph";
        String tableName = StringUtils.join("example-project-000000.SeoData.", environment, "_flightData");
        try {
            BaseSeoTemplateManager baseSeoTemplateManager = new FlightSeoSrcDestTemplateManager();
            baseSeoTemplateManager.setTable(tableName);
            baseSeoTemplateManager.processData();

            baseSeoTemplateManager = new FlightSeoFromSrcTemplateManager();
            baseSeoTemplateManager.setTable(tableName);
            baseSeoTemplateManager.processData();

            baseSeoTemplateManager = new FlightSeoToDestTemplateManager();
            baseSeoTemplateManager.setTable(tableName);
            baseSeoTemplateManager.processData();

            baseSeoTemplateManager = new FlightSeoSrcDestAirlineTemplateManager();
            baseSeoTemplateManager.setTable(tableName);
            baseSeoTemplateManager.processData();

            baseSeoTemplateManager = new FlightSeoAirlineTemplateManager();
            baseSeoTemplateManager.setTable(tableName);
            baseSeoTemplateManager.processData();
        } catch (Exception e) {
            log.error("Unable to process seo data for table {}, template {}", table, templateKey, e);
        }
    }

    /**
     * The set key uses name(), which here is the same text as the prefix. Example: setKey
     * TEMPLATE_AIRLINE gives "SEO_FLIGHT_ADDED_SECTOR_TEMPLATE_AIRLINE".
     */
    public boolean isValuePresent(AbstractCacheAccessObject cao, String value) {
        return cao.sismember(StringUtils.join(RedisPrefixes.SEO_FLIGHT_ADDED_SECTOR.name(), "_", setKey), value);
    }

    /**
     * Callers add a value only after its data is pushed. A run that fails earlier therefore leaves
     * the value unmarked.
     */
    public void addValueInSet(AbstractCacheAccessObject cao, String value) {
        cao.addInSet(StringUtils.join(RedisPrefixes.SEO_FLIGHT_ADDED_SECTOR.name(), "_", setKey), value);
    }

    /**
     * Loads all distinct source names of the table in ascending order.
     */
    public void loadLexoSourceList() {
        // Must run before any lookup by position in lexoSourceList. Null names are dropped, so
        // positions follow only the non-null names in ascending order.
        String query = "SELECT sourceName FROM `" + table + "` GROUP BY sourceName ORDER BY sourceName ASC;";
        List<List<Object>> dataList = FlightSeoUtils.getSeoData(query);
        lexoSourceList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(dataList)) {
            for (List<Object> data : dataList) {
                if (data.get(0) != null) {
                    lexoSourceList.add((String) data.get(0));
                }
            }
        }
    }

    /**
     * Position in lexoSourceList of the name that follows value in ascending order: the next
     * entry, or for a value not in the list the first entry above it. The last entry is followed
     * by the first.
     */
    public int getNextLexoIndex(String value) {
        // binarySearch needs the list sorted in Java's natural String order. Example with [A, C,
        // E]: C is found at 1, giving 2 (E). E is found at 2, giving 3 % 3 = 0 (A). B is absent,
        // so search returns -2, giving insertion point 1 (C). F is absent, so search returns -4,
        // giving 3 % 3 = 0 (A). A null value sorts first, giving 0. An empty list makes % throw
        // ArithmeticException.
        int index = Collections.binarySearch(lexoSourceList, value, Comparator.nullsFirst(Comparator.naturalOrder()));
        return (index < 0 ? -index - 1 : index + 1) % lexoSourceList.size();
    }

    public List<List<Object>> getSeoProductData() {
        return seoProductData;
    }

    public List<List<List<Object>>> getSeoFaqData() {
        return seoFaqData;
    }

    public List<List<List<Object>>> getInterLinkData() {
        return interLinkData;
    }

    public String getTable() {
        return table;
    }

    public String getPartitionTime() {
        return partitionTime;
    }

    public String getTemplateKey() {
        return templateKey;
    }

    public String getSetKey() {
        return setKey;
    }

    public List<String> getLexoSourceList() {
        return lexoSourceList;
    }

    public void setSeoProductData(List<List<Object>> seoProductData) {
        this.seoProductData = seoProductData;
    }

    public void setSeoFaqData(List<List<List<Object>>> seoFaqData) {
        this.seoFaqData = seoFaqData;
    }

    public void setInterLinkData(List<List<List<Object>>> interLinkData) {
        this.interLinkData = interLinkData;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setPartitionTime(String partitionTime) {
        this.partitionTime = partitionTime;
    }

    public void setTemplateKey(String templateKey) {
        this.templateKey = templateKey;
    }

    public void setSetKey(String setKey) {
        this.setKey = setKey;
    }

    /**
     * Any list given here must keep ascending natural order, or getNextLexoIndex returns wrong
     * positions.
     */
    public void setLexoSourceList(List<String> lexoSourceList) {
        this.lexoSourceList = lexoSourceList;
    }
}

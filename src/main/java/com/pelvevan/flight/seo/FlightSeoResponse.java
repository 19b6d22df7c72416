/*
 * Holds one page's payload: search-result rows, plus FAQ groups and link groups, each group a list
 * of rows. The nested builder passes its three fields to the package-private constructor, so code
 * outside the package creates instances through builder(). Neither the builder nor the constructor
 * copies the lists, so the response keeps the caller's own list objects.
 */
package com.pelvevan.flight.seo;

import java.util.List;

public class FlightSeoResponse {

    private List<List<Object>>       searchResultData;
    private List<List<List<Object>>> faqData;
    private List<List<List<Object>>> interLinkData;

    FlightSeoResponse(List<List<Object>> searchResultData, List<List<List<Object>>> faqData,
                      List<List<List<Object>>> interLinkData) {
        this.searchResultData = searchResultData;
        this.faqData = faqData;
        this.interLinkData = interLinkData;
    }

    public static FlightSeoResponseBuilder builder() {
        return new FlightSeoResponseBuilder();
    }

    public List<List<Object>> getSearchResultData() {
        return searchResultData;
    }

    public List<List<List<Object>>> getFaqData() {
        return faqData;
    }

    public List<List<List<Object>>> getInterLinkData() {
        return interLinkData;
    }

    /**
     * These setters replace a list after building. They do not touch the builder or other
     * responses.
     */
    public void setSearchResultData(final List<List<Object>> searchResultData) {
        this.searchResultData = searchResultData;
    }

    public void setFaqData(final List<List<List<Object>>> faqData) {
        this.faqData = faqData;
    }

    public void setInterLinkData(final List<List<List<Object>>> interLinkData) {
        this.interLinkData = interLinkData;
    }

    /**
     * Each setter returns the builder for chaining, and fields never set stay null. Each build
     * call returns a new response that shares the same list references.
     */
    public static class FlightSeoResponseBuilder {
        private List<List<Object>>       searchResultData;
        private List<List<List<Object>>> faqData;
        private List<List<List<Object>>> interLinkData;

        FlightSeoResponseBuilder() {
        }

        public FlightSeoResponseBuilder searchResultData(final List<List<Object>> searchResultData) {
            this.searchResultData = searchResultData;
            return this;
        }

        public FlightSeoResponseBuilder faqData(final List<List<List<Object>>> faqData) {
            this.faqData = faqData;
            return this;
        }

        public FlightSeoResponseBuilder interLinkData(final List<List<List<Object>>> interLinkData) {
            this.interLinkData = interLinkData;
            return this;
        }

        public FlightSeoResponse build() {
            return new FlightSeoResponse(searchResultData, faqData, interLinkData);
        }

        /**
         * Prints each list through its own toString. This describes only the builder, not any
         * built response.
         */
        @Override
        public String toString() {
            return "FlightSeoResponse.FlightSeoResponseBuilder(searchResultData=" + this.searchResultData + ", faqData=" + this.faqData + ", interLinkData=" + this.interLinkData + ")";
        }
    }
}

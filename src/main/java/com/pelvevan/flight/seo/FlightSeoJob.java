package com.pelvevan.flight.seo;

/**
 * Starts the SEO data job: all five templates, one after another.
 */
public class FlightSeoJob {

    public static void main(String[] args) {
        new BaseSeoTemplateManager().process();
    }
}

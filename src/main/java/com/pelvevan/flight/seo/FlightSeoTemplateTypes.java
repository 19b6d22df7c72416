/*
 * Lists five SEO template kinds, and the managers store a constant's name() in templateKey.
 */
package com.pelvevan.flight.seo;

public enum FlightSeoTemplateTypes {
    TEMPLATE_FROM_A_TO_B, TEMPLATE_FROM_A, TEMPLATE_TO_B, TEMPLATE_AIRLINE, TEMPLATE_FROM_A_TO_B_AIRLINE
}

package com.pelvevan.bigquery.model.bigquery;

import lombok.Data;

/**
 * The body posted to the data API, as Gson writes it: the encrypted query and its SQL dialect.
 */
@Data
public class BigQueryRequest {

    private String  query;
    private boolean legacySQLUsed;
}

package com.pelvevan.bigquery.model.bigquery;

import java.util.List;

import lombok.Data;

/**
 * The data API's answer, as Gson reads it: the result's column names and its rows of values.
 */
@Data
public class BigQueryResponse {

    private List<Object>       header;
    private List<List<Object>> rows;
}

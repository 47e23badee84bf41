/*
 * Names the two HTTP request methods on offer here: POST and GET.
 */
package com.fenrelia.http.model;

public enum HttpMethod {
    /**
     * POST
     */
    POST,
    /**
     * GET
     */
    GET
}

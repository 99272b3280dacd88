package com.pelvazo.app;

import appkit.j2me.base.http.UrlEncoder;

/**
 * Builds a service URL: the parameters in the order they were added (a null value is sent
 * empty), then the API key and a signature over the secret and the query, which the service checks.
 */
public final class HttpRequest {
    private final String baseUrl;
    private final StringBuffer query = new StringBuffer();

    public HttpRequest(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void addParam(String name, String value) {
        if (query.length() > 0)
            query.append('&');
        query.append(UrlEncoder.encode(name)).append('=').append(UrlEncoder.encode(value));
    }

    public String sign(String apiKey, String apiSecret) {
        // Adds api_key on every call, so a second call would send it twice under a different
        // signature.
        addParam("api_key", apiKey);
        // The signature is the 32-bit hashCode of secret plus encoded query, in hex without
        // leading zeros: a hash of 255 gives "ff".
        String signature = Integer.toHexString((apiSecret + query).hashCode());
        return baseUrl + (baseUrl.indexOf('?') == -1 ? "?" : "&") + query + "&sig=" + signature;
    }

    public String buildSignedUrl(String apiKey, String apiSecret) {
        return sign(apiKey, apiSecret);
    }
}

package com.soltator.util.web.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the requests under one path prefix of a {@link WebApiServer}.
 */
public interface WebServerHandler {

    /**
     * The path under which this handler's requests arrive, e.g. "/root".
     */
    public String getRequestPrefix();

    /**
     * @param target the full path of the request, prefix included
     */
    public void doGetRequest(String target, HttpServletRequest request, HttpServletResponse response);

    /**
     * As for GET, target is the full path, prefix included; the answer is written to response.
     */
    public void doPostRequest(String target, HttpServletRequest request, HttpServletResponse response);

    /**
     * Called when the server stops.
     */
    public void stop();
}

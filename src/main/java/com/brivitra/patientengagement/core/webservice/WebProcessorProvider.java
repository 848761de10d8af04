/*
 * Maps a RequestFormat or ResponseFormat to a processor, which WebService uses on its worker
 * thread to write the body and read the answer. Both JSON processors share one Gson instance and
 * report the same type. WebService sends that type as Content-Type for bodies and as Accept for
 * answers.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Gives the request and response processors for each body format.
 */
public final class WebProcessorProvider {

    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";
    /**
     * Gson instances are thread-safe, so this one instance serves concurrent calls.
     */
    private static final Gson GSON = new Gson();

    private WebProcessorProvider() {
    }

    public static IRequestProcessor getRequestProcessor(RequestFormat format) {
        // A null format throws NullPointerException at the switch.
        switch (format) {
            case JSON:
                return new IRequestProcessor() {
                    @Override
                    public String getContentType() {
                        return JSON_CONTENT_TYPE;
                    }

                    @Override
                    public byte[] process(Map<String, Object> parameters) {
                        // Gson writes the map in iteration order and, by default, omits null
                        // values: {a=1, b=null} gives {"a":1}.
                        return GSON.toJson(parameters).getBytes(StandardCharsets.UTF_8);
                    }
                };
            // Reached only by a format constant that has no case here.
            default:
                throw new IllegalArgumentException("No request processor for " + format);
        }
    }

    public static <T> IResponseProcessor<T> getResponseProcessor(ResponseFormat format, Class<T> responseClass) {
        switch (format) {
            case JSON:
                return new IResponseProcessor<T>() {
                    @Override
                    public String getContentType() {
                        return JSON_CONTENT_TYPE;
                    }

                    @Override
                    public T process(String body) {
                        // An empty body gives null.
                        return GSON.fromJson(body, responseClass);
                    }
                };
            default:
                throw new IllegalArgumentException("No response processor for " + format);
        }
    }
}

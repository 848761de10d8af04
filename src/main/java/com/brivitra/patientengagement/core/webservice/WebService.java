/*
 * Sends one HTTP request each time run is called. Callers set the URL, headers, parameters and
 * processors (or use jsonPost), attach listeners, and then call run. run hands send to a shared
 * thread pool. send builds the URL or body, opens the connection, maps each failure to a
 * WebServiceExceptionType and parses the body. run then posts either the result or the exception
 * to the main looper. The fields and maps are read on the pool thread and are not copied, so
 * configuration must be finished before run. A second run sends again with the same settings.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.Handler;
import android.os.Looper;

import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP call. With a request processor it POSTs the parameters as the body; without one it
 * GETs, with the parameters in the query. The response body goes through the response processor,
 * and the result or the failure reaches the listeners on the main thread.
 */
public class WebService<T> implements IWebService<T> {

    /**
     * Both values are in milliseconds: 30 s to connect, and 60 s without data while reading.
     * Exceeding either throws SocketTimeoutException, an IOException, which is reported as
     * NoNetworkConnectionError.
     */
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    private static final int HTTP_TOO_MANY_REQUESTS = 429;
    /**
     * Idle threads are reused and new ones are made as needed, so concurrent calls run in parallel
     * with no order between them.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final boolean useCaches;
    /**
     * Insertion-ordered: putting a name again replaces its value but keeps its first position.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * The order is kept in both the query string and the JSON body.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    private String url;
    private IRequestProcessor requestProcessor;
    private IResponseProcessor<T> responseProcessor;
    private OnWebServiceCompleteListener<T> completeListener;
    private OnWebServiceErrorListener errorListener;

    /**
     * @param useCaches whether the connection may answer from, and store into, the HTTP cache
     */
    public WebService(boolean useCaches) {
        this.useCaches = useCaches;
    }

    /**
     * A call that POSTs its parameters as JSON to [url] with the app's user agent and reads a JSON
     * answer into [responseClass].
     */
    public static <T> WebService<T> jsonPost(String url, Class<T> responseClass) {
        WebService<T> service = new WebService<>(false);
        service.setUrl(url);
        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, responseClass));
        return service;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserAgent(String userAgent) {
        headers.put("User-Agent", userAgent);
    }

    public void setRequestProcessor(IRequestProcessor requestProcessor) {
        this.requestProcessor = requestProcessor;
    }

    public void setResponseProcessor(IResponseProcessor<T> responseProcessor) {
        this.responseProcessor = responseProcessor;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public WebService<T> setCompleteListener(OnWebServiceCompleteListener<T> listener) {
        completeListener = listener;
        return this;
    }

    public WebService<T> setErrorListener(OnWebServiceErrorListener listener) {
        errorListener = listener;
        return this;
    }

    @Override
    public WebService<T> onSuccess(OnWebServiceCompleteListener<T> listener) {
        return setCompleteListener(listener);
    }

    @Override
    public WebService<T> onFailure(OnWebServiceErrorListener listener) {
        return setErrorListener(listener);
    }

    @Override
    public void run() {
        EXECUTOR.execute(() -> {
            // The handler is made on the worker thread but bound to the main looper, so both posts
            // below run on the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            try {
                // The result is null when no response processor is set or when the parser gives
                // null; a null result still goes to the complete listener.
                T result = send();
                mainHandler.post(() -> {
                    // The field is read when the posted task runs, so a null listener drops the
                    // outcome silently.
                    if (completeListener != null) {
                        completeListener.onWebServiceComplete(result);
                    }
                });
            } catch (WebServiceFailedException e) {
                mainHandler.post(() -> {
                    if (errorListener != null) {
                        errorListener.onWebServiceError(e);
                    }
                });
            }
        });
    }

    private T send() throws WebServiceFailedException {
        // A set request processor alone makes the call a POST, even with no parameters; the JSON
        // processor then sends the body {}.
        String method = requestProcessor == null ? "GET" : "POST";
        URL target;
        byte[] body = null;
        try {
            // A null url fails here too, either as MalformedURLException or, through withQuery, as
            // NullPointerException. Both become ProcessingError before any connection opens.
            target = new URL(requestProcessor == null ? withQuery(url) : url);
            if (requestProcessor != null) {
                body = requestProcessor.process(parameters);
            }
        } catch (MalformedURLException | UnsupportedEncodingException | RuntimeException e) {
            throw new WebServiceFailedException(WebServiceExceptionType.ProcessingError, "Cannot build " + method + " " + url, e);
        }

        String text;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod(method);
            connection.setUseCaches(useCaches);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (responseProcessor != null) {
                connection.setRequestProperty("Accept", responseProcessor.getContentType());
            }
            // These headers are applied after Accept, so a caller header named Accept replaces it.
            // Content-Type comes later still and overrides a caller's Content-Type on a POST.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", requestProcessor.getContentType());
                // Sends Content-Length as body.length and streams without buffering. Writing a
                // different number of bytes throws, so the whole array is written in one call.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // Sends the request if it has not been sent yet and waits for the status line; a
            // failure here is an IOException like any other.
            int status = connection.getResponseCode();
            // Fails before the body is read: 204 passes with an empty body, 429 gives
            // TooManyRequestsError, and 404 or 500 gives HttpError.
            if (status < 200 || status >= 300) {
                WebServiceExceptionType type = status == HTTP_TOO_MANY_REQUESTS
                        ? WebServiceExceptionType.TooManyRequestsError
                        : WebServiceExceptionType.HttpError;
                // Not an IOException, so it passes the catch below; the finally block still
                // disconnects.
                throw new WebServiceFailedException(type, method + " " + url + " answered HTTP " + status, null);
            }
            try (InputStream in = connection.getInputStream()) {
                text = readText(in);
            }
        } catch (IOException e) {
            // Every IOException, including timeouts and body write failures, is typed as
            // NoNetworkConnectionError.
            throw new WebServiceFailedException(WebServiceExceptionType.NoNetworkConnectionError, method + " " + url + " failed: " + e, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (responseProcessor == null) {
            return null;
        }
        try {
            // A Gson JsonSyntaxException, or any other RuntimeException, becomes ProcessingError.
            return responseProcessor.process(text);
        } catch (RuntimeException e) {
            throw new WebServiceFailedException(WebServiceExceptionType.ProcessingError, "Cannot read the response of " + method + " " + url, e);
        }
    }

    /**
     * For example, a url already holding ?a=1, with parameters b = "x y", c = null and d = 2, gets
     * &b=x+y&d=2 appended; URLEncoder writes spaces as +.
     */
    private String withQuery(String base) throws UnsupportedEncodingException {
        // Null values are left out, as the JSON body leaves them out.
        StringBuilder query = new StringBuilder(base);
        char separator = base.contains("?") ? '&' : '?';
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            if (parameter.getValue() != null) {
                query.append(separator)
                        .append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
                separator = '&';
            }
        }
        return query.toString();
    }

    private static String readText(InputStream in) throws IOException {
        // Reads to the end of the stream in 8 KiB chunks and decodes as UTF-8, whatever charset
        // the server declared. Invalid bytes become the replacement character.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}

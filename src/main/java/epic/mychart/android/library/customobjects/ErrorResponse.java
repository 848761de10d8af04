/*
 * Carries a failed request's message, which is fixed when the object is created.
 */
package epic.mychart.android.library.customobjects;

/**
 * Why a request to the server failed.
 */
public class ErrorResponse {
    private final String message;

    public ErrorResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

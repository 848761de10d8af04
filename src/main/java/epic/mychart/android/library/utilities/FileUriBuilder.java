package epic.mychart.android.library.utilities;

import android.net.Uri;

import java.util.Map;

/**
 * Builds the address a feature link opens.
 */
public final class FileUriBuilder {

    private FileUriBuilder() {
    }

    /**
     * The URI with the query parameters added (a null map adds none); keys with a null value are
     * left out.
     */
    public static Uri build(Uri uri, Map<String, String> parameters) {
        if (uri == null || parameters == null || parameters.isEmpty() || !uri.isHierarchical()) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (parameter.getValue() != null) {
                builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
        }
        return builder.build();
    }
}

/*
 * Holds only the XML namespace URIs of the MyChart service responses; the class itself cannot be
 * created.
 */
package epic.mychart.android.library.utilities;

/**
 * Calls to the MyChart web services. The namespaces below are those the services write their
 * XML responses in.
 */
public final class CustomAsyncTask {

    public enum Namespace {
        MyChart_2014_Service("urn:mychart:service:2014");

        private final String uri;

        Namespace(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }
    }

    private CustomAsyncTask() {
    }
}

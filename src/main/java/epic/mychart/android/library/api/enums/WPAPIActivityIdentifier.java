/*
 * Each subclass builds the deep link of one screen, which WPAPIActivity carries and runs.
 */
package epic.mychart.android.library.api.enums;

import android.net.Uri;

/**
 * A screen of the app that the host can open, named by the deep link that opens it.
 */
public abstract class WPAPIActivityIdentifier {

    /** The epichttp:// deep link that opens the screen. */
    public abstract String deepLinkUrl();

    /** An on-demand video visit, started with the session data the host got for it (may be null). */
    public static final class OnDemandVideoVisit extends WPAPIActivityIdentifier {
        private final String sessionData;

        public OnDemandVideoVisit(String sessionData) {
            this.sessionData = sessionData;
        }

        @Override
        public String deepLinkUrl() {
            Uri.Builder link = Uri.parse("epichttp://ondemandvideovisit").buildUpon();
            if (sessionData != null) {
                link.appendQueryParameter("sessiondata", sessionData);
            }
            return link.build().toString();
        }
    }
}

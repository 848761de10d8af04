/*
 * Lets a banner or title be given before a Context is at hand and turned into text only when it is
 * shown. Depending on the subclass, getText resolves a string resource, returns fixed text, runs a
 * builder, or formats a resource with arguments. Each subclass holds only what it needs to produce
 * the text later.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;

import androidx.annotation.StringRes;

/**
 * Text for a banner or title whose wording may need a Context to resolve.
 */
public abstract class BannerMessage {

    public abstract String getText(Context context);

    /** A string resource. */
    public static class ResourceText extends BannerMessage {
        @StringRes
        private final int stringRes;

        public ResourceText(@StringRes int stringRes) {
            this.stringRes = stringRes;
        }

        @Override
        public String getText(Context context) {
            // Resolved on every call, so the text follows the given Context's current locale and
            // configuration.
            return context.getString(stringRes);
        }
    }

    /** Text given as is. */
    public static class PlainText extends BannerMessage {
        private final String text;

        public PlainText(String text) {
            this.text = text;
        }

        @Override
        public String getText(Context context) {
            return text;
        }
    }

    /** Text built when it is shown. */
    public static class DynamicText extends BannerMessage {

        public interface TextBuilder {
            String build(Context context);
        }

        private final TextBuilder builder;

        public DynamicText(TextBuilder builder) {
            this.builder = builder;
        }

        @Override
        public String getText(Context context) {
            // The builder runs on every getText call and its result is not cached, so two calls
            // may give different text.
            return builder.build(context);
        }
    }

    /** A string resource formatted with arguments. */
    public static class FormattedMessage extends BannerMessage {
        @StringRes
        private final int stringRes;
        private final Object[] args;

        public FormattedMessage(@StringRes int stringRes, Object... args) {
            this.stringRes = stringRes;
            this.args = args;
        }

        @Override
        public String getText(Context context) {
            // The arguments are formatted into the resource anew on each call, using the Context
            // passed at that time.
            return context.getString(stringRes, args);
        }
    }
}

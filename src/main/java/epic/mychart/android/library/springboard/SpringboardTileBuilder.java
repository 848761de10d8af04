/*
 * Builds a provider's tile as a vertical, centred LinearLayout: an optional square photo that
 * starts as a placeholder and is swapped for the downloaded image, then text lines for name,
 * specialty and, when asked, role. The constructor fixes the provider and the two switches, and
 * build reads them on each call and returns a new view, so one builder can make several tiles.
 * addLine leaves out any line whose text is empty, so a tile holds only the rows that have data.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.Provider;

/**
 * Builds the springboard tile of a provider: photo, name and specialty.
 */
public class SpringboardTileBuilder {

    private final Context context;
    private final Provider provider;
    private final boolean compact;
    private final boolean showsRole;

    /**
     * @param compact   true for a tile without the photo
     * @param showsRole true to add the provider's role below the specialty
     */
    public SpringboardTileBuilder(Context context, Provider provider, boolean compact, boolean showsRole) {
        this.context = context;
        this.provider = provider;
        this.compact = compact;
        this.showsRole = showsRole;
    }

    public View build() {
        LinearLayout tile = new LinearLayout(context);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        // One padding dimension is used on all four sides.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.wp_springboard_tile_padding);
        tile.setPadding(padding, padding, padding, padding);
        if (!compact) {
            ImageView photo = new ImageView(context);
            // The placeholder shows at once. It stays when there is no photo URL or the download
            // fails.
            photo.setImageResource(R.drawable.wp_provider_photo_placeholder);
            photo.setContentDescription(provider.getName());
            int size = context.getResources().getDimensionPixelSize(R.dimen.wp_springboard_tile_photo_size);
            // Width and height both take the photo size dimension, so the photo is square.
            tile.addView(photo, new LinearLayout.LayoutParams(size, size));
            String photoUrl = provider.getPhotoUrl();
            if (!TextUtils.isEmpty(photoUrl)) {
                // The lambda is the data source and yields photoUrl. The listener keeps a
                // reference to this photo view and puts the result on it.
                ImageLoader.loadImage(context, (ICacheableImageDataSource) () -> photoUrl, new IImageLoaderListener() {
                    @Override
                    public void onImageLoaded(BitmapDrawable drawable, IImageDataSource source) {
                        photo.setImageDrawable(drawable);
                    }

                    @Override
                    public void onImageLoadFailed(IImageDataSource source) {
                        // Going back to the placeholder means a failed load never leaves the view
                        // empty.
                        photo.setImageResource(R.drawable.wp_provider_photo_placeholder);
                    }
                });
            }
        }
        // Children are added in the order photo, name, specialty, role. The name uses the medium
        // text appearance and the others use small.
        addLine(tile, provider.getName(), android.R.style.TextAppearance_Medium);
        addLine(tile, provider.getSpecialty(), android.R.style.TextAppearance_Small);
        if (showsRole) {
            addLine(tile, provider.getRole(), android.R.style.TextAppearance_Small);
        }
        return tile;
    }

    private void addLine(LinearLayout tile, String text, int appearance) {
        // Null or empty text adds no view, so a provider without a specialty gets no blank row
        // between name and role.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        TextView line = new TextView(context);
        line.setTextAppearance(appearance);
        line.setGravity(Gravity.CENTER_HORIZONTAL);
        line.setText(text);
        tile.addView(line);
    }
}

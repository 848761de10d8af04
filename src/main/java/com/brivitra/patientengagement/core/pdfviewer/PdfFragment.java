/*
 * Shows a PDF from a web address or a content address as a vertical column of page images.
 * onViewCreated reads the arguments stored by newInstance, sets the title and starts a worker
 * thread. The worker uses copyTo to save the document into one fixed cache file, sending the web
 * view's cookies when asked, and posts the result back to the main thread. On the main thread,
 * showPages renders each page into the pages layout; showError appends a message instead when the
 * copy or rendering fails.
 */
package com.brivitra.patientengagement.core.pdfviewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows a PDF document page by page. A web document is downloaded first, with the web session's
 * cookies for its address when asked, so documents of the signed-in MyChart site open too.
 */
public class PdfFragment extends Fragment {

    private static final String ARG_URI = "PdfFragment.uri";
    private static final String ARG_TITLE = "PdfFragment.title";
    private static final String ARG_USE_SESSION = "PdfFragment.useSession";

    private LinearLayout pages;

    /**
     * @param title the screen title, or null to keep the current one
     * @param useWebSession whether a web document is fetched with the web view's cookies
     */
    public static PdfFragment newInstance(Uri uri, @Nullable String title, boolean useWebSession) {
        PdfFragment fragment = new PdfFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_USE_SESSION, useWebSession);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A ScrollView holds a single child, so every page goes into the one vertical LinearLayout
        // rather than straight into the scroll view.
        ScrollView scrollView = new ScrollView(requireContext());
        pages = new LinearLayout(requireContext());
        pages.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(pages);
        return scrollView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        String title = args.getString(ARG_TITLE);
        if (title != null) {
            requireActivity().setTitle(title);
        }
        Uri uri = args.getParcelable(ARG_URI);
        boolean useSession = args.getBoolean(ARG_USE_SESSION);
        // Cookies are read on the calling thread before the worker starts, and only when the
        // session was asked for; otherwise no Cookie header is sent.
        String cookies = useSession && uri != null ? CookieManager.getInstance().getCookie(uri.toString()) : null;
        File target = new File(requireContext().getCacheDir(), "pdfviewer.pdf");
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean loaded = uri != null && copyTo(uri, cookies, target);
            main.post(() -> {
                // isAdded skips all output for a fragment removed while the download ran. A failed
                // copy never reaches showPages, and a rendering failure after some pages adds the
                // error below them.
                if (isAdded() && !(loaded && showPages(target))) {
                    showError();
                }
            });
        }).start();
    }

    private boolean copyTo(Uri uri, String cookies, File target) {
        String scheme = uri.getScheme();
        try {
            InputStream in;
            HttpURLConnection connection = null;
            // Only http and https go over the network, matched without regard to case; any other
            // scheme, such as content or file, is opened through the content resolver.
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                if (cookies != null) {
                    connection.setRequestProperty("Cookie", cookies);
                }
                // Any status but 200 counts as failure, other 2xx codes included, and the
                // connection is dropped before returning.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    return false;
                }
                in = connection.getInputStream();
            } else {
                in = requireContext().getContentResolver().openInputStream(uri);
            }
            // The stream and file close here and the connection disconnects in finally, on success
            // or exception alike. If the content resolver returns null, the first read throws a
            // NullPointerException, which the outer catch turns into false.
            try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private boolean showPages(File file) {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            int width = Math.max(getResources().getDisplayMetrics().widthPixels, 1);
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Height keeps the page's aspect ratio using integer division: a 612 by 792
                    // page at width 1080 gives 1080 * 792 / 612 = 1397. The inner max avoids
                    // dividing by zero, and the outer keeps the height at least 1, as createBitmap
                    // requires.
                    int height = Math.max(width * page.getHeight() / Math.max(page.getWidth(), 1), 1);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // The page is drawn over white, so areas the page leaves unpainted show as
                    // paper rather than as transparent pixels.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView image = new ImageView(requireContext());
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    pages.addView(image);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private void showError() {
        TextView error = new TextView(requireContext());
        error.setText(R.string.wp_pdf_load_error);
        // This is 16 density-independent pixels: at density 2.0 it gives 32 pixels on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        error.setPadding(padding, padding, padding, padding);
        pages.addView(error);
    }
}

/*
 * Runs the shared lifecycle of a titled screen. onCreate restores subclass state, lets the
 * subclass prepare, inflates its layout and wires the app bar, action bar and back handling;
 * onPostCreate then asks the subclass to set up its content once. Back presses from the system and
 * from the toolbar's up button both go through one callback, which asks handleBackPressed and
 * closes the screen when it declines. The app bar's scroll offset keeps isHeaderCollapsed current.
 * Saving, retaining across configuration changes and resuming are each passed on to a subclass
 * hook, and the protected booleans give defaults that subclasses may override.
 */
package epic.mychart.android.library.customactivities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;

/**
 * A screen with a title in the action bar and a branding header above its content that scrolls
 * away. Subclasses give the layout (with the app bar, branding header and logo of
 * {@code wp_web_view_with_toolbar}) and set up their content once the screen is created and the
 * subclass has read its intent.
 */
public abstract class TitledMyChartActivity extends MyChartActivity implements AppBarLayout.OnOffsetChangedListener {

    protected ActionBar actionBar;
    protected AppBarLayout appBar;
    protected View brandingLogo;
    protected View brandingHeader;
    /**
     * Written only by onOffsetChanged; it stays false until the app bar first reports a full
     * collapse.
     */
    protected boolean isHeaderCollapsed = false;
    /**
     * Registered in onCreate; the up button also calls it directly, so the same close-or-stay
     * decision applies to both.
     */
    protected OnBackPressedCallback backPressedCallback;

    /**
     * Limits setUpWebView to one call per activity instance; it is not saved, so an activity
     * recreated after a configuration change sets up its content again.
     */
    private boolean contentSetUp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclass state is restored before onPrepareLayout and getLayoutId so that both can
        // depend on it; on a first launch the bundle is null and nothing is restored.
        if (savedInstanceState != null) {
            restoreSavedState(savedInstanceState);
        }
        onPrepareLayout();
        setContentView(getLayoutId());
        // These views are looked up by fixed ids, so a layout without them leaves the fields null;
        // only appBar is checked before use here.
        appBar = findViewById(R.id.wp_titled_appbar);
        brandingHeader = findViewById(R.id.wp_titled_branding_header);
        brandingLogo = findViewById(R.id.wp_titled_branding_logo);
        if (appBar != null) {
            appBar.addOnOffsetChangedListener(this);
        }
        // getSupportActionBar is null when no toolbar was set as the action bar. The up arrow
        // shows only when both isNavigationEnabled and isBackEnabled are true, and by default
        // neither is.
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isNavigationEnabled() && isBackEnabled());
        }
        // The callback is enabled from the start and tied to this activity's lifecycle, so it
        // takes every back press while the screen is started; when handleBackPressed returns
        // false, the screen finishes.
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!handleBackPressed()) {
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    /** The content is set up once, after the subclass's onCreate has read what it shows. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!contentSetUp) {
            contentSetUp = true;
            setUpWebView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumeHook();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Something is kept across the configuration change only when the subclass returns an
        // object and also says it can take that object back; otherwise nothing is retained.
        Object result = getSavedResult();
        return result != null && canHandleObject(result) ? result : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow runs the same callback as the system back button, so both either close the
        // screen or leave it open in the same way.
        if (item.getItemId() == android.R.id.home) {
            backPressedCallback.handleOnBackPressed();
            return true;
        }
        // The logout item is handed to onNavigationMenuItemSelected and consumed here; all other
        // items go to the default handling.
        if (item.getItemId() == R.id.myc_postloginmenu_logout) {
            onNavigationMenuItemSelected(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A back press the screen does not handle itself closes it. Without back navigation the
     * press is taken and nothing happens.
     *
     * @return true when the press was handled here
     */
    public boolean handleBackPressed() {
        // With the default allowsBackNavigation of true, this returns false and the callback
        // finishes the screen.
        return !allowsBackNavigation();
    }

    /** The header counts as collapsed once the app bar has scrolled all the way up. */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // The offset is 0 when the bar is fully expanded and falls to minus the scroll range when
        // it is fully collapsed. With a range of 200, -200 gives collapsed and -150 does not. A
        // range of 0 is skipped, because -0 >= 0 would count a bar that cannot scroll as
        // collapsed; the previous value is kept instead.
        if (appBarLayout != null && appBarLayout.getTotalScrollRange() > 0) {
            isHeaderCollapsed = -offset >= appBarLayout.getTotalScrollRange();
        }
    }

    /**
     * Shows a dialog with the message (formatted with the arguments), an optional title (0 for
     * none) and two buttons: the positive one calls {@link #onOpenInBrowserConfirmed()}, the
     * negative one and cancelling call {@link #onLoadFailed()}.
     */
    protected void showAlertDialog(int messageRes, int titleRes, int positiveRes, int negativeRes, Object... formatArgs) {
        // A title resource of 0 gives a dialog without a title; the message is formatted from
        // messageRes with formatArgs.
        String title = titleRes == 0 ? null : getString(titleRes);
        AlertUtil.AlertDialogFragment dialog = AlertUtil.makeAlertDialog(this, ContextProvider.getTheme(), title,
                getString(messageRes, formatArgs), false);
        dialog.setPositiveButton(getString(positiveRes), (d, which) -> onOpenInBrowserConfirmed());
        dialog.setNegativeButton(getString(negativeRes), (d, which) -> onLoadFailed());
        // Shown through the fragment manager without a tag.
        dialog.show(getSupportFragmentManager(), null);
    }

    protected boolean isNavigationEnabled() {
        return false;
    }

    protected boolean isBackEnabled() {
        return false;
    }

    protected boolean allowsBackNavigation() {
        return true;
    }

    /** A navigation item was picked; the logout item signs the user out. */
    protected void onNavigationMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.myc_postloginmenu_logout) {
            performLogout();
        }
    }

    protected abstract void onLoadFailed();

    public abstract void onOpenInBrowserConfirmed();

    public abstract void onLoginFailed();

    /** What to keep over a configuration change, or null. */
    protected abstract Object getSavedResult();

    protected abstract boolean canHandleObject(Object returnedObject);

    /** Called before the layout is inflated. */
    protected abstract void onPrepareLayout();

    protected abstract int getLayoutId();

    protected abstract void restoreSavedState(Bundle savedInstanceState);

    protected abstract void onSaveState(Bundle toSave);

    protected abstract void setUpWebView();

    protected abstract void onResumeHook();
}

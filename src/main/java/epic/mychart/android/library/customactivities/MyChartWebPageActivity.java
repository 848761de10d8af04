/*
 * Hosts one web page fragment for the signed-in user. onCreate lays out a container and a centered
 * progress spinner that starts hidden. On first creation it asks the subclass for the page
 * arguments, finishes when there is no user or no page, and places a web fragment with a close
 * button and the activity's title. The host callbacks map the fragment's requests onto the action
 * bar and the back stack. signedInWebArgs helps subclasses build the arguments for a destination.
 */
package epic.mychart.android.library.customactivities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.general.FeatureFlags;

/**
 * A screen that shows one MyChart web page for the signed-in user and hosts its fragment (title,
 * status, progress, closing). Subclasses name the page; without a signed-in user or a page the
 * screen closes.
 */
public abstract class MyChartWebPageActivity extends MyChartActivity implements IComponentHost {

    /**
     * One id per instance; the container and every fragment transaction use it.
     */
    private final int containerId = View.generateViewId();
    private ProgressBar progress;

    /** The page to show, or null when there is none. Subclasses may set the screen title here. */
    protected abstract MyChartWebArgs buildWebArgs(UserContext userContext);

    /** The page of the destination for the signed-in user and current patient; null when nobody is signed in. */
    public static MyChartWebArgs signedInWebArgs(String destination) {
        UserContext userContext = FeatureFlags.getUserContext();
        // For example, with nobody signed in this returns null; a subclass that returns it from
        // buildWebArgs makes onCreate finish the screen.
        return userContext == null ? null : new MyChartWebArgs(userContext, FeatureFlags.getPatientContext(), destination, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        FrameLayout container = new FrameLayout(this);
        container.setId(containerId);
        root.addView(container);
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        root.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        // After recreation the fragment manager restores the web fragment, so building a new one
        // here would replace the restored page.
        if (savedInstanceState != null) {
            return;
        }
        UserContext userContext = FeatureFlags.getUserContext();
        // buildWebArgs is called only when a user is signed in, so subclasses always receive a
        // non-null context.
        MyChartWebArgs args = userContext == null ? null : buildWebArgs(userContext);
        if (args == null) {
            finish();
            return;
        }
        // The title is read after buildWebArgs, so a title the subclass set there reaches the
        // fragment; with no title, null is passed.
        String title = getTitle() == null ? null : getTitle().toString();
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, MyChartWebViewFragment.newInstance(args, null, title, MyChartWebViewFragment.ButtonStyle.CLOSE))
                .commit();
    }

    @Override
    public void setHeaderExpanded(boolean expanded) {
        // Here the header is the toolbar: expanding shows the action bar and collapsing hides it.
        setToolbarVisible(expanded);
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        // The replaced fragment stays on the back stack, so closeComponent can return to the page
        // that navigated away.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).addToBackStack(null).commit();
    }

    @Override
    public void closeComponent(int fragmentId) {
        // For example, with one navigated fragment stacked, closing pops back to the web page;
        // with none stacked, the screen finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        // A screen without an action bar ignores toolbar requests.
        if (getSupportActionBar() != null) {
            if (visible) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // progress is assigned in onCreate, so this works only for calls made after that.
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    @Override
    public void updateStatus(String status) {
        // A screen without an action bar drops the status, since the subtitle is where it goes.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(status);
        }
    }
}

package epic.mychart.android.library.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.general.CoreActivity;

/**
 * A screen that shows one fragment. The intent carries the fragment's class and arguments, so the
 * fragment is built again here (its class needs a public no-argument constructor).
 */
public class ComponentActivity extends CoreActivity {

    private static final String EXTRA_FRAGMENT_CLASS = "ComponentActivity.fragmentClass";
    private static final String EXTRA_FRAGMENT_ARGS = "ComponentActivity.fragmentArgs";
    private static final String FRAGMENT_TAG = "ComponentActivity.fragment";

    public static Intent makeIntent(Context context, Fragment fragment) {
        Intent intent = new Intent(context, ComponentActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_CLASS, fragment.getClass().getName());
        if (fragment.getArguments() != null) {
            intent.putExtra(EXTRA_FRAGMENT_ARGS, fragment.getArguments());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fragmentClass = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
        if (fragmentClass == null) {
            finish();
            return;
        }
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass);
            fragment.setArguments(getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGS));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
        }
    }
}

/*
 * Provides a base activity that records the context passed to attachBaseContext. It also exposes a
 * navigation-button handler that routes through the back dispatcher.
 */
package com.brivitra.patientengagement.core.general;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The base activity of the app's screens. It keeps the context it was first attached to, before
 * any wrapping, because system services such as printing need the original context.
 */
public class CoreActivity extends AppCompatActivity {

    @Nullable
    private Context originalBaseContext;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Stored before calling super, so the field holds exactly the context passed in; it stays
        // null until the system attaches the activity.
        originalBaseContext = newBase;
        super.attachBaseContext(newBase);
    }

    /**
     * What the top bar's navigation (back) button does: the same as the system back, so pending
     * back callbacks run first and the screen finishes otherwise.
     */
    public Function0<Unit> navigationButtonClickHandler() {
        // Java lambdas must return Unit.INSTANCE explicitly to satisfy the Kotlin Function0<Unit>
        // type.
        return () -> {
            getOnBackPressedDispatcher().onBackPressed();
            return Unit.INSTANCE;
        };
    }

    /** The context this activity was attached to, or null before it was attached. */
    @Nullable
    public Context getOriginalBaseContext() {
        return originalBaseContext;
    }
}

package com.brivitra.patientengagement.core.general;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The base activity of the app's screens. It keeps the context it was first attached to, before
 * any wrapping, because system services such as printing need the original context.
 */
public class CoreActivity extends AppCompatActivity {

    @Nullable
    private Context originalBaseContext;

    @Override
    protected void attachBaseContext(Context newBase) {
        originalBaseContext = newBase;
        super.attachBaseContext(newBase);
    }

    /** The context this activity was attached to, or null before it was attached. */
    @Nullable
    public Context getOriginalBaseContext() {
        return originalBaseContext;
    }
}

/*
 * Builds its layout in code: two numeric password fields, an error line and a save button. Save
 * checks the length, then the match, then that an organization is current, and shows the message
 * of the first check that fails. When all pass, it stores the code and registers the device login.
 * It finishes with RESULT_OK only when registration calls back.
 */
package epic.mychart.android.library.accountsettings.accountsettings.passcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.general.CoreActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.DeviceSettingsStore;

/**
 * Sets the device passcode for the current organization: the user enters a passcode of at least
 * four digits twice, and it is saved as the organization's passcode login, with the device token its
 * server issues.
 */
public class PasscodeCapturedWorkflowView extends CoreActivity {

    /**
     * The fewest digits accepted, also filled into the too-short message.
     */
    private static final int MIN_LENGTH = 4;

    public enum PasscodeSettingType {
        /** A passcode is set where there was none. */
        New
    }

    private EditText passcode;
    private EditText confirmation;
    private TextView error;

    public static Intent makeIntent(Context context, PasscodeSettingType type) {
        return new Intent(context, PasscodeCapturedWorkflowView.class).putExtra("PasscodeCapturedWorkflowView#type", type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wp_passcode_setup_title);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels. At density 2.0 that is 32 pixels of padding on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        passcode = addField(root, R.string.wp_passcode_setup_enter);
        confirmation = addField(root, R.string.wp_passcode_setup_confirm);
        error = new TextView(this);
        root.addView(error);
        Button save = new Button(this);
        save.setText(R.string.wp_generic_save);
        save.setOnClickListener(v -> save());
        root.addView(save);
        setContentView(root);
    }

    private EditText addField(LinearLayout root, int hintRes) {
        EditText field = new EditText(this);
        // Shows a digit keyboard and masks what is typed.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setHint(hintRes);
        root.addView(field);
        return field;
    }

    private void save() {
        String code = passcode.getText().toString();
        // For example, "123" has length 3 and is refused as too short. "1234" against "1243"
        // passes this check but fails the match below.
        if (code.length() < MIN_LENGTH) {
            error.setText(getString(R.string.wp_passcode_setup_too_short, MIN_LENGTH));
        } else if (!code.equals(confirmation.getText().toString())) {
            error.setText(R.string.wp_passcode_setup_mismatch);
        } else if (WebServer.current == null) {
            error.setText(R.string.wp_passcode_setup_no_org);
        } else {
            // The code is stored before registration starts, and the screen stays open until
            // registration calls back.
            DeviceSettingsStore.updateBiometricToken(code);
            AccountSettingsHelper.registerDeviceLogin(() -> {
                setResult(RESULT_OK);
                finish();
            });
        }
    }
}

package com.brivitra.patientengagement.core.component;

import android.webkit.ValueCallback;

import androidx.fragment.app.FragmentActivity;

/**
 * As with WebChromeClient file choosers, a true result means filePathCallback must eventually
 * receive a value, or null to cancel.
 */
public interface IWebUploadComponentAPI extends IComponentAPI {

    /**
     * Method to handle uploading files from within webview to photo picker.
     *
     * @param activity    Current activity to launch the picker from.
     * @param filePathCallback ValueCallback to handle picker result.
     * @param acceptTypes Valid file types to accept from the picker.
     * @return True if MyChart handles the intent, organization should expect a call to filePathCallback
     */
    boolean handleFileChooser(FragmentActivity activity,
                                     ValueCallback filePathCallback,
                                     String[] acceptTypes);

}

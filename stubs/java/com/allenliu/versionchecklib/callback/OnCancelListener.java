/* Stand-in for the version-checker library's OnCancelListener (not served here). */
package com.allenliu.versionchecklib.callback;

public interface OnCancelListener {
    void onCancel();
}

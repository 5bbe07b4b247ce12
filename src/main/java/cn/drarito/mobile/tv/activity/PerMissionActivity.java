/*
 * Handles permission results for two request codes, 1004 and 1005. A grant needs no further
 * action. A denial, and any other request code, is passed to FragmentActivity's default handling.
 */
package cn.drarito.mobile.tv.activity;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

public class PerMissionActivity extends FragmentActivity {
    public static final int REQUEST_CODE_PRIMARY = 1004;
    public static final int REQUEST_CODE_SECONDARY = 1005;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // A case counts as granted only when at least one result exists and the first one is
        // PERMISSION_GRANTED. An empty or null result array falls through to super.
        switch (requestCode) {
            case REQUEST_CODE_PRIMARY: {
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted, nothing more to do
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions,
                            grantResults);
                }
            }
            break;
            case REQUEST_CODE_SECONDARY: {
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted, nothing more to do
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions,
                            grantResults);
                }
            }
            break;
            default:
                // Codes this class does not know about are handled entirely by the parent class.
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
    }
}

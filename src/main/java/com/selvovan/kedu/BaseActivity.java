/*
 * Gives subclasses a short toast for either a plain message or a string resource id.
 */
package com.selvovan.kedu;

import android.app.Activity;
import android.widget.Toast;

public class BaseActivity extends Activity {

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}

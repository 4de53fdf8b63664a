/*
 * Activity that only runs the base onCreate and handles view clicks by reading the clicked view's
 * id, and declares a ParamsManager field.
 */
package com.wellelor.parameter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity implements View.OnClickListener {
    private ParamsManager manager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}

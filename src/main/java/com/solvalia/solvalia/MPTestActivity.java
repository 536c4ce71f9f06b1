/*
 * Shows the test layout on top of MPUserManager; initUI is empty, so no views are wired up.
 */
package com.solvalia.solvalia;

import android.os.Bundle;

public class MPTestActivity extends MPUserManager {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
        initUI();
    }

    private void initUI() {

    }
}

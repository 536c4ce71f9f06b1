// Stand-in for the Facebook SDK 3 login button: a plain Button (usable in layouts) whose click
// opens a session, which signs in the test user if one is set.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<String>();

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session.openActiveSession();
            }
        });
    }

    /**
     * Kept but unused, unlike the SDK button, which requests these permissions when it opens the
     * session.
     */
    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<String>(permissions);
    }
}

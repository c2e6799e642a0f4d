/*
 * Opens the start screen with a signed-out session, checks that it shows the e-mail and password
 * fields and stays open, then taps Register and checks which screen is launched.
 */
package com.sylazo.mobile.android.qgroups;

import static com.sylazo.mobile.android.qgroups.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(QGroupsTestRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() {
        // Clears the server and the saved session, so the test starts with no member signed in.
        reset();
    }

    @Test
    public void startShowsLoginForm() {
        StartActivity activity = start(StartActivity.class);
        assertTrue(activity.findViewById(R.id.emailET) instanceof EditText);
        assertTrue(activity.findViewById(R.id.passET) instanceof EditText);
        assertFalse(activity.isFinishing());
        clickText(activity, "Register");
        assertEquals(RegisterActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}

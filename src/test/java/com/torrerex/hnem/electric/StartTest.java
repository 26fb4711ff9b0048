/*
 * Tests the first screens: after launch the main_content container holds the Charge fragment, and
 * tapping the user tab swaps in LogIn with its personal_landing view visible. A second test
 * registers a user and signs in through the shared AppTest helpers.
 */
package com.torrerex.hnem.electric;

import static org.junit.Assert.assertTrue;

import com.torrerex.hnem.electric.activity.MainActivity;
import com.torrerex.hnem.electric.fragment.Charge;
import com.torrerex.hnem.electric.fragment.LogIn;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsChargeAndSignedOutPersonalTab() {
        MainActivity main = launch().get();
        await("charge tab", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof Charge);
        // LogIn is expected here rather than a user page because this test signs no one in.
        main.findViewById(R.id.tab_user).performClick();
        await("personal tab", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof LogIn);
        assertTrue(main.findViewById(R.id.personal_landing).isShown());
    }

    @Test
    public void signInShowsUser() throws Exception {
        registerUser("13800000001", "secret1");
        signIn("13800000001", "secret1");
    }
}

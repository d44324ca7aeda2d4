/*
 * Tests the education sign-in path: from the add-account intro into EduLoginActivity, ending in a
 * reply that names the new account. It also checks the setup-wizard rule that backing out removes
 * only accounts added during the flow.
 */
package com.google.android.gsf.login;

import static android.app.Activity.RESULT_OK;
import static com.google.android.gsf.login.SignInFlowTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Education sign-in. */
@RunWith(RobolectricTestRunner.class)
public class EduSigninTest {

    @Before
    public void setUp() {
        setUpDevice();
    }

    @Test
    public void eduSignInAddsAccountAndReplies() {
        seed("edu1@school.example", "secret123");
        AccountIntroActivity intro = start(AccountIntroActivity.class, new Intent()
                .putExtra("isEduSignin", true).putExtra("firstRun", true)
                .putExtra("accountAuthenticatorResponse", response()));
        // With isEduSignin the intro goes straight to EduLoginActivity. Both the sign-in screen
        // and edu must finish OK, and handing edu back to the intro produces the reply with the
        // account name.
        EduLoginActivity edu = Flow.next(intro, EduLoginActivity.class);
        assertEquals(RESULT_OK, code(signIn(edu, "edu1@school.example", "secret123")));
        assertEquals(RESULT_OK, code(edu));
        Flow.back(edu);
        assertEquals("[edu1@school.example]", accounts());
        assertEquals("edu1@school.example", reply().getString("authAccount"));
    }

    @Test
    public void backInSetupWizardRemovesOnlyNewAccounts() {
        onDevice("before@school.example", null);
        // The account added while the username screen is up must be removed when back is pressed,
        // and the one present before must stay. The second pass recreates EduLoginActivity first.
        // Flow still maps the screen to the old instance, so the result goes to the new one
        // through onActivityResult directly.
        for (boolean recreate : new boolean[] {false, true}) {
            ActivityController<EduLoginActivity> c = Robolectric.buildActivity(EduLoginActivity.class,
                    new Intent(app, EduLoginActivity.class).putExtra("firstRun", true)).setup();
            UsernamePasswordActivity up = Flow.next(c.get(), UsernamePasswordActivity.class);
            onDevice("during@school.example", null);
            up.findViewById(R.id.back_button).performClick();
            if (recreate) {
                c.recreate().get().onActivityResult(1026, code(up), shadowOf(up).getResultIntent());
            } else {
                Flow.back(up);
            }
            // Idling runs any work the back press posted before the accounts are counted.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[before@school.example]", accounts());
        }
    }
}

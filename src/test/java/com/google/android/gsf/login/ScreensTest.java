/*
 * Exercises the account setup helper screens under Robolectric: the terms screen's policy links
 * and dialog, the security question form, the name status screen and the learn-more screen. Each
 * test builds an activity with Robolectric.buildActivity(...).setup(), drives its views by id, and
 * checks either view state or the GLSSession fields the screen writes. Sessions live in a registry
 * keyed by mKey, so a second activity opened with the "session" extra sees what an earlier screen
 * stored. Tests that change the default Locale depend on tearDown restoring US, because link URLs
 * and name order elsewhere are checked in US form.
 */
package com.google.android.gsf.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.firstparty.shared.Status;
import com.google.android.gsf.loginservice.GLSSession;
import com.google.android.gsf.loginservice.JsonKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

/** Policy links, account security, name review, learn more. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Gives expected strings from the same resources the screens use, so assertions follow
     * resource changes instead of hard-coding display text.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Locale.setDefault is JVM-wide and two tests switch it to CANADA_FRENCH or JAPAN; resetting
     * to US keeps other tests' URL and name-order checks independent of run order.
     */
    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
    }

    /**
     * The terms text carries five LinkSpans; the first opens an AlertDialog that loads its policy
     * page in a WebView, and both the positive button and cancel clear mAgreementView.
     */
    @Test
    public void termsLinksOpenAndClosePolicyDialog() {
        TermsOfServiceActivity terms =
                Robolectric.buildActivity(TermsOfServiceActivity.class).setup().get();
        Spanned text = (Spanned) ((TextView) terms.findViewById(R.id.terms_text)).getText();
        LinkSpan[] links = text.getSpans(0, text.length(), LinkSpan.class);
        // Joining each span's covered text with "|" lets one assertEquals check both which links
        // exist and the order getSpans returns them in.
        String linked = "";
        for (LinkSpan link : links) {
            linked += text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)) + "|";
        }
        assertEquals("Terms of Service|Privacy Policy|Google Play Terms of Service|"
                + "Chrome Terms of Service|Chrome Privacy Notice|", linked);
        // The view argument is null: the dialog is reached through terms.mAgreementView, not
        // through any view.
        links[0].onClick(null);
        AlertDialog dialog = terms.mAgreementView;
        // assertSame shows the field holds the dialog actually on screen, not a second instance.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(mApp.getString(R.string.google_terms_of_service_title),
                shadowOf(dialog).getTitle().toString());
        // The dialog's custom view is a ViewGroup whose first child is the WebView.
        WebView web = (WebView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        // The en_us path segment comes from the default US locale that tearDown keeps in place.
        assertEquals("http://www.google.com/intl/en_us/mobile/android/google-tos.html",
                shadowOf(web).getLastLoadedUrl());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted click and dismiss callbacks, so the field is read
        // after they have cleared it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(terms.mAgreementView);
        assertFalse(dialog.isShowing());
        // The second link opens a fresh dialog; cancelling it covers the cancel path, which must
        // also null the field.
        links[1].onClick(null);
        terms.mAgreementView.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(terms.mAgreementView);
    }

    /**
     * getSecureUrl fills a URL template from the default locale, and a Settings.Global value, when
     * present, replaces the built-in template.
     */
    @Test
    public void secureUrlTakesGservicesOrFillsTemplate() {
        Locale.setDefault(Locale.CANADA_FRENCH);
        ContentResolver cr = mApp.getContentResolver();
        // No setting is written for the Play terms policy, so its built-in address is used with
        // fr_ca filled into the path.
        assertEquals("http://play.google.com/intl/fr_ca/about/play-terms.html",
                LinkSpan.AndroidPolicy.GOOGLE_PLAY_TOS_POLICY.getSecureUrl(cr, mApp));
        // Worked example: under CANADA_FRENCH the template's %m becomes fr_ca, %y becomes fr and
        // %z becomes ca.
        Settings.Global.putString(cr, "setup_android_privacy_url", "https://p.example/%m/%y/%z");
        assertEquals("https://p.example/fr_ca/fr/ca",
                LinkSpan.AndroidPolicy.ANDROID_PRIVACY_POLICY.getSecureUrl(cr, mApp));
    }

    /**
     * Next stays disabled until a question is picked and an answer is typed; pressing it copies
     * the choices into the session, and reopening with the same session key shows them again.
     */
    @Test
    public void securityNextStoresChoicesThatComeBackOnReopen() {
        AccountSecurityActivity screen = security("authAccount", "me@gmail.com");
        View next = screen.findViewById(R.id.next_button);
        assertFalse(next.isEnabled());
        // Position 0 does not count as a chosen question (the next test shows a filled answer
        // alone leaves Next off), so a real question is at index 2.
        spinner(screen).setSelection(2);
        edit(screen, R.id.answer_edit).setText("Rex");
        edit(screen, R.id.secondary_email_edit).setText("me.backup@example.com");
        assertTrue(next.isEnabled());
        next.performClick();
        GLSSession session = screen.getSession();
        // The session keeps the question's text, not its index, so the expected value is read from
        // the same array resource.
        String question = mApp.getResources().getStringArray(R.array.security_questions)[2];
        assertEquals(question, session.mSecurityQuestion);
        assertEquals("Rex", session.mSecurityAnswer);
        assertEquals("me.backup@example.com", session.mSecondaryEmail);

        // Passing the "session" extra with the stored key reopens the same session rather than
        // starting a new one from an account name.
        AccountSecurityActivity again = security("session", session.mKey);
        // The stored question text maps back to spinner position 2.
        assertEquals(2, spinner(again).getSelectedItemPosition());
        assertEquals("Rex", edit(again, R.id.answer_edit).getText().toString());
        assertEquals("me.backup@example.com",
                edit(again, R.id.secondary_email_edit).getText().toString());
    }

    @Test
    public void securityChecksGateNextAndShowErrorsOnFocusLoss() {
        AccountSecurityActivity screen = security("authAccount", "me@gmail.com");
        View next = screen.findViewById(R.id.next_button);
        EditText answer = edit(screen, R.id.answer_edit);
        EditText email = edit(screen, R.id.secondary_email_edit);
        answer.setText("Rex");
        // An answer with the spinner still at position 0 leaves Next disabled.
        assertFalse(next.isEnabled());
        spinner(screen).setSelection(1);
        // Whitespace-only input counts as blank.
        answer.setText("   ");
        assertFalse(next.isEnabled());
        // Errors are set only when focus leaves a field, so the test calls onFocusChange directly
        // instead of moving focus.
        screen.onFocusChange(answer, false);
        assertError(R.string.field_cant_be_blank, answer);
        answer.setText("Rex");
        assertTrue(next.isEnabled());
        email.setText("not-an-address");
        // A malformed secondary address disables Next even when question and answer are valid.
        assertFalse(next.isEnabled());
        screen.onFocusChange(email, false);
        assertError(R.string.invalid_email, email);
        email.setText("me@gmail.com");
        // An address matching the account's own name is well formed, so Next is enabled again.
        assertTrue(next.isEnabled());
        screen.onFocusChange(email, false);
        // Focus loss still marks that same address with the primary-address error while Next stays
        // enabled.
        assertError(R.string.invalid_email_primary, email);
    }

    /**
     * Of the four statuses only GPLUS_INTERSTITIAL shows bad_name_title and the agree box, and
     * keeps Next off until the box is checked; the others show invalid_name_title, hide the box
     * and start with Next on.
     */
    @Test
    public void badNameShowsEachStatusAndNextKeepsPlusOnlyForInterstitial() {
        Status[] statuses = {Status.GPLUS_INTERSTITIAL, Status.GPLUS_INVALID_CHAR,
                Status.GPLUS_NICKNAME, Status.GPLUS_OTHER};
        int[] texts = {R.string.bad_name_text, R.string.invalid_name_text,
                R.string.invalid_nickname_text, R.string.invalid_other_text};
        for (int i = 0; i < statuses.length; i++) {
            BadNameActivity screen = badName(statuses[i]);
            // Index 0 of statuses is the interstitial case.
            boolean interstitial = i == 0;
            assertEquals(mApp.getString(interstitial ? R.string.bad_name_title
                    : R.string.invalid_name_title), text(screen, R.id.title));
            assertEquals(mApp.getString(texts[i]), text(screen, R.id.description));
            // The name is built from the first and last names badName() puts in the session's user
            // data, given name first under the US locale.
            assertEquals("Ann Lee", text(screen, R.id.name));
            CheckBox agree = screen.findViewById(R.id.bad_name_agree);
            assertEquals(interstitial ? View.VISIBLE : View.GONE, agree.getVisibility());
            View next = screen.findViewById(R.id.next_button);
            assertEquals(!interstitial, next.isEnabled());
            if (interstitial) {
                agree.setChecked(true);
                assertTrue(next.isEnabled());
            }
            next.performClick();
            // badName() presets mUserSelectedGooglePlus to true, so false here proves that Next
            // cleared it for the three non-interstitial statuses.
            assertEquals(interstitial, screen.getSession().mUserSelectedGooglePlus);
        }
        // Under JAPAN the same first and last names are shown family name first.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("Lee Ann", text(badName(Status.GPLUS_OTHER), R.id.name));
    }

    /**
     * The description's single clickable span starts LearnMoreActivity with title and message ids,
     * and that screen finishes at once if either id is missing.
     */
    @Test
    public void learnMoreLinkOpensTitleAndMessage() {
        BadNameActivity screen = badName(Status.GPLUS_INTERSTITIAL);
        Spanned text = (Spanned) ((TextView) screen.findViewById(R.id.description)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("Learn more", text.subSequence(text.getSpanStart(links[0]),
                text.getSpanEnd(links[0])).toString());
        links[0].onClick(null);
        // Building LearnMoreActivity from the intent the span started checks that the intent
        // carries both ids.
        LearnMoreActivity more = learnMore(shadowOf(screen).getNextStartedActivity());
        assertEquals(mApp.getString(R.string.learn_more_bad_name_title), text(more, R.id.title));
        assertEquals(mApp.getString(R.string.learn_more_bad_name), text(more, R.id.msg));
        // With only msg_id, or only title_id, the screen is already finishing after setup.
        assertTrue(learnMore(new Intent().putExtra("msg_id", R.string.learn_more_bad_name))
                .isFinishing());
        assertTrue(learnMore(new Intent().putExtra("title_id", R.string.learn_more_bad_name_title))
                .isFinishing());
    }

    /**
     * Creates a session, stores Ann as first name and Lee as last name under their wire keys,
     * presets mUserSelectedGooglePlus to true, and opens BadNameActivity with the session key and
     * the status's wire string.
     */
    private BadNameActivity badName(Status status) {
        GLSSession session = GLSSession.getOrCreateSession(new Bundle());
        session.mUserData.put(JsonKey.FIRST_NAME.getWire(), "Ann");
        session.mUserData.put(JsonKey.LAST_NAME.getWire(), "Lee");
        session.mUserSelectedGooglePlus = true;
        return Robolectric.buildActivity(BadNameActivity.class, new Intent()
                .putExtra("session", session.mKey)
                .putExtra(Status.EXTRA_KEY_STATUS, status.getWire())).setup().get();
    }

    private static LearnMoreActivity learnMore(Intent intent) {
        return Robolectric.buildActivity(LearnMoreActivity.class, intent).setup().get();
    }

    /**
     * The extra name decides how the screen gets its session: "authAccount" starts from an account
     * name, "session" resumes an existing key.
     */
    private static AccountSecurityActivity security(String extra, String value) {
        return Robolectric.buildActivity(AccountSecurityActivity.class,
                new Intent().putExtra(extra, value)).setup().get();
    }

    private static Spinner spinner(Activity a) {
        return a.findViewById(R.id.security_question_spinner);
    }

    private static EditText edit(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * String.valueOf turns a null error into the text "null", so a missing error fails the
     * comparison instead of throwing.
     */
    private void assertError(int message, EditText field) {
        assertEquals(mApp.getString(message), String.valueOf(field.getError()));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

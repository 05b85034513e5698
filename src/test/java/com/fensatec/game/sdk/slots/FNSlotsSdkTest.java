/*
 * Launches the game and checks the slots privacy dialog together with FNSdk.onPrivacyResult. A
 * privacy-result request made before consent is held until the player presses the agree button.
 * The dialog ignores the back key, and its text's clickable span opens the privacy page in
 * LinkActivity. After consent, both a second showPrivacyDialog and onPrivacyResult answer
 * immediately and create no new dialog. The views are reached by position: content, then backdrop,
 * then card, whose child 0 is the text and child 1 is the button.
 */
package com.fensatec.game.sdk.slots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatec.FNSdk;
import com.fensatec.callback.IFNCallback;
import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.fensatec.libadmob.R;
import com.fensatec.link.LinkActivity;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The slots game's privacy dialog: shown on first run, consent stored on continue, then answered at once; FNSdk.onPrivacyResult likewise. */
@RunWith(RobolectricTestRunner.class)
public class FNSlotsSdkTest {

    @Test
    public void privacyDialogShowsOnceAndStoresConsent() {
        FNUnityPlayerActivity activity = TestApp.launch();
        // Privacy results and dialog callbacks land in one list, so the expected lists show which
        // one answered first.
        List<String> answers = new ArrayList<>();
        IFNCallback<String> callback = new IFNCallback<String>() {
            public void onSuccess(String s) {
                answers.add("success");
            }

            public void onCancel() {
                answers.add("cancel");
            }

            public void onError(int code, String msg) {
                answers.add("error");
            }
        };

        // The game asks for the privacy result before the player has agreed: it is held until the dialog's button.
        FNSdk.onPrivacyResult(answers::add);
        // The dialog is shown after the pending request, and nothing is answered until its button
        // is pressed.
        FNSlotsSdk.showPrivacyDialog(callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        // Child positions follow the dialog's layout: content's first child is the backdrop, and
        // the backdrop's first child is the card.
        ViewGroup backdrop = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup card = (ViewGroup) backdrop.getChildAt(0);
        TextView text = (TextView) card.getChildAt(0);
        String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        // The text must begin with the string resource formatted with the app's label.
        assertTrue(text.getText().toString().startsWith(activity.getString(R.string.fn_admob_private_before, appName)));
        dialog.onBackPressed();
        // A back press leaves the dialog open, so the button is the only way out that this test
        // shows.
        assertTrue(dialog.isShowing());

        // The protocol link opens the privacy page in LinkActivity.
        Spanned content = (Spanned) text.getText();
        // The first clickable span is taken as the protocol link; the text it covers must equal
        // the protocol string.
        ClickableSpan protocol = content.getSpans(0, content.length(), ClickableSpan.class)[0];
        assertEquals(activity.getString(R.string.fn_admob_private_protocol),
                content.subSequence(content.getSpanStart(protocol), content.getSpanEnd(protocol)).toString());
        protocol.onClick(text);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(LinkActivity.class.getName(), page.getComponent().getClassName());
        // The page URL travels as an extra under LinkActivity's key, not as the intent's data.
        assertEquals("https://localhost:18443/box/links/?scene=privacy", page.getStringExtra(LinkActivity.INTENT_DATA_KEY_URL));

        // Clicking the card's second child dismisses the dialog and first releases the held result
        // "agree", then the callback's "success".
        card.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("agree", "success"), answers);

        // With consent stored, both calls answer before returning: showPrivacyDialog adds
        // "success" and onPrivacyResult adds "agree".
        FNSlotsSdk.showPrivacyDialog(callback);
        FNSdk.onPrivacyResult(answers::add);
        assertEquals(List.of("agree", "success", "success", "agree"), answers);
        // The latest dialog is still the first one, so the second showPrivacyDialog created none.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}

/*
 * Tests NativeUI dialogs on a launched DorrinexActivity. Each dialog is found through
 * ShadowDialog, one of its buttons is clicked, and the message that the click sends back is read
 * from the "Unity" log; spinners are checked by whether their dialog is showing.
 */
package com.dorrinex.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.dorrinex.Device;
import com.dorrinex.library.DorrinexActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NativeUITest {
    private final NativeUI nativeUI = new NativeUI();

    @Before
    public void launchTheGame() {
        // The game activity is created and resumed before each test, so the dialogs have a running
        // activity to appear over.
        Robolectric.buildActivity(DorrinexActivity.class).setup();
    }

    /**
     * Clicks a button of the newest dialog, then idles the main looper so the click's message
     * reaches the Unity log before it is read.
     */
    private static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertTellsUnityWhenItsButtonIsTapped() {
        nativeUI.showAlertDialog("Welcome", "Ready for launch?", "OK");
        // A one-button alert puts its label on the neutral button.
        assertEquals("OK", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        tap(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Collections.singletonList("DorrinexLibrary_NativeUI.AlertViewDidDismiss()"), Device.logs("Unity"));
    }

    @Test
    public void confirmTellsUnityWhichButtonWasTapped() {
        nativeUI.showConfirmDialog("Quit", "Leave the galaxy?", "Yes", "No");
        tap(DialogInterface.BUTTON_POSITIVE);
        nativeUI.showConfirmDialog("Quit", "Leave the galaxy?", "Yes", "No");
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("DorrinexLibrary_NativeUI.ConfirmViewDidConfirm()", "DorrinexLibrary_NativeUI.ConfirmViewDidCancel()"),
                Device.logs("Unity"));
    }

    @Test
    public void spinnersAreShownAndHiddenByTheirId() {
        // Spinners are keyed by id: hiding "saving" leaves the "loading" spinner up. After
        // "loading" is shown twice, a single hide of it leaves neither the first spinner nor the
        // newest dialog showing.
        nativeUI.showSpinner("loading");
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        nativeUI.hideSpinner("saving");
        assertTrue(spinner.isShowing());
        nativeUI.showSpinner("loading");
        nativeUI.hideSpinner("loading");
        assertFalse(spinner.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

/*
 * Drives ElvolorAndroid's static jni methods against a started JuQing under Robolectric, with its
 * two native callbacks replaced by a shadow that logs them. Each test checks what one entry point
 * leaves behind: the billing stub's inventory and the pay log, the exit dialog and which button
 * logs game-out, the serial read from the signing certificate, or the URL intent that was started.
 */
package com.elvolor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.elvolor.juqing.JuQing;
import com.elvolor.juqing.R;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ElvolorAndroidTest.ShadowElvolorAndroid.class)
public class ElvolorAndroidTest {
    /** Stands in for the game's native library: records what the bridge calls in it. */
    @Implements(ElvolorAndroid.class)
    public static class ShadowElvolorAndroid {
        /**
         * Static because the shadowed methods are static, so it lives across tests and startGame
         * must clear it.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void nativePayCallback(int status) {
            calls.add("pay " + status);
        }

        @Implementation
        protected static void nativeGameOut() {
            calls.add("gameOut");
        }
    }

    private JuQing game;
    private final List<String> calls = ShadowElvolorAndroid.calls;

    @Before
    public void startGame() {
        calls.clear();
        // A fresh activity per test runs JuQing.onCreate again, which constructs a new
        // ElvolorAndroid.
        game = Robolectric.setupActivity(JuQing.class);
    }

    @Test
    public void payReportsWhetherTheItemWasPaidAndConsumed() {
        IabHelper store = ElvolorAndroid.ta.mHelper;
        // The store stub refuses payment, so nothing is recorded, and the expected status is 1.
        ElvolorAndroid.jniPay(3);
        assertNull(store.owned.getPurchase("3"));
        store.storePays = true;
        // Paid: the stub adds SKU 4, and its absence afterwards shows it is expected to be
        // consumed again, with status 0.
        ElvolorAndroid.jniPay(4);
        assertNull(store.owned.getPurchase("4"));
        store.storePays = false;
        // SKU 5 is already owned while payment is refused; the expected status 0 and its absence
        // afterwards show an owned item is consumed without a new purchase.
        store.owned.addPurchase(new Purchase("5", ""));
        ElvolorAndroid.jniPay(5);
        assertNull(store.owned.getPurchase("5"));
        assertEquals(List.of("pay 1", "pay 0", "pay 0"), calls);
        assertEquals("", ElvolorAndroid.purchaseId);
    }

    @Test
    public void exitDialogAsksAndOnlyConfirmLeavesTheGame() {
        ElvolorAndroid.jniShowExitDialog();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(game.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(game.getString(R.string.exit_tips), shadowOf(dialog).getMessage().toString());
        assertEquals(game.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle runs work queued on the main looper, so a callback posted by the click has run
        // before the log is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), calls);
        ElvolorAndroid.jniShowExitDialog();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(game.getString(R.string.confirm), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("gameOut"), calls);
    }

    @Test
    public void serialNumberComesFromTheSigningCertificate() throws Exception {
        // No signatures are set on the package yet, so an empty serial is expected.
        assertEquals("", ElvolorAndroid.jniGetSerialNumber());
        PackageInfo info = game.getPackageManager().getPackageInfo(game.getPackageName(), 0);
        // Installs the test resource game.der as the package's only signature; the expected string
        // is what the method derives from that certificate.
        info.signatures = new Signature[] {new Signature(getClass().getResourceAsStream("game.der").readAllBytes())};
        shadowOf(game.getPackageManager()).installPackage(info);
        assertEquals("Elvolor, O=JuQing525090048640073556", ElvolorAndroid.jniGetSerialNumber());
    }

    @Test
    public void openUrlViewsThePage() {
        ElvolorAndroid.jniOpenURL("https://example.com/juqing");
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/juqing"), started.getData());
    }
}

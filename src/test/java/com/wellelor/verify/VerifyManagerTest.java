package com.wellelor.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.wellelor.recorder.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence check as MainActivity runs it from onCreate: each refusal and what its OK does. */
@RunWith(RobolectricTestRunner.class)
public class VerifyManagerTest {

    /** Starts the list screen and presses OK on the licence dialog it shows. */
    private static Intent refusal(int message) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        assertEquals("保益随心录", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The companion screen reader on the phone, signed with the given bytes. */
    private static void installCompanion(byte[] signature) {
        PackageInfo companion = new PackageInfo();
        companion.packageName = VerifyManager.BOYREADING_PACKAGE;
        companion.signatures = new Signature[]{new Signature(signature)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);
    }

    @Test
    public void companionAbsentOffersTheDownload() {
        Intent download = refusal(R.string.verify_mgr_app_not_found_alert_text);

        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://download.example/", download.getDataString());
    }

    @Test
    public void companionPresentButNotEnabledOpensIt() {
        installCompanion(new byte[]{1, 2, 3});

        Intent open = refusal(R.string.verify_mgr_app_not_enabled_alert_text);

        assertEquals(VerifyManager.BOYREADING_ENTRANCE, open.getComponent().getClassName());
    }

    @Test
    public void companionWithAnotherSignatureIsRefused() {
        installCompanion(new byte[]{1, 2, 3});
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "enabled_accessibility_services", VerifyManager.BOYREADING_PACKAGE2);
        // The app's own signature, as the phone's installer gives it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[]{new Signature(new byte[]{9, 9, 9})};

        refusal(R.string.verify_mgr_cert_invalid_alert_text);
    }
}

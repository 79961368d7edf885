package com.jalnono.android.app.jin.talk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;

/** A permission request calls its callback once with the user's answer. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

    @Test
    public void callbackHearsTheAnswerOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ArrayList<Boolean> answers = new ArrayList<Boolean>();
        assertFalse(CountryCodes.requestPermission(activity, 1, "u1", answers::add));
        String[] asked = Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions;

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        CountryCodes.handlePermissionResult(1, asked, granted);
        CountryCodes.handlePermissionResult(1, asked, granted);
        assertEquals(1, answers.size());
        assertTrue(answers.get(0));

        // refused, then held: the next request answers at once
        assertFalse(CountryCodes.requestPermission(activity, 12, answers::add));
        CountryCodes.handlePermissionResult(12, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(answers.get(1));
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        assertTrue(CountryCodes.requestPermission(activity, 1, answers::add));
    }
}

package com.obradex.talkingpen.ui.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.obradex.talkingpen.Wheel.WheelView;
import com.obradex.talkingpen.corp.CropImageActivity;
import com.obradex.talkingpen.host.BookPackages;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.ui.login.SignInScreens;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import cn.elvefen.wifitalkingpen.R;

/**
 * Native graphics keeps real pixels in bitmaps, which the crop and the photo colour checks read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BabyInfoTest extends SignInScreens {

    @Test
    public void editsTheProfileWithAPhotoFromTheGalleryAndSavesIt() throws Exception {
        server.addAccount("ann@example.com", "secret1");
        openBabyInfo();
        // With no profile stored, the screen shows the name "ann" and the secret gender.
        waitUntil("the profile", () -> "ann".equals(text(R.id.baby_name_txt)));
        assertEquals(string(R.string.secret), text(R.id.baby_gender_txt));

        tap(R.id.baby_name_lay);
        ((EditText) dialog().findViewById(R.id.v_input)).setText("Anna");
        dialogTap(R.id.v_confirm);
        assertEquals("Anna", text(R.id.baby_name_txt));

        tap(R.id.baby_gender_lay);
        ((WheelView) dialog().findViewById(R.id.v_input)).setCurrentItem(2);
        dialogTap(R.id.v_confirm);
        assertEquals(string(R.string.girl), text(R.id.baby_gender_txt));

        tap(R.id.baby_birthday_lay);
        // With no birthday stored the dialog opens on its first year, whatever the gender.
        assertEquals(0, wheel(R.id.v_year).getCurrentItem());
        // The year wheel starts at 1900 and the month and day wheels at 1, so items 115, 2 and 6
        // give 2015, March and 7, shown as "2015-3-7".
        wheel(R.id.v_year).setCurrentItem(2015 - 1900);
        wheel(R.id.v_month).setCurrentItem(2);
        wheel(R.id.v_day).setCurrentItem(6);
        dialogTap(R.id.v_confirm);
        assertEquals("2015-3-7", text(R.id.baby_birthday_txt));

        grantStorageAndCamera();
        tap(R.id.baby_photo_lay);
        // Confirm in the photo dialog picks from the gallery; cancel, in the camera test, takes a
        // picture.
        dialogTap(R.id.v_confirm);
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), BookPackages.image(0xcc6633));
        // The gallery hands back a file Uri of the written image.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop();

        tap(R.id.save_btn);
        waitForDialog(string(R.string.save_ok));
        // The screen goes back to My pen only after a delay following the success message.
        later(1500);
        settle();
        assertEquals(R.id.navigation_my_pen, screen());

        tap(R.id.navigation_home);
        waitUntil("the new name on Home", () -> "Anna".equals(text(R.id.person_name)));
        // The avatar's URL must serve exactly the cropped file's bytes, so the upload sends the
        // crop unchanged.
        byte[] cropped = Files.readAllBytes(new File(activity.getCacheDir(), "cropped").toPath());
        try (InputStream in = new URL(JYPenHttpApi.getInstance().getUserInfo().getAvatar()).openStream()) {
            assertArrayEquals(cropped, in.readAllBytes());
        }
        tap(R.id.user_ima);
        assertEquals("Anna", text(R.id.user_name));
        // Here the birthday shows with two-digit month and day, unlike the edit screen.
        assertEquals("2015-03-07", text(R.id.user_birthday));
    }

    @Test
    public void takesThePhotoWithTheCamera() throws Exception {
        server.addAccount("ann@example.com", "secret1");
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        openBabyInfo();
        // A camera activity is registered so the capture intent resolves; the package manager is
        // reached through the activity, which exists only after openBabyInfo.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(capture, camera);
        grantStorageAndCamera();

        tap(R.id.baby_photo_lay);
        dialogTap(R.id.v_cancel);
        Intent shot = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The camera app writes its photo where it was asked to.
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] photo = BookPackages.image(0x33cc66);
        // The content resolver serves the photo bytes at the output Uri the app chose.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(photo));
        // A camera returns no data intent; the app reads the photo from its output Uri.
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
        crop();

        tap(R.id.save_btn);
        waitForDialog(string(R.string.save_ok));
        // Asks the server for the user's info again, then waits for the new avatar in it.
        JYPenHttpApi.getInstance().getInfo(null);
        waitUntil("the new avatar", () -> !JYPenHttpApi.getInstance().getUserInfo().getAvatar().isEmpty());
    }

    @Test
    public void goingBackDuringTheSaveLeavesItToFinish() throws Exception {
        server.addAccount("ann@example.com", "secret1");
        openBabyInfo();
        grantStorageAndCamera();
        tap(R.id.baby_photo_lay);
        dialogTap(R.id.v_confirm);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), BookPackages.image(0xcc6633));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop();

        // The server answers only once the user has gone back: back closes the uploading
        // message first, then the screen.
        synchronized (server) {
            activity.findViewById(R.id.save_btn).performClick();
            dialog().onBackPressed();
            tap(R.id.back_btn);
            assertEquals(R.id.navigation_my_pen, screen());
        }
        // The saved photo marks the user's info for reloading.
        waitUntil("the reply", () -> JYPenHttpApi.getInstance().getUserInfo().getUid() == 0);
        // The reply arrives after the user has left, and the screen stays on My pen.
        later(1500);
        assertEquals(R.id.navigation_my_pen, screen());
    }

    @Test
    public void presetsTheStoredBirthdayAndShowsARefusedSave() {
        int uid = server.addAccount("ann@example.com", "secret1");
        server.setProfile(uid, "Anna", "2015-03-07", 1, BookPackages.image(0x996633));
        openBabyInfo();
        waitUntil("the profile", () -> "Anna".equals(text(R.id.baby_name_txt)));
        waitForPicture("the photo", activity.findViewById(R.id.user_ima), 0x996633);

        tap(R.id.baby_birthday_lay);
        // The stored "2015-03-07" presets the wheels to items 115, 2 and 6, the same mapping as
        // above.
        assertEquals(2015 - 1900, wheel(R.id.v_year).getCurrentItem());
        assertEquals(2, wheel(R.id.v_month).getCurrentItem());
        assertEquals(6, wheel(R.id.v_day).getCurrentItem());
        dialogTap(R.id.v_cancel);

        tap(R.id.baby_name_lay);
        ((EditText) dialog().findViewById(R.id.v_input)).setText("  ");
        dialogTap(R.id.v_confirm);
        tap(R.id.save_btn);
        // A name of spaces alone is refused, so the save does not reach the server's success and
        // the screen stays.
        waitForDialog("The name needs 1 to 20 characters");
        assertEquals(R.id.navigation_baby_info, screen());
    }

    /** Signs in, then My pen, then Baby info. */
    private void openBabyInfo() {
        launch();
        signIn("ann@example.com", "secret1");
        tap(R.id.navigation_my_pen);
        tap(R.id.baby_inf_btn);
        assertEquals(R.id.navigation_baby_info, screen());
    }

    private void grantStorageAndCamera() {
        // Granting these first keeps the photo steps from stopping at a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Runs the crop the app started and hands its result back. */
    private void crop() {
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The crop must be the next intent the app started after the photo result.
        assertEquals(CropImageActivity.class.getName(), request.getComponent().getClassName());
        // Setting up the crop completes it at once: the asserts require it to have finished with
        // RESULT_OK without any user input.
        ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class, request).setup();
        ShadowActivity result = shadowOf(crop.get());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        shadowOf(activity).receiveResult(request, result.getResultCode(), result.getResultIntent());
        idle();
    }

    private static void dialogTap(int id) {
        dialog().findViewById(id).performClick();
        // settle lets the dialog close and its result reach the screen before the next step.
        settle();
    }

    private static WheelView wheel(int id) {
        return dialog().findViewById(id);
    }
}

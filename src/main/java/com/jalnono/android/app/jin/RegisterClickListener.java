/*
 * Handles the register button of the profile dialog. It checks the nickname and turns any chosen
 * picture into a Base64 JPEG plus a Base64 thumbnail. It then validates the password pair, hashes
 * the password, stores any entered phone number in international form, and shows a progress dialog
 * whose task performs the registration. A failed password check leaves the dialog open for
 * correction, while a started attempt or an exception closes it.
 */
package com.jalnono.android.app.jin;

import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.jalnono.android.app.jin.jni.SecurityHandler;
import com.jalnono.android.app.jin.talk.AppConstants;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;

import java.io.ByteArrayOutputStream;

class RegisterClickListener implements View.OnClickListener {
    final MainActivity.PasswordRegisterTask task;
    final String input;

    RegisterClickListener(MainActivity.PasswordRegisterTask passwordRegisterTask, String input) {
        this.task = passwordRegisterTask;
        this.input = input;
    }

    @Override
    public void onClick(View view) {
        String nickname = this.task.activity.actionDialog.getNickname();
        // With an empty or whitespace-only nickname the click does nothing and the dialog stays
        // open.
        if (nickname != null && nickname.trim().length() != 0) {
            Bitmap bitmap = this.task.activity.actionDialog.getRawProfileBitmap();
            try {
                String thumbImage;
                String largeImage;
                if (bitmap != null) {
                    // Full-size image, limited to the maximum width
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    if (width > AppConstants.maxWidth) {
                        // The height keeps the aspect ratio: if the maximum width were 1000, a
                        // 2000x1500 picture would become 1000x750.
                        height = (int) ((((float) bitmap.getHeight()) * AppConstants.maxWidth) / ((float) bitmap.getWidth()));
                        width = AppConstants.maxWidth;
                    }
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    scaled.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    largeImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                    byteArrayOutputStream.close();
                    // Thumbnail with a fixed height
                    Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, (int) ((((float) bitmap.getWidth()) * AppConstants.thumbHeight) / ((float) bitmap.getHeight())), AppConstants.thumbHeight, false);
                    ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, thumbStream);
                    thumbImage = Base64.encodeToString(thumbStream.toByteArray(), Base64.DEFAULT);
                    thumbStream.close();
                } else {
                    // Without a picture, both image strings are passed to the join task as null.
                    largeImage = null;
                    thumbImage = null;
                }
                EditText passwordEdit = this.task.activity.actionDialog.getView().findViewById(R.id.talk_setting_pwd_text);
                EditText confirmEdit = this.task.activity.actionDialog.getView().findViewById(R.id.talk_setting_pwd_confirm_text);
                String password = passwordEdit.getText().toString();
                String confirm = confirmEdit.getText().toString();
                // Fewer than four non-space characters is rejected; returning here skips the
                // dismiss below, so the user can try again.
                if (password.trim().length() < 4) {
                    this.task.activity.showMessage(this.task.activity.getString(R.string.jin_password_too_short_txt));
                    return;
                }
                // The texts are compared untrimmed, so any difference in spaces counts as a
                // mismatch.
                if (!password.equals(confirm)) {
                    this.task.activity.showMessage(this.task.activity.getString(R.string.jin_password_not_match_txt));
                    return;
                }
                // The join task receives both the plain password and this native hash of it.
                String passwordHash = SecurityHandler.generateHash(password);
                // The typed number stands for this device's where the SIM gives none.
                String phone = ((EditText) this.task.activity.actionDialog.getView().findViewById(R.id.jin_dialog_u_pn_edit)).getText().toString();
                // A blank phone field leaves any stored number unchanged.
                if (phone.trim().length() != 0) {
                    AppPrefs.putString(this.task.activity, "MY_PHONE_NUMBER", FileSizeFormatter.international(CountryCodes.getCountryCode(this.task.activity), phone));
                }
                this.task.activity.showProgressDialog("Now registering", new JoinClientTask(this, password, passwordHash, nickname, thumbImage, largeImage), new RegisterClientCancelListener(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.task.activity.actionDialog.dismiss();
        }
    }
}

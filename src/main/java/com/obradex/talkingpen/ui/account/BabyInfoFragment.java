/*
 * Edits the baby profile held in JYPenHttpApi's shared UserInfo. The name, birthday and gender
 * pickers write straight into that object and into their labels. The photo flow captures or picks
 * an image, crops it square, and keeps the cropped JPEG as a base64 data URI in photo_txt. Save
 * sends the UserInfo fields plus photo_txt through updateInfo and, on success, leaves the screen
 * 1.5 s later through the exit runnable posted on handler. Permission results call back into
 * openImageCapture, and activity results pass the image through one fixed "cropped" cache file,
 * which links the crop output to the decode step.
 */
package com.obradex.talkingpen.ui.account;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.corp.Crop;
import com.obradex.talkingpen.http.BaseResponse;
import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.http.UserInfo;
import com.obradex.talkingpen.ui.dialog.InfoDialog;
import com.obradex.talkingpen.ui.dialog.InputDialog;
import com.obradex.talkingpen.ui.dialog.LoadingDialog;
import com.obradex.talkingpen.ui.dialog.SelectDateDialog;
import com.obradex.talkingpen.ui.dialog.SelectSexDialog;
import com.obradex.talkingpen.util.Base64Util;
import com.obradex.talkingpen.util.BitmapUtils;
import com.obradex.talkingpen.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class BabyInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * These are request codes for startActivityForResult. The permission codes further down are
     * only labels: onRequestPermissionsResult ignores the request code and reads the first grant
     * result alone.
     */
    public static final int TAKE_PHOTO = 100;
    public static final int CAMERA_REQ  = 103;
    public static final int TAKE_PHOTO_ALBUM = 102;
    private static final int WRITE_EXTERNAL_STORAGE_REQ = 4;
    private static final int READ_EXTERNAL_STORAGE_REQ = 5;

    private TextView baby_name_txt;
    private TextView baby_birthday_txt;
    private TextView baby_gender_txt;
    private ImageView user_ima;

    /**
     * This is the MediaStore entry created by gotoCamera. The camera writes into it, and it
     * becomes the crop source when TAKE_PHOTO returns OK.
     */
    private Uri imageUri;
    private Handler handler = new Handler();
    /**
     * The field stays null until a crop is decoded and read, and it is passed to updateInfo as it
     * stands. A save without a new photo therefore sends null.
     */
    private String photo_txt = null;
    private View root = null;
    /**
     * Each picker field is non-null only while its dialog is open. Cancel and confirm set it back
     * to null, and the delayed runnable uses that to skip dialogs that are already closed.
     */
    private SelectSexDialog sexDialog = null;
    private SelectDateDialog dateDialog = null;
    private LoadingDialog loadingDialog =null;

    /**
     * This is posted only after a successful save, and onDestroy removes it. The getActivity()
     * check stops a pop through root once the fragment is detached.
     */
    private Runnable exit = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null)
                return;
            NavController nav = Navigation.findNavController(root);
            nav.popBackStack();
      }
    };

    // Syncs the open picker dialogs with the current user info.
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // This runs 300 ms after a picker is shown. It sets the wheel again from the current
            // UserInfo, so the gender wheel is set twice.
            if (sexDialog != null ) {
                sexDialog.setWheelViewItem(JYPenHttpApi.getInstance().getUserInfo().getSex());
            }
            if (dateDialog != null) {
                String d = JYPenHttpApi.getInstance().getUserInfo().getBirthday();
                if (!TextUtils.isEmpty(d)) {
                    try{
                        // With a ParsePosition, parse returns null on a mismatch instead of
                        // throwing. Lenient numeric fields accept unpadded values, so "2019-3-7",
                        // as written by the date confirm callback, parses back to 7 March 2019.
                        SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        Date date = dfs.parse(d, new ParsePosition(0));
                        if (date != null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            // Calendar.MONTH counts from 0, so March comes back as 2 and is passed
                            // as 3. That matches the 1-based month the confirm callback writes
                            // into the birthday string.
                            dateDialog.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_baby_info, container, false);
        root.findViewById(R.id.save_btn).setOnClickListener(this);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        root.findViewById(R.id.baby_gender_lay).setOnClickListener(this);
        root.findViewById(R.id.baby_birthday_lay).setOnClickListener(this);
        root.findViewById(R.id.baby_name_lay).setOnClickListener(this);
        root.findViewById(R.id.baby_photo_lay).setOnClickListener(this);

        baby_name_txt = root.findViewById(R.id.baby_name_txt);
        baby_birthday_txt = root.findViewById(R.id.baby_birthday_txt);
        baby_gender_txt = root.findViewById(R.id.baby_gender_txt);
        user_ima = root.findViewById(R.id.user_ima);
        // The labels are filled only if the reply is a UserInfo and the fragment is still
        // attached. Until then, the layout's defaults stay on screen.
        JYPenHttpApi.getInstance().getInfo(new DirectApCallBack() {
            @Override
            public void onSuccess(Object data) {
                if ((data instanceof UserInfo) && (getActivity() != null)){
                        UserInfo info = (UserInfo) data;
                        baby_name_txt.setText(info.getOriginalUserName());
                        baby_birthday_txt.setText(info.getBirthday());
                        // The label shows getSexId(), while the picker and setSex work with the
                        // int from getSex().
                        baby_gender_txt.setText(info.getSexId());
                        ImageOptions.Builder builder = new ImageOptions.Builder();
                        builder.setLoadingDrawableId(R.mipmap.person_ico);
                        builder.setFailureDrawableId(R.mipmap.person_ico);
                        builder.setCircular(true);
                        // xUtils loads the avatar URL into a circle, showing the person icon while
                        // loading and on failure.
                        x.image().bind(user_ima, info.getAvatar(), builder.build());
                        user_ima.setVisibility(View.VISIBLE);
                }
            }
        });
        return root;
    }


    @Override
    public void onDestroy() {
        // Removing a pending exit here keeps a save that finishes just before the screen closes
        // from popping the back stack afterwards.
        handler.removeCallbacks(exit);
        super.onDestroy();
    }

    /**
     * Reuses the visible loading dialog so back-to-back messages replace each other instead of
     * stacking. A new one is made only when none is showing, and none once the screen has closed.
     */
    private void displayLoading(int id, int tmSec) {
        if (getActivity() == null)
            return;
        if (loadingDialog == null || !loadingDialog.isShowing())
            loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setInfo(id, tmSec);
        loadingDialog.show();
    }

    /**
     * This works the same way as the id overload but takes raw text, such as the server's errMsg.
     */
    private void displayLoading(String info, int tmSec) {
        if (getActivity() == null)
            return;
        if (loadingDialog == null || !loadingDialog.isShowing())
            loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setInfo(info, tmSec);
        loadingDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.baby_birthday_lay:
                dateDialog = new SelectDateDialog(getActivity());
                dateDialog.setTitle(R.string.baby_birthday);
                dateDialog.setLinkWarningListener(new SelectDateDialog.ILinkWarningListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                        dateDialog = null;
                    }

                    @Override
                    public void onConfirm(Dialog dialog, int yyyy, int mm, int dd) {
                        dialog.dismiss();
                        dateDialog = null;
                        // Months and days are not zero-padded, so 2019, 3, 7 becomes "2019-3-7".
                        // The value goes into the shared UserInfo at once and stays there even if
                        // save is never pressed.
                        JYPenHttpApi.getInstance().getUserInfo().setBirthday(yyyy + "-" + mm + "-" + dd);
                        baby_birthday_txt.setText(JYPenHttpApi.getInstance().getUserInfo().getBirthday());
                    }
                });
                dateDialog.show();
                // The runnable sets the open picker to the stored birthday 300 ms later. If the
                // dialog was closed before then, dateDialog is null and the step is skipped.
                handler.postDelayed(runnable, 300);
                break;
            case R.id.baby_gender_lay: {
                sexDialog = new SelectSexDialog(getActivity());
                sexDialog.setTitle(R.string.baby_gender);
                sexDialog.setWheelViewItem(JYPenHttpApi.getInstance().getUserInfo().getSex());
                sexDialog.setLinkWarningListener(new SelectSexDialog.ILinkWarningListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                        sexDialog = null;
                    }

                    @Override
                    public void onConfirm(Dialog dialog, int sex) {
                        dialog.dismiss();
                        sexDialog = null;
                        JYPenHttpApi.getInstance().getUserInfo().setSex(sex);
                        baby_gender_txt.setText(JYPenHttpApi.getInstance().getUserInfo().getSexId());
                    }
                });
                sexDialog.show();
                handler.postDelayed(runnable, 300);
            }
            break;
            case R.id.baby_name_lay: {
                InputDialog dialog = new InputDialog(getActivity());
                dialog.setTitle(R.string.baby_name);
                // The name is capped at 20 characters and prefilled with the trimmed label text.
                // It is written to UserInfo only on confirm.
                dialog.setMaxLength(20);
                dialog.setEditText(baby_name_txt.getText().toString().trim());
                dialog.setLinkWarningListener(new InputDialog.ILinkWarningListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, String txt) {
                        dialog.dismiss();
                        // Save reads getUserName(), while the label was first loaded from
                        // getOriginalUserName(). Only this setter decides what is sent.
                        JYPenHttpApi.getInstance().getUserInfo().setUserName(txt);
                        baby_name_txt.setText(txt);
                    }
                });
                dialog.show();
            }
            break;
            case R.id.baby_photo_lay: {
                openImageCapture();
            }
            break;
            case R.id.back_btn: {
                NavController nav = Navigation.findNavController(v);
                nav.popBackStack();
            }
                break;
            case R.id.save_btn:{
                // The loading message stays for up to 15 s. Because displayLoading reuses a
                // showing dialog, the reply's message replaces this text instead of opening a
                // second dialog.
                displayLoading(R.string.uploading, 15000);
                UserInfo info = JYPenHttpApi.getInstance().getUserInfo();
                JYPenHttpApi.getInstance().updateInfo(info.getUserName(),
                        info.getBirthday(),
                        info.getSex(),
                        photo_txt, new DirectApCallBack() {
                            @Override
                            public void onSuccess(Object data) {
                                if ((data instanceof BaseResponse) && (((BaseResponse)data).getErrNo() == 0)) {
                                    // After a successful save that carried a new photo, the shared
                                    // UserInfo's uid is set to 0. A save without a photo leaves
                                    // uid unchanged.
                                    if (JYPenHttpApi.getInstance().getUserInfo() != null && !TextUtils.isEmpty(photo_txt)) {
                                        JYPenHttpApi.getInstance().getUserInfo().setUid(0);
                                    }
                                    // The success message and the exit both use 1500 ms.
                                    // removeCallbacks comes first so that two quick successful
                                    // saves queue only one pop.
                                    displayLoading(R.string.save_ok, 1500);
                                    handler.removeCallbacks(exit);
                                    handler.postDelayed(exit, 1500);
                                } else {
                                    if ((data instanceof BaseResponse) && !TextUtils.isEmpty(((BaseResponse)data).getErrMsg())) {
                                        displayLoading(((BaseResponse)data).getErrMsg(), 2000);
                                    } else {
                                        displayLoading(R.string.save_error, 2000);
                                    }
                                }
                            }
                        });
            }
            break;
        }
    }

    private void openImageCapture() {
            FragmentActivity mActivity = getActivity();
            if (mActivity != null) {
                // Permissions are checked in order: camera, then write, then read. Each missing
                // one is requested alone, and the method returns. A grant comes back through
                // onRequestPermissionsResult, which re-enters here to check the next one. For
                // example, with camera granted and write missing, only write is requested, and
                // read is checked on the next pass.
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQ);
                        return;
                    }
                    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQ);
                        return;
                    }

                    InfoDialog dialog = new InfoDialog(getActivity());
                    dialog.setTitle(R.string.select_photo);
                    dialog.setCancelText(R.string.from_camera);
                    dialog.setConfirmText(R.string.from_gallery);
                    // The two buttons are reused: cancel opens the camera and confirm opens the
                    // gallery. A cancel-by-back closes the dialog without picking either.
                    dialog.setCancelable(true);
                    dialog.setLinkWarningListener(new InfoDialog.ILinkWarningListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            gotoCamera();
                            dialog.dismiss();
                        }

                        @Override
                        public void onConfirm(Dialog dialog) {
                            goPhotoAlbum();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQ);
                }
            }
    }

    private void goPhotoAlbum() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The picked image's URI comes back in onActivityResult under TAKE_PHOTO_ALBUM, where it
        // becomes the crop source.
        startActivityForResult(intent, TAKE_PHOTO_ALBUM);
    }

    private void gotoCamera() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        // The temp file is deleted and recreated empty on each capture. Before Android 10, its
        // path is handed to the media store as the place where the photo is written.
        String path = StorageUtil.getSDPath() + File.separator + "TalkingPen";
        File outFile = new File(path, "tempImage.jpg");
        try {
            File dir = new File(path);
            if (!dir.exists())
                dir.mkdir();
            if (outFile.exists())
                outFile.delete();
            if (outFile.createNewFile())
                Log.e("tag","tag");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // If no app handles image capture, nothing is started and the user gets no message.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            ContentValues values = new ContentValues(2);
            String filePath = outFile.getAbsolutePath();
            // From Android 10 the media store refuses a given file path ("_data"); it picks one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.DATA, filePath);
            }
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The output goes through a MediaStore entry. The resulting imageUri is what gets
            // cropped when TAKE_PHOTO returns.
            imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, TAKE_PHOTO);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, whichever permission was asked for. A grant reruns the
        // whole check chain in openImageCapture, and a denial shows a toast and stops there.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openImageCapture();
        } else {
            Toast.makeText(getContext(), R.string.on_permission, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getActivity() == null)
            return;
        Uri picUri ;
        switch (requestCode) {
            case TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // The crop always writes to the same "cropped" file in the cache directory,
                    // overwriting the last one. The REQUEST_CROP case reads back that exact path.
                    picUri = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
                    Crop.of(imageUri, picUri)
                            .asSquare().start(this);
                }
                break;
            // crop result
            case Crop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK && getActivity() != null){
                    try {
                        picUri = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
                        // The cropped file is opened twice: once here to decode a bitmap for
                        // display, and again below to read its raw bytes for upload. The upload
                        // therefore carries the square JPEG, not the circular bitmap.
                        InputStream bmpIn = getActivity().getContentResolver().openInputStream(picUri);
                        Bitmap bmp = BitmapFactory.decodeStream(bmpIn);
                        if (bmpIn != null)
                            bmpIn.close();
                        if (bmp != null){
                            // The circular shape is applied only to the bitmap shown on screen.
                            bmp = BitmapUtils.circleBitmap(bmp);
                            user_ima.setImageBitmap(bmp);
                            user_ima.setVisibility(View.VISIBLE);
                            byte[] input = null;
                            try{
                                if (getActivity() != null && getActivity().getContentResolver() != null) {
                                    InputStream is = getActivity().getContentResolver().openInputStream(picUri);
                                    if (is != null) {
                                        // If the read throws, the exception is printed and input
                                        // stays null, so photo_txt keeps its earlier value.
                                        input = Base64Util.readInputStream(is);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (input != null && JYPenHttpApi.getInstance().getUserInfo() != null) {
                                // The data URI prefix labels the bytes as JPEG for the server. For
                                // example, a 3-byte file becomes the prefix followed by 4 base64
                                // characters.
                                photo_txt = "data:image/jpeg;base64," + Base64Util.encode(input);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case TAKE_PHOTO_ALBUM:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        // A null result intent is ignored. The picked URI is cropped square into
                        // the same cache file used by the camera path.
                        picUri = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
                        Crop.of(uri, picUri).asSquare().start(this);
                    }
                }
                break;
        }

    }


}

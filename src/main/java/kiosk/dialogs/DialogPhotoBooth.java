/*
 * Full-screen kiosk dialog that shows a front-camera preview and takes a photo after a countdown.
 * Tapping the button hides the last preview and runs a six-second timer that shows the seconds
 * left, then calls snapPhoto. snapPhoto saves the full-size image under a random file name in the
 * photo directory. Once a quarter-scale bitmap is ready, it shows that bitmap and adds the file
 * path to ActivityMain's photo list. The camera starts in onStart and stops in onStop, and
 * isPhotoInProgress keeps a second tap from starting another countdown while one runs.
 */
package kiosk.dialogs;

import activities.ActivityMain;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import dialogs.FullScreenDialog;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.result.transformer.ResolutionTransformersKt;
import io.fotoapparat.selector.FlashSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.PreviewFpsRangeSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.CommonMethods;

public class DialogPhotoBooth extends FullScreenDialog {
    /**
     * Camera settings applied by switchTo. Focus is continuous picture if available, otherwise
     * fixed. Flash is tried in the order auto red-eye, auto, torch, off. Photo resolution, preview
     * frame rate and sensor sensitivity are the highest the device offers.
     */
    private final CameraConfiguration cameraConfiguration = CameraConfiguration
            .builder()
            .focusMode(SelectorsKt.firstAvailable(
                    FocusModeSelectorsKt.continuousFocusPicture(),
                    FocusModeSelectorsKt.fixed()
            ))
            .flash(SelectorsKt.firstAvailable(
                    FlashSelectorsKt.autoRedEye(),
                    FlashSelectorsKt.autoFlash(),
                    FlashSelectorsKt.torch(),
                    FlashSelectorsKt.off()
            ))
            .photoResolution(ResolutionSelectorsKt.highestResolution())
            .previewFpsRange(PreviewFpsRangeSelectorsKt.highestFps())
            .sensorSensitivity(SensorSensitivitySelectorsKt.highestSensorSensitivity())
            .frameProcessor(new SampleFrameProcessor())
            .build();
    private Fotoapparat fotoapparat;
    /**
     * Inflated layout, kept so snapPhoto's asynchronous callback can look up the preview image
     * view.
     */
    private View view;
    /**
     * Set when a countdown starts and cleared in the timer's onFinish after snapPhoto is called;
     * the bitmap arrives later, so the flag can be clear before the preview appears.
     */
    boolean isPhotoInProgress = false;

    @Override
    public int getTitleID() {
        return R.string.photo_booth;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.k_dialog_photo_booth, container, false);

        CameraView cameraView = view.findViewById(R.id.camera_view);
        fotoapparat = Fotoapparat
                .with(getNonNullActivity())
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .photoResolution(ResolutionSelectorsKt.highestResolution())
                .lensPosition(LensPositionSelectorsKt.front())
                .focusMode(SelectorsKt.firstAvailable(
                        FocusModeSelectorsKt.continuousFocusPicture(),
                        FocusModeSelectorsKt.fixed()
                ))
                .flash(SelectorsKt.firstAvailable(
                        FlashSelectorsKt.autoRedEye(),
                        FlashSelectorsKt.autoFlash(),
                        FlashSelectorsKt.torch(),
                        FlashSelectorsKt.off()
                ))
                .frameProcessor(new SampleFrameProcessor())
                .previewFpsRange(PreviewFpsRangeSelectorsKt.highestFps())
                .sensorSensitivity(SensorSensitivitySelectorsKt.highestSensorSensitivity())
                .build();
        // fotoapparat now refers to this instance, built on cameraView; switchTo selects the front
        // lens and applies cameraConfiguration.
        fotoapparat = new Fotoapparat(getNonNullActivity(), cameraView);
        fotoapparat.switchTo(LensPositionSelectorsKt.front(), cameraConfiguration);

        view.findViewById(R.id.fab_picture)
                .setOnClickListener(v -> {
                    if (!isPhotoInProgress) {
                        isPhotoInProgress = true;
                        ImageView iv = view.findViewById(R.id.iv_photo_preview);
                        iv.startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_fade_out));
                        iv.setVisibility(View.GONE);
                        TextView tv = view.findViewById(R.id.lbl_count_down);
                        tv.setVisibility(View.VISIBLE);
                        tv.startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_fade_in));
                        // Six seconds in total with a tick every second; onTick shows the time
                        // remaining in whole seconds.
                        new CountDownTimer(6000, 1000) {

                            @Override
                            public void onFinish() {
                                // Exceptions here are printed and swallowed, so a failure inside
                                // the timer callback does not crash the app.
                                try {
                                    tv.setVisibility(View.GONE);
                                    tv.startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_fade_out));
                                    snapPhoto();
                                    isPhotoInProgress = false;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                try {
                                    // toSeconds truncates, so 4999 ms remaining shows 4 and 1000
                                    // ms shows 1.
                                    tv.setText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                });
        return view;
    }

    final void snapPhoto() {
        PhotoResult result = fotoapparat.takePicture();
        String writePath = CommonMethods.getPhotoDir(getNonNullActivity());
        // A random UUID with its dashes removed gives 32 hex characters plus .jpg, so each photo
        // gets its own file name.
        final String name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
        // Runs before saveToFile writes into writePath.
        CommonMethods.createDirectory(getNonNullActivity());
        final File file = new File(writePath, name);
        result.saveToFile(file);
        result
                .toBitmap(ResolutionTransformersKt.scaled(0.25f))
                .whenDone(new WhenDoneListener<BitmapPhoto>() {
                    @Override
                    public void whenDone(BitmapPhoto bitmapPhoto) {
                        // With no bitmap, no preview is shown and the path is not added to the
                        // photo list, even though saving the file was already requested.
                        if (bitmapPhoto == null) {
                            return;
                        }
                        ImageView iv = view.findViewById(R.id.iv_photo_preview);
                        iv.setImageBitmap(bitmapPhoto.bitmap);
                        // Negating rotationDegrees counter-rotates the view: a 90-degree image is
                        // displayed at -90.
                        iv.setRotation(-bitmapPhoto.rotationDegrees);
                        iv.setVisibility(View.VISIBLE);
                        iv.startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_fade_in));
                        ActivityMain.getPhotoList().add(file.getPath());
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the keyboard half a second after resuming, posted through a Handler on the current
        // thread's looper.
        new Handler().postDelayed(() -> hideKeyboard(getNonNullActivity()), 500);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null check skips start if onCreateView has not yet created the camera.
        if (null != fotoapparat) {
            fotoapparat.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != fotoapparat) {
            fotoapparat.stop();
        }
    }

    /**
     * Frame processor given to the camera configuration; its process method does nothing with any
     * preview frame. Because it is static, it holds no reference to the dialog.
     */
    private static class SampleFrameProcessor implements FrameProcessor {
        @Override
        public void process(Frame frame) {
            // Perform frame processing, if needed
        }
    }
}

/*
 * An overlay panel for camera and beauty settings that inflates one of two layouts, chosen by its
 * mode attribute. User actions are forwarded to a single BeautyChangeListener: taps on the
 * switches, camera buttons and cancel, and changes on the exposure seek bar. The panel never
 * toggles its own state. The listener decides the new value and calls the setters back, which only
 * update images, colours and stored fields. Exposure is mapped both ways between a float and the
 * seek bar's integer progress.
 */
package com.quaviro.videocomponent.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaviro.videocomponent.R;

public class LvbFaceBeautyView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {
    private View rootView;

    /**
     * Default beauty and whitening levels. onProgressChanged always reports both levels together.
     */
    private int mBeautyLevel = 5;
    private int mWhiteningLevel = 3;
    private int mFilterType = 0;
    private SeekBar mExposureSeekBar;
    private BeautyChangeListener beautyChangeListener;
    public static final int FILTERTYPE_NONE = 0;
    public static final int FILTERTYPE_langman = 1;
    public static final int FILTERTYPE_qingxin = 2;
    public static final int FILTERTYPE_weimei = 3;
    public static final int FILTERTYPE_fennen = 4;
    public static final int FILTERTYPE_huaijiu = 5;
    public static final int FILTERTYPE_landiao = 6;
    public static final int FILTERTYPE_qingliang = 7;
    public static final int FILTERTYPE_rixi = 8;

    private ImageView banned_view;
    private ImageView flash_view;
    private TextView back_view;
    private TextView front_view;
    private View cancel_view;
    private View flash_layout;
    private View banned_layout;
    private View camera_layout;
    private View exposure_layout;
    /**
     * Boxed flags stay null until their setter is first called, so getIsHardwareAcceleration
     * returns null before then.
     */
    private Boolean isBanned;
    private Boolean isFlash;
    private Boolean isHardwareAcceleration;
    /**
     * Decides which camera button is live: only the button for the camera not currently in use
     * fires the listener.
     */
    private boolean mFrontCamera = false;
    /**
     * Derived from seek bar progress as (progress - 10) / 10; for example, progress 15 gives 0.5
     * and progress 0 gives -1.0.
     */
    private float exposureSize = 0f;
    private View mHardwareAccelerationView;
    private ImageView mHardwareAccelerationSwithView;

    /**
     * mode
     * 1:美颜窗口布局
     * 其他:设置窗口布局
     */
    private int mode = 1;

    public LvbFaceBeautyView(Context context) {
        super(context);
        init(null);
    }

    public LvbFaceBeautyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public LvbFaceBeautyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public LvbFaceBeautyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }


    /**
     * mode falls back to 1 when the attribute is absent. The layout is inflated without attaching,
     * given layout params built in code, and then added as the only child. Mode 1 gets full width
     * with wrap-content height; other modes fill this view and align right.
     */
    public void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.LvbFaceBeautyView);
        if (typedArray != null) {
            mode = typedArray.getInteger(R.styleable.LvbFaceBeautyView_mode, 1);
            typedArray.recycle();
        }
        if (mode == 1) {
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_face_beauty, this, false);
        } else {
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.window_setting, this, false);
        }
        // A tap on the inflated root hides this whole panel, not just the inflated child.
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setVisibility(GONE);
            }
        });
        // Views are looked up in the inflated layout. Those checked for null below may be absent
        // from one layout. banned_view and flash_view are used without a check, so both layouts
        // must contain them.
        mExposureSeekBar = (SeekBar) rootView.findViewById(R.id.exposure_seekbar);
        banned_view = (ImageView) rootView.findViewById(R.id.banned_view);
        flash_view = (ImageView) rootView.findViewById(R.id.flash_view);
        back_view = (TextView) rootView.findViewById(R.id.back_view);
        front_view = (TextView) rootView.findViewById(R.id.front_view);
        cancel_view = rootView.findViewById(R.id.cancel_view);
        banned_layout = rootView.findViewById(R.id.banned_layout);
        flash_layout = rootView.findViewById(R.id.flash_layout);
        camera_layout = rootView.findViewById(R.id.camera_layout);
        exposure_layout = rootView.findViewById(R.id.exposure_layout);

        if (mExposureSeekBar != null) {
            mExposureSeekBar.setOnSeekBarChangeListener(this);
        }

        LayoutParams params = null;
        if (mode == 1) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        } else {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(ALIGN_PARENT_RIGHT);
        }
        rootView.setLayoutParams(params);
        addView(rootView);

        banned_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (beautyChangeListener != null)
                    beautyChangeListener.onBannedTalkListener();
            }
        });
        flash_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (beautyChangeListener != null)
                    beautyChangeListener.onFlashListener();
            }
        });

        if (back_view != null)
            back_view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fires only when the front camera is active, so tapping the button for the
                    // camera already in use does nothing.
                    if (beautyChangeListener != null && mFrontCamera ) {
                        beautyChangeListener.onCameraChangeListener();
                    }

                }
            });
        if (front_view != null)
            front_view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The mirror case: fires only when the back camera is active.
                    if (beautyChangeListener != null && !mFrontCamera ) {
                        beautyChangeListener.onCameraChangeListener();
                    }

                }
            });

        if (cancel_view != null)
            cancel_view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setVisibility(GONE);
                }
            });

        // Searched after addView, so the lookup runs through the inflated tree. The switch is used
        // without a null check, so it must exist in either layout.
        mHardwareAccelerationView = findViewById(R.id.window_setting_hardware_acceleration);
        mHardwareAccelerationSwithView = (ImageView) findViewById(R.id.window_setting_hardware_acceleration_swith);
        mHardwareAccelerationSwithView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (beautyChangeListener != null) {
                    beautyChangeListener.onHardwareAcceleration();
                }
            }
        });
    }


    /**
     * The Boolean is unboxed by the if, so the caller must pass a non-null value.
     */
    public void setBanned(Boolean banned) {
        isBanned = banned;
        Log.e("LivePlayerActivity", "banned=" + banned);
        if (banned) {
            banned_view.setImageResource(R.drawable.switch_on);
        } else {
            banned_view.setImageResource(R.drawable.switch_off);
        }
    }

    public void setFlash(Boolean flash) {
        isFlash = flash;
        if (flash) {
            flash_view.setImageResource(R.drawable.switch_on);
        } else {
            flash_view.setImageResource(R.drawable.switch_off);
        }
    }

    public void setHardwareAcceleration(Boolean isHardwareAcceleration) {
        this.isHardwareAcceleration = isHardwareAcceleration;
        if (isHardwareAcceleration) {
            mHardwareAccelerationSwithView.setImageResource(R.drawable.switch_on);
        } else {
            mHardwareAccelerationSwithView.setImageResource(R.drawable.switch_off);
        }
    }
    public Boolean getIsHardwareAcceleration() {
        return  isHardwareAcceleration;
    }

    /**
     * The selected camera's button gets the blue stroke and main colour, and the other button gets
     * the gray stroke and gray text.
     */
    public void setmFrontCamera(boolean mFrontCamera) {
        this.mFrontCamera = mFrontCamera;
        if (mFrontCamera){
            back_view.setBackgroundResource(R.drawable.btn_gray_stroke);
            front_view.setBackgroundResource(R.drawable.btn_blue_stroke);

            front_view.setTextColor(getResources().getColor(R.color.main));
            back_view.setTextColor(getResources().getColor(R.color.gray_9));
        }else{
            front_view.setBackgroundResource(R.drawable.btn_gray_stroke);
            back_view.setBackgroundResource(R.drawable.btn_blue_stroke);

            back_view.setTextColor(getResources().getColor(R.color.main));
            front_view.setTextColor(getResources().getColor(R.color.gray_9));
        }
    }


    public interface BeautyChangeListener {
        void onChangedBeautyLevel(int level, int level_whitening);

        void onChangeExposure(float exposureSize);

        void onSelectFilter(Bitmap filterBmp);

        void onBannedTalkListener();

        void onFlashListener();

        void onCameraChangeListener();

        void onHardwareAcceleration();
    }

    public void setBeautyChangeListener(BeautyChangeListener listener) {
        this.beautyChangeListener = listener;
    }

    /**
     * The inverse of the progress mapping, truncated to int: 0.5 becomes 15, and -0.35 becomes
     * 6.5, then 6.
     */
    public void setExposure(float exposureSize){
        this.exposureSize = exposureSize;
        if (mExposureSeekBar != null)
            mExposureSeekBar.setProgress((int) (exposureSize*10f+10));
    }

    public float getExposure(){
        Log.e("LvbFaceBeautyView","#getExposure="+ exposureSize);
        return  exposureSize;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Exposure is reported on its own and returns early. For the other seek bars, one level is
        // updated and both are reported. fromUser is ignored, so progress set in code is reported
        // as well.
        if (seekBar.getId() == R.id.exposure_seekbar) {
            exposureSize = progress - 10f;
            exposureSize = exposureSize/10f;
            if (beautyChangeListener != null) {
                beautyChangeListener.onChangeExposure(exposureSize);
            }
            return;
        }
        if (seekBar.getId() == R.id.beauty_seekbar) {
            mBeautyLevel = progress;
        } else if (seekBar.getId() == R.id.whitening_seekbar) {
            mWhiteningLevel = progress;
        }
        if (beautyChangeListener != null) {
            beautyChangeListener.onChangedBeautyLevel(mBeautyLevel, mWhiteningLevel);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Toggles the panel: a visible panel is hidden, and anything else becomes visible.
     */
    public void show() {
        if (this.getVisibility() == View.VISIBLE) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the camera, flash, exposure and hardware-acceleration rows. These are used
     * without null checks, so the inflated layout must contain them.
     */
    public void setIsPushing(Boolean isPushing) {
        if (isPushing) {
            camera_layout.setVisibility(View.VISIBLE);
            flash_layout.setVisibility(View.VISIBLE);
            exposure_layout.setVisibility(View.VISIBLE);
            mHardwareAccelerationView.setVisibility(VISIBLE);
        } else {
            camera_layout.setVisibility(View.GONE);
            flash_layout.setVisibility(View.GONE);
            exposure_layout.setVisibility(View.GONE);
            mHardwareAccelerationView.setVisibility(GONE);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}

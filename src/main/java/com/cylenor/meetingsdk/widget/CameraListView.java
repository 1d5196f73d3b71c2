/*
 * Builds a radio list for picking a camera. A first entry tagged -1 comes before one entry per
 * camera reported by the legacy Camera API, each tagged with its index. addRadioButton adds every
 * entry together with a 1-pixel divider, so the children of group_camera alternate between option
 * and divider. The camera2 id list is only read and passed to L.e. An exception while building
 * stops further entries and only prints the stack trace.
 */
package com.cylenor.meetingsdk.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.cylenor.meetingsdk.R;
import com.cylenor.util.L;
import com.cylenor.util.Temp;

/**
 * 摄像头选择控件
 */
public class CameraListView extends RelativeLayout {

    private Context context;

    /**
     * Each option's tag is a boxed int: the camera index, or -1 for the first entry.
     */
    private RadioGroup group_camera;

    public CameraListView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CameraListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CameraListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_camera_list, this, true);
        group_camera = findViewById(R.id.group_camera);

        boolean bSelected = false;
        try {
            addRadioButton("\u5173\u95ed\u6444\u50cf\u5934", -1);
            // Indexes 0 to count-1 from the legacy API become tags. With two cameras the tags are
            // -1, 0 and 1.
            int count = Camera.getNumberOfCameras();
            L.e("\u6444\u50cf\u5934\u4e2a\u6570\uff1a"+count);
            for (int i = 0; i < count; i++) {
                //每个摄像头添加一个选项
                addRadioButton(Temp.randomName(), i);
            }
            if (bSelected) {
                RadioButton tempBox = null;
                tempBox.setChecked(true);
            }
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] list = manager.getCameraIdList();
            if (list != null && list.length > 0) {
                for (int i = 0; i < list.length; i++) {
                    L.e("list:" + i + " " + list[i]);
                }
            } else {
                L.e("list==null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All sizes are raw pixels: a 116 x 17 button, 15 px text and a 116 x 1 divider, so they do
     * not scale with screen density. The selector drawable is drawn on the right, and
     * setButtonDrawable(0) removes the default radio circle.
     */
    private void addRadioButton(String title, int tag) {
        RadioButton cbo = new RadioButton(context);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(116, 17);
        params.setMargins(14, 5, 0, 5);
        cbo.setLayoutParams(params);
        cbo.setTag(tag);
        cbo.setText(title);
        cbo.setGravity(Gravity.LEFT);
        cbo.setTextColor(0xFF1E476A);
        cbo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15.0f);
        Drawable imgClose = context.getDrawable(R.drawable.selector_camera);
        cbo.setCompoundDrawablesWithIntrinsicBounds(null, null, imgClose, null);//画在右边
        cbo.setButtonDrawable(0);

        group_camera.addView(cbo);

        // A divider follows every option, including the last one.
        View fg = new View(context);
        fg.setBackgroundColor(0xFFF5F5F5);
        RadioGroup.LayoutParams fg_params = new RadioGroup.LayoutParams(116, 1);
        fg_params.setMargins(14, 0, 0, 0);
        fg.setLayoutParams(fg_params);
        group_camera.addView(fg);
    }

}

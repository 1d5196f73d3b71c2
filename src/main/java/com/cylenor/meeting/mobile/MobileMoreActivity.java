/*
 * Shows a menu of other ways into the app: each numbered button opens its screen (MainActivity as
 * a cleared task, registration, or code login), and the title item opens password login. This menu
 * is finished in every one of those cases so it does not stay behind them. The layout_x and
 * layout_fg ids only close the menu, and unconsumed touches hide the soft keyboard while a view
 * has focus.
 */
package com.cylenor.meeting.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cylenor.meeting.R;

public class MobileMoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_more);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 判断是否有软键盘弹出，如果有就隐藏
        if (getCurrentFocus() != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return mInputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Ids without a case fall to default and do nothing, so each new menu item needs its own
     * branch here.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_title_login:
                startActivity(new Intent(this, MobileLoginActivity.class));
                finish();
                break;
            case R.id.txt_more_btn_1:
                startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case R.id.txt_more_btn_2:
                startActivity(new Intent(this, MobileRegisterActivity.class));
                finish();
                break;
            case R.id.txt_more_btn_3:
                startActivity(new Intent(this, MobileVcodeLoginActivity.class));
                finish();
                break;

            case R.id.layout_x:
            case R.id.layout_fg:
                finish();
                break;
            default:
                break;
        }
    }
}

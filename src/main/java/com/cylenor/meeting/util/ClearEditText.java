/*
 * An EditText that shows a clear icon at its right edge while it has focus and holds text, and
 * empties the field when that icon is tapped. Text-change callbacks reach the one watcher set with
 * setTextChangedListener. The before and after events go through an internal watcher, and the
 * change event goes through the onTextChanged override.
 */
package com.cylenor.meeting.util;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.cylenor.meeting.R;

public class ClearEditText extends EditText implements TextWatcher{
	private Drawable mClearDrawable = null;
	TextWatcher watcher;
	public ClearEditText(Context context) {
		super(context);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr,R.style.loginEditText);
		init();
	}
	private void init() {
		// Index 2 is the right-hand compound drawable. An icon set in XML is reused; otherwise
		// ic_del is loaded.
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(
					R.drawable.ic_del);
		}
		// setCompoundDrawables draws a drawable at its own bounds, so they are set once here to
		// the intrinsic size.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight());
		setClearIconVisible(false);
		// Keeps the hasFocus field that onTextChanged reads. A focus listener set later by a
		// caller replaces this one.
		setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				ClearEditText.this.hasFocus =  hasFocus;
				if (ClearEditText.this.hasFocus ) {
					setClearIconVisible(!getText().toString().isEmpty());
				} else {
					setClearIconVisible(false);
				}
			}
		});
		// onTextChanged is also TextView's own hook, which runs on every edit and passes the call
		// on; registering it as a watcher too would pass each change on twice.
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				ClearEditText.this.beforeTextChanged(s, start, count, after);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				ClearEditText.this.afterTextChanged(s);
			}
		});
	}
private boolean hasFocus= false;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isInnerWidth,isInnerHeight;
		float x, y;
		Rect rect;
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// The right drawable is null while the icon is hidden, so taps clear the text only
			// while the icon is showing.
			if (getCompoundDrawables()[2] != null) {
				x = event.getX();
				y = event.getY();
				rect = getCompoundDrawables()[2].getBounds();
				float height = rect.height();
				float distance = (getHeight() - height) / 2;
				// The horizontal hit zone is the strip between the text area and the right
				// padding. Width 600, total right padding 80 and plain right padding 20 give 520 <
				// x < 580.
				isInnerWidth = (x > (getWidth()
						- getTotalPaddingRight()) &&
						x < (getWidth() - getPaddingRight()));
				isInnerHeight = (y > distance &&
						y < (distance + getHeight()));
				if (isInnerWidth && isInnerHeight) {
					setText("");
				}
			}
			break;
		}
		// The event still goes to EditText for cursor and keyboard handling.
		return super.onTouchEvent(event);
	}

	private void setClearIconVisible(Boolean visible) {
		// Only the right slot changes; the left, top and bottom drawables are kept.
		Drawable right = visible ? mClearDrawable : null;
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (watcher!=null)
			watcher.afterTextChanged(s);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Without focus the icon stays hidden, as the focus listener set it.
		if (hasFocus) {
			setClearIconVisible(!s.toString().isEmpty());
		}
		super.onTextChanged(s, start, before, count);
		if (watcher!=null)
			watcher.onTextChanged(s,  start,  before,  count);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		if (watcher!=null)
			watcher.beforeTextChanged(s,  start,  count,  after);
	}

	public void setTextChangedListener(TextWatcher watcher) {
		this.watcher = watcher;
	}


}

/*
 * A title bar that inflates title_view into itself and fills three areas: a centred title text and
 * a left and a right slot. Each slot setter empties the slot, adds a newly built ImageView or
 * TextView, and puts the click listener on the slot container. The whole slot area therefore
 * responds to taps, not just the added view.
 */
package com.cylenor.meeting.util;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylenor.meeting.R;

public class TitleView extends FrameLayout {
	private TextView mTitle;
	private RelativeLayout title_laytou_right;
	private RelativeLayout title_laytou_left;
	private TextView txt_right;
	private View fg;

	/**
	 * Uses the context field. The three-argument constructor sets it, and every constructor path
	 * passes through that one.
	 */
	public void setTitleLeftImg(int background, View.OnClickListener onClickListener) {
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(background);
		title_laytou_left.removeAllViews();
		title_laytou_left.addView(imageView);
		title_laytou_left.setOnClickListener(onClickListener);
	}

	public void setTitleLeftText(String text, View.OnClickListener onClickListener) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(getResources().getColor(R.color.title_font));
		title_laytou_left.removeAllViews();
		title_laytou_left.addView(textView);
		title_laytou_left.setOnClickListener(onClickListener);
	}

	public void setTitleLeftClose(String text, View.OnClickListener onClickListener) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(getResources().getColor(R.color.title_font));
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A raw pixel margin, not scaled for screen density, that moves the text right inside the
		// left slot.
		layoutParams.leftMargin=120;
		textView.setLayoutParams(layoutParams);
		title_laytou_left.removeAllViews();
		title_laytou_left.addView(textView);
		title_laytou_left.setOnClickListener(onClickListener);
	}
	public void setTitleRightImg(int background, View.OnClickListener onClickListener) {
		ImageView imageView = new ImageView(context);
		// Set as a background, so the image is stretched to the view's size. setTitleLeftImg sets
		// the image source instead.
		imageView.setBackgroundResource(background);
		title_laytou_right.removeAllViews();
		title_laytou_right.addView(imageView);
		title_laytou_right.setOnClickListener(onClickListener);

	}

	public void setTitleRightText(String text, View.OnClickListener onClickListener) {
		// Kept in txt_right so getTxt_right can return it. That getter returns null until this
		// method or setTxt_right has been called.
		txt_right = new TextView(context);
		txt_right.setText(text);
		txt_right.setTextColor(getResources().getColor(R.color.title_font));
		title_laytou_right.removeAllViews();
		title_laytou_right.addView(txt_right);
		title_laytou_right.setOnClickListener(onClickListener);
	}

	Context context;
	public TitleView(Context context) {
		this(context, null);
		this.context = context;
	}

	public TitleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;

	}

	/**
	 * Both shorter constructors end here, so inflation and view lookup happen once per instance.
	 */
	public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.title_view, this, true);
		title_laytou_left = findViewById(R.id.title_laytou_left);
		title_laytou_right = findViewById(R.id.title_laytou_right);
		mTitle = findViewById(R.id.title_text);
		fg = findViewById(R.id.fg);
		// Below API 19 the fg view is removed from the layout.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			fg.setVisibility(View.GONE);
		}
	}

	/** 设置标题 */
	public void setTitle(String title) {
		mTitle.setVisibility(View.VISIBLE);
			// Titles longer than 12 characters are cut: a 15-character title becomes its first 12
			// characters plus "...".
			if (title!=null&&title.length() > 12) {
				title = title.substring(0, 12) + "...";
			}
		mTitle.setText("" + title);
	}

	/** 设置标题 */
	public void setTitle(int rid) {
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(rid);
	}

	public TextView getTxt_right() {
		return txt_right;
	}

	public void setTxt_right(TextView txt_right) {
		this.txt_right = txt_right;
	}

	public void setTitleOnClick(View.OnClickListener onClickListener){
		mTitle.setOnClickListener(onClickListener);
	}

	/**
	 * Takes a View visibility constant; View.GONE also frees the slot's space.
	 */
	public void setRightVisibility(int visibility){
		title_laytou_right.setVisibility(visibility);
	}
}

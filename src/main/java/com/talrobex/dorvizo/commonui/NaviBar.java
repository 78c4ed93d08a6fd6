/*
 * Builds a horizontal navigation bar in code: a left image button, a weighted title area, three
 * right-side buttons, and a divider line followed by a text button. The XML constructor reads the
 * NaviBar styleable attributes before building, because the right-button type and margin must be
 * known before initViews creates the views; it then styles and shows or hides the views. Clicks on
 * the left button, the title and the right button all go through one NaviBarListener, and the
 * divider text has its own listener. Public setters change the title and button content after
 * construction.
 */
package com.talrobex.dorvizo.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrobex.dorvizo.R;
import app.util.DisplayUtils;

public class NaviBar extends LinearLayout{
	
	protected ImageButton leftButton = null;
	/**
	 * Holds an ImageButton when rightIsImage is true and a Button otherwise; the right-button
	 * setters check rightIsImage before casting, because ImageButton is not a Button subclass and
	 * the wrong cast would throw ClassCastException.
	 */
	protected View rightButton = null;
	protected ImageButton right2Button = null;
	protected ImageButton right3Button = null;
	protected Button dividerText = null;
	protected View divider = null;
	protected TextView titleView = null;
	protected DividerTextListener dividerTextListener = null;
	/**
	 * Read at click time by the left button, the title and the right button, so it may be set or
	 * replaced at any point after construction; while it is null those clicks do nothing.
	 */
	protected NaviBarListener listener = null;
	
	//扩展属性
	private boolean rightIsImage = false;
	/**
	 * Right margin of the right button in pixels; it stays 0 with the context-only constructor and
	 * must be set before initViews builds rightParams.
	 */
	private int rightMargin = 0;
	
	public interface NaviBarListener {
        void onLeftClick();
        void onRightClick();
    }
	
	public interface DividerTextListener {
		void onDividerTextClick();
	}
		
	/**
	 * Builds with defaults only: the right button is a text Button with no margin, the divider
	 * line and an empty divider text stay visible, and title taps report onLeftClick.
	 */
	public NaviBar(Context context) {
		super(context);
		initViews();
	}
	
	/**
	 * applyAttributes calls initViews itself, after reading the two attributes that shape view
	 * creation, so initViews is not called here as well.
	 */
	public NaviBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(attrs);
	}
	
    /**
     * right2Button and right3Button get no click listener in this class, so callers attach their
     * own through these getters.
     */
    public ImageButton getRight2Button() {
    	return right2Button;
    }

    public ImageButton getRight3Button() {
        return right3Button;
    }

    /**
     * Adds children in their left-to-right order: left button, title container, right3, right2,
     * right button, divider line, divider text. It reads rightIsImage and rightMargin, so both
     * must be set before the call.
     */
    private void initViews() {
		setGravity(Gravity.CENTER_VERTICAL);
		//left btn
		leftButton = new ImageButton(getContext());
		leftButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		leftButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onLeftClick();
				}
			}});
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// This 5 px bottom margin is kept when applyAttributes later overrides only the top
		// margin.
		params.bottomMargin = 5;
		addView(leftButton, params);
				
		//title
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		// Width 0 with weight 1 lets the title container take whatever width the other children
		// leave.
		addView(linearLayout, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		titleView = new TextView(getContext());
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		// Default title size of 19 sp; applyAttributes replaces it only when titleTextSize is
		// given.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		// Title taps report as left clicks; applyAttributes removes this unless titleClickable is
		// true.
		titleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onLeftClick();
				}
			}
		});
		linearLayout.addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		
		// Weighted filler after the title takes the container's spare width, so the wrap-content
		// title stays at the container's start.
		View placeHolder = new View(getContext());
		linearLayout.addView(placeHolder, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		
		//right
		if (rightIsImage) {
			ImageButton rightImageButton = new ImageButton(getContext());
			rightImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			rightButton = rightImageButton;
		} else {
			Button rightTextButton = new Button(getContext());
			rightTextButton.setGravity(Gravity.CENTER);
			rightButton = rightTextButton;
		}
		rightButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRightClick();
				}
			}});
		LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rightParams.gravity = Gravity.CENTER_VERTICAL;
		// Only the right margin is set; for example, the 4 dp default at density 2.0 leaves 8 px
		// between the right button and the divider.
		rightParams.setMargins(0, 0, rightMargin, 0);

		// right3 and right2 are added before the right button so they sit to its left, with right3
		// leftmost of the three.
		initRight3Button();
		initRight2Button();
		addView(rightButton, rightParams);

		//divider
        initDivider();
	}
	
    //初始化文本分隔按钮
	private void initDivider() {
        //初始化分隔符号划线
        divider = new View(getContext());
        divider.setBackgroundColor(getResources().getColor(R.color.navbar_text_color));
        LayoutParams params = new LayoutParams(3, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(0, DisplayUtils.INSTANCE.dpToPx(14.0F), 0, DisplayUtils.INSTANCE.dpToPx(14.0F));
        addView(divider, params);

        //初始化文本按钮
        dividerText = new Button(getContext());
        dividerText.setBackgroundColor(Color.TRANSPARENT);
        dividerText.setGravity(Gravity.CENTER);
        dividerText.setTextColor(getResources().getColor(R.color.navbar_text_color));
        LayoutParams conParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        conParams.gravity = Gravity.CENTER_VERTICAL;
        conParams.setMargins(0, 0, 0, 0);
        addView(dividerText, conParams);
	}
	
	private void initRight2Button(){
		//right2
		right2Button = new ImageButton(getContext());
		LayoutParams right2Params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		right2Params.gravity = Gravity.CENTER_VERTICAL;
		right2Params.setMargins(0, 0, 0, 0);
		addView(right2Button, right2Params);
		
	}
	
	private void initRight3Button(){
		//right3
		right3Button = new ImageButton(getContext());
		LayoutParams right3Params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		right3Params.gravity = Gravity.CENTER_VERTICAL;
		right3Params.setMargins(0, 0, 0, 0);
		addView(right3Button, right3Params);
		
	}
	
	private void applyAttributes(AttributeSet attrs) {
		// The TypedArray is recycled at the end of this method, so every attribute read must come
		// before that.
		TypedArray attributes = getContext().obtainStyledAttributes(attrs,
				R.styleable.NaviBar);
		
		//扩展属性
		rightIsImage = attributes.getBoolean(R.styleable.NaviBar_rightIsImage, false);
		// Fallback of 4 dp converted to pixels; getDimension returns pixels as a float and the
		// cast drops the fraction, so 10.5 becomes 10.
		int defaultMargin = DisplayUtils.INSTANCE.dpToPx(4.0F);
		rightMargin = (int)attributes.getDimension(R.styleable.NaviBar_rightMargin, defaultMargin);
		
		//初始化
		initViews();
		
		// NavibarText
		String dividerTextStr = attributes.getString(R.styleable.NaviBar_separatorText);
		// Null or empty separator text hides both the line and the text button; the divider text
		// click listener is attached only in the other branch.
		if (TextUtils.isEmpty(dividerTextStr)) {
			dividerText.setVisibility(GONE);
            divider.setVisibility(GONE);
		} else {
            dividerText.setVisibility(VISIBLE);
            divider.setVisibility(VISIBLE);
            dividerText.setText(dividerTextStr);
            // Without separatorTextSize the size is 24 raw pixels, since the unit passed next is
            // PX.
            float dividerTextSize = attributes.getDimension(R.styleable.NaviBar_separatorTextSize, 24);
            dividerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dividerTextSize);
            dividerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dividerTextListener != null) {
                        dividerTextListener.onDividerTextClick();
                    }
                }
            });
        }
						
		// Right3Button is shown only in mode 4; modes 0 to 3 hide it. Any unknown mode leaves every
		// button as created.
		int buttonMode = attributes.getInt(R.styleable.NaviBar_visibleButtons, 0);
		
		//left
		Drawable leftBg = attributes.getDrawable(R.styleable.NaviBar_leftBg);
		// A transparent background leaves only the drawable visible.
		leftButton.setBackgroundColor(0);
		if (leftBg!=null) {
			leftButton.setImageDrawable(leftBg);
		}
		float leftTopMargin = attributes.getDimension(R.styleable.NaviBar_leftTopMargin, 0);
		// The cast holds because initViews added the button to this LinearLayout with
		// LinearLayout.LayoutParams.
		LayoutParams leftlayoutParams = (LayoutParams) leftButton.getLayoutParams();
		leftlayoutParams.topMargin = (int)leftTopMargin;
		leftButton.setLayoutParams(leftlayoutParams);
		
		//right
		Drawable rightBg = attributes.getDrawable(R.styleable.NaviBar_rightBg);
		if (rightIsImage) {
			Drawable rightImg = attributes.getDrawable(R.styleable.NaviBar_rightImg);
			((ImageButton)rightButton).setImageDrawable(rightImg);
		} else {
			int rightTextColor = attributes.getColor(R.styleable.NaviBar_rightTextColor, Color.BLACK);
			float rightTextSize = attributes.getDimension(R.styleable.NaviBar_rightTextSize, 24);
			String rightText = attributes.getString(R.styleable.NaviBar_rightText);
			((Button)rightButton).setText(rightText==null?"":rightText);
			((Button)rightButton).setTextSize(TypedValue.COMPLEX_UNIT_PX, rightTextSize);
			((Button)rightButton).setTextColor(rightTextColor);
			((Button)rightButton).setGravity(Gravity.CENTER);
		}
		// Without rightBg the right button gets a solid red background, whichever type it is.
		if (rightBg!=null) {
			rightButton.setBackgroundDrawable(rightBg);
		} else {
			rightButton.setBackgroundColor(Color.RED);
		}
		
		int rightPaddingLeft = (int) attributes.getDimension(R.styleable.NaviBar_rightPaddingLeft, 0);
		int rightPaddingRight = (int) attributes.getDimension(R.styleable.NaviBar_rightPaddingRight, 0);
		int rightPaddingTop = (int) attributes.getDimension(R.styleable.NaviBar_rightPaddingTop, 0);
		int rightPaddingBottom = (int) attributes.getDimension(R.styleable.NaviBar_rightPaddingBottom, 0);
		rightButton.setPadding(rightPaddingLeft, rightPaddingTop, rightPaddingRight, rightPaddingBottom);
		
		// right2
		right2Button.setBackgroundColor(0);
		Drawable right2Bg = attributes.getDrawable(R.styleable.NaviBar_right2Bg);
		if (right2Bg!=null) {
			right2Button.setImageDrawable(right2Bg);
		}
		int r2PaddingLeft = (int) attributes.getDimension(R.styleable.NaviBar_right2PaddingLeft, 0);
		int r2PaddingRight = (int) attributes.getDimension(R.styleable.NaviBar_right2PaddingRight, 0);
		int r2PaddingTop = (int) attributes.getDimension(R.styleable.NaviBar_right2PaddingTop, 0);
		int r2PaddingBottom = (int) attributes.getDimension(R.styleable.NaviBar_right2PaddingBottom, 0);
		right2Button.setPadding(r2PaddingLeft, r2PaddingTop, r2PaddingRight, r2PaddingBottom);
		
		// right3 (shares the right2 padding attributes)
		right3Button.setBackgroundColor(0);
		Drawable right3Bg = attributes.getDrawable(R.styleable.NaviBar_right3Bg);
		if (right3Bg!=null) {
			right3Button.setImageDrawable(right3Bg);
		}
		int r3PaddingLeft = (int) attributes.getDimension(R.styleable.NaviBar_right2PaddingLeft, 0);
		int r3PaddingRight = (int) attributes.getDimension(R.styleable.NaviBar_right2PaddingRight, 0);
		int r3PaddingTop = (int) attributes.getDimension(R.styleable.NaviBar_right2PaddingTop, 0);
		int r3PaddingBottom = (int) attributes.getDimension(R.styleable.NaviBar_right2PaddingBottom, 0);
		right3Button.setPadding(r3PaddingLeft, r3PaddingTop, r3PaddingRight, r3PaddingBottom);
		
		// Mode 0 shows only the left button, 1 only the right button, 2 the left and right
		// buttons, 3 adds right2, and 4 adds right3; without the attribute the mode is 0.
		switch (buttonMode) {
		case 0:
			rightButton.setVisibility(GONE);
			right2Button.setVisibility(GONE);
			right3Button.setVisibility(GONE);
			leftButton.setVisibility(VISIBLE);
			break;
		case 1:
			leftButton.setVisibility(GONE);
			right2Button.setVisibility(GONE);
			right3Button.setVisibility(GONE);
			rightButton.setVisibility(VISIBLE);
			break;
		case 2:
			right2Button.setVisibility(GONE);
			right3Button.setVisibility(GONE);
			leftButton.setVisibility(VISIBLE);
			rightButton.setVisibility(VISIBLE);
			break;
		case 3:
			leftButton.setVisibility(VISIBLE);
			rightButton.setVisibility(VISIBLE);
			right2Button.setVisibility(VISIBLE);
			right3Button.setVisibility(GONE);
			break;
		case 4:
			leftButton.setVisibility(VISIBLE);
			rightButton.setVisibility(VISIBLE);
			right2Button.setVisibility(VISIBLE);
			right3Button.setVisibility(VISIBLE);
			break;
		default:
			break;
		}
		
		// title
		int titleColor = attributes.getColor(R.styleable.NaviBar_titleTextColour, Color.BLACK);
		String titleText = attributes.getString(R.styleable.NaviBar_titleText);
		boolean titleClickable = attributes.getBoolean(R.styleable.NaviBar_titleClickable, false);
		// Default horizontal title padding is 10 px, while the vertical padding keeps the
		// TextView's current values.
		int titlePaddingLeft = (int)attributes.getDimension(R.styleable.NaviBar_titlePaddingLeft, 10);
		int titlePaddingRight =  (int)attributes.getDimension(R.styleable.NaviBar_titlePaddingRight, 10);

        titleView.setText(titleText==null?"":titleText);
        titleView.setTextColor(titleColor);
		// The hasValue check keeps the 19 sp default from initViews when no size is given, instead
		// of using the 24 px fallback.
		if (attributes.hasValue(R.styleable.NaviBar_titleTextSize)) {
			float titleTextSize = attributes.getDimension(R.styleable.NaviBar_titleTextSize, 24);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
		}
        titleView.setPadding(titlePaddingLeft, titleView.getPaddingTop(), titlePaddingRight, titleView.getPaddingBottom());
        if(titleClickable){
        	titleView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener!=null) {
						listener.onLeftClick();
					}
				}
			});
        } else {
        	// setOnClickListener marks a view clickable even when given null, so
        	// setClickable(false) must come after it.
        	titleView.setOnClickListener(null);
        	titleView.setClickable(false);
        }

		// Values outside 0 to 3 leave the TextView's gravity unchanged.
		int titleGravity = attributes.getInt(R.styleable.NaviBar_titlePosition, 0);
		switch (titleGravity) {
		case 0:
            titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			break;
		case 1:
            titleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			break;
		case 2:
            titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case 3:
            titleView.setGravity(Gravity.CENTER);
			break;
		default:
			break;
		}
		
		attributes.recycle();
	}
	
	public void setListener(NaviBarListener listener) {
		this.listener = listener;
	}

	public void setDividerTextListener(DividerTextListener listener) {
		this.dividerTextListener = listener;
	}
	
	/**
	 * Only toggles visibility; the divider text click listener is attached only in
	 * applyAttributes, when separatorText is non-empty.
	 */
	public void setDividerVisible(boolean visible) {
        divider.setVisibility(visible? VISIBLE : GONE);
        dividerText.setVisibility(visible? VISIBLE : GONE);
	}
	
	public void setTitle(String title) {
		titleView.setText(title==null?"":title);
	}

    /**
     * The size is in sp, matching the 19 sp default but not the pixel sizes read from XML.
     */
    public void setTitleSize(float size) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTitleColor(int color){
        titleView.setTextColor(color);
    }
	
	/**
	 * Ignored when the right button is an image; the size is in dp, unlike the pixel unit used for
	 * rightTextSize.
	 */
	public void setRightBtnTextSize(int size){
		if (!rightIsImage) {
			((Button)rightButton).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		}		
	}
	
	/**
	 * Takes a string resource id and is ignored when the right button is an image.
	 */
	public void setRightBtnText(int stringRes){
		if (!rightIsImage) {
			((Button)rightButton).setText(stringRes);
		}
	}
	
	public void setRightBtnTextColor(int color){
		if (!rightIsImage) {
			((Button)rightButton).setTextColor(color);
		}		
	}
	
	public void setLeftBtnResource(int resId) {
		leftButton.setImageResource(resId);
	}
	
	public void setLeftBtnBgResource(int resId) {
		leftButton.setBackgroundResource(resId);
	}
	
	/**
	 * Works for either right-button type, since the background is set through View.
	 */
	public void setRightBtnBgResource(int resId) {
		rightButton.setBackgroundResource(resId);
	}
	
	/**
	 * Ignored when the right button is a text Button.
	 */
	public void setRightBtnResource(int resId) {
		if (rightIsImage) {
			((ImageButton)rightButton).setImageResource(resId);
		}
	}
}

/*
 * Full-area overlay that shows a spinning loading image, an error or no-data screen with a message
 * line and a tips line, or hides itself, all inflated from err_page into this LinearLayout.
 * Callers drive it through setState or updateState: LOADING and HINDDEN change the screen at once,
 * while the two error states and NO_DATA store the state and texts and then post a 100 ms delayed
 * show that runs only if the state is still the same. The errorMessage and errorTips fields carry
 * the caller's texts from updateState to those delayed show methods. Clicks anywhere on the view
 * reach the error listener only while an error or no-data state is set.
 */
package com.talrobex.dorvizo.commonui;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrobex.dorvizo.R;

/**
 * 公用的错误页面  显示具体问题，加载框，无数据弹框，
 */
public class HintView extends LinearLayout implements View.OnClickListener {
    /**
     * Read by initViews during construction and by each later LOADING update, so setLoadingImage
     * only affects the next updateState(LOADING), not the spinner already started.
     */
    int loadingImageResId = R.drawable.loading;
    /**
     * Set as the image background each time an error or no-data screen is shown, so a new id from
     * setErrorImageResourceId shows from the next such screen on.
     */
    int errorImageResId = R.drawable.error;

    private TextView errorMessageView = null;
    private TextView errorTipsView = null;
    private ImageView errorImageView = null;
    /**
     * Last texts passed to updateState, read later by the show methods; an empty value makes them
     * fall back to a string resource.
     */
    private String errorMessage = "";
    private String errorTips = "";

    private View.OnClickListener errorListener;
    /**
     * Starts as LOADING to match the spinner that initViews starts, so clicks are ignored until
     * another state is set.
     */
    private ViewState state = ViewState.LOADING;
    Context context;

    /**
     * Stopping the rotation first keeps the error image from spinning once it replaces the loading
     * image as background.
     */
    private void showDataError() {
        clearLoadingAnimation();
        setVisibility(View.VISIBLE);
        postInvalidate();
        getErrorTipsTextView().setVisibility(View.VISIBLE);
        getErrorImageView().setBackgroundResource(errorImageResId);

        errorMessageView.setVisibility(View.VISIBLE);
        if (null != errorMessage && !TextUtils.isEmpty(errorMessage)) {
            setErrorMessage(errorMessage);
        } else {
            setErrorMessage(R.string.network_loading_error);
        }
        // Only this screen treats a null errorTips as "hide the tips line"; for example
        // updateState(DATA_ERROR, "", null) shows network_loading_error with no tips, while ""
        // shows re_load.
        if(errorTips == null){
            getErrorTipsTextView().setVisibility(View.GONE);
        }else if (null != errorTips && !TextUtils.isEmpty(errorTips)) {
            setErrorTipsMsg(errorTips);
        } else {
            setErrorTipsMsg(R.string.re_load);
        }
    }

    /**
     * Only the XML constructor exists; initViews runs here so the child views are found before any
     * setter can touch them.
     */
    public HintView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // With attachToRoot true the layout's children are added to this view and inflate returns
        // this view, so the lookups below search HintView itself.
        View v = LayoutInflater.from(context).inflate(R.layout.err_page, this,
                true);
        errorMessageView = v.findViewById(R.id.errorMessage);
        errorTipsView = v.findViewById(R.id.errorTips);
        errorImageView = v.findViewById(R.id.iv_hint_icon);
        setBackgroundResource(R.color.loading_bg);
        // The whole overlay is the click target; onClick decides by state whether the click goes
        // further.
        setOnClickListener(this);
        // 开始加载动画
        startLoadingAnimation(loadingImageResId);

    }

    /**
     * Same steps as showDataError, except a null errorTips is handled like an empty one, so the
     * tips line always shows, defaulting to re_load.
     */
    private void showNetworkError() {
        clearLoadingAnimation();
        setVisibility(View.VISIBLE);
        postInvalidate();
        getErrorTipsTextView().setVisibility(View.VISIBLE);
        getErrorImageView().setBackgroundResource(errorImageResId);

        errorMessageView.setVisibility(View.VISIBLE);
        if (null != errorMessage && !TextUtils.isEmpty(errorMessage)) {
            setErrorMessage(errorMessage);
        } else {
            setErrorMessage(R.string.network_loading_error);
        }
        if (null != errorTips && !TextUtils.isEmpty(errorTips)) {
            setErrorTipsMsg(errorTips);
        } else {
            setErrorTipsMsg(R.string.re_load);
        }
    }

    /**
     * Here the roles of the two texts are crossed: errorMessage goes to the tips line and
     * errorTips to the main message line.
     */
    private void showNoData() {
        clearLoadingAnimation();
        setVisibility(View.VISIBLE);
        postInvalidate();
        getErrorTipsTextView().setVisibility(View.VISIBLE);
        getErrorImageView().setBackgroundResource(errorImageResId);

        // When errorMessage is empty the tips line gets no new text and keeps whatever it showed
        // before.
        if (null != errorMessage && !TextUtils.isEmpty(errorMessage)) {
            setErrorTipsMsg(errorMessage);
        }
        errorMessageView.setVisibility(View.VISIBLE);
        // For example setState(NO_DATA) passes "" for both, so the main line shows no_result.
        if (null != errorTips && !TextUtils.isEmpty(errorTips)) {
            setErrorMessage(errorTips);
        } else {
            setErrorMessage(R.string.no_result);
        }
    }

    public ViewState getState() {
        return state;
    }

    private ImageView getErrorImageView() {
        return this.errorImageView;
    }

    private TextView getErrorTipsTextView() {
        return this.errorTipsView;
    }

    /**
     * @return the errorTextView
     */
    public TextView getErrorTextView() {
        return this.errorMessageView;
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must run on a thread that has
     * one, normally the UI thread. The screen changes 100 ms later, and only if no other state was
     * set in between.
     */
    private void postShowDataError() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                if (state == ViewState.DATA_ERROR) {
                    showDataError();
                }
            }
        }, 100);
    }

    /**
     * Same delayed pattern as postShowDataError; if the state moves on within 100 ms, for example
     * to LOADING, the posted task does nothing.
     */
    private void postShowNetworkError() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                if (state == ViewState.NETWORK_ERROR) {
                    showNetworkError();
                }
            }
        }, 100);
    }

    /**
     * Same delayed pattern, checking for NO_DATA before showing the no-data screen.
     */
    private void postShowNoData() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                if (state == ViewState.NO_DATA) {
                    showNoData();
                }
            }
        }, 100);
    }

    /**
     * The image is set as background before the rotation starts, so the loading picture is what
     * turns: one full turn about its centre every 2000 ms, at even speed, restarting forever until
     * clearLoadingAnimation.
     */
    private void startLoadingAnimation(int resId) {
        getErrorImageView().setBackgroundResource(resId);
        RotateAnimation animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(2000);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        getErrorImageView().startAnimation(animation);
    }

    private void clearLoadingAnimation() {
        getErrorImageView().clearAnimation();
    }

    @Override
    public void onClick(View v) {
        // LOADING is ignored explicitly and HINDDEN falls to default, so the listener is called
        // only for the three error or no-data states.
        switch (state) {
            case LOADING:
                break;
            case NETWORK_ERROR:
            case DATA_ERROR:
            case NO_DATA:
                if (null != errorListener) {
                    errorListener.onClick(v);
                }
                break;
            default:
                break;
        }
    }

    public void setErrorBgColor(int color) {
        setBackgroundColor(color);
    }

    public void setErrorImageResourceId(int resId) {
        this.errorImageResId = resId;
    }

    public void setErrorListener(View.OnClickListener listener) {
        this.errorListener = listener;
    }

    public void setErrorMessage(int resId) {
        this.errorMessageView.setText(resId);
    }

    /**
     * @param color the errorMsgColor to set
     */
    public void setErrorMsgColor(int color) {
        errorMessageView.setTextColor(color);
    }

    public void setErrorTipsMsg(int resId) {
        this.errorTipsView.setText(resId);
    }

    public void setLoadingImage(int resId) {
        this.loadingImageResId = resId;
    }

    /**
     * 外部设置加载框显示  提示语句  setErrorMessage
     *
     * @param errorMessage
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessageView.setText(errorMessage);
    }

    /**
     * 设置加载框的  提示语句
     *
     * @param errorTipsMsg
     */
    public void setErrorTipsMsg(String errorTipsMsg) {
        this.errorTipsView.setText(errorTipsMsg);
    }


    /**
     * Passes empty texts, so each state shows its default strings: loadding, network_loading_error
     * with re_load, or no_result.
     */
    public void setState(ViewState status) {
        updateState(status, "", "");
    }

    /**
     * 更新显示状态，错误和无数据状态延迟 100 毫秒后显示
     *
     * @param errorMessage
     * @param errorTips
     */
    public void updateState(ViewState status, String errorMessage,
                            String errorTips) {
        // Every branch stores the state and texts at once, including the delayed ones, so
        // getState and onClick see the new state before the screen changes.
        switch (status) {
            // Loading is applied at once, not delayed; a delayed error show still pending will
            // then see a different state and skip.
            case LOADING:
                state = status;
                this.errorMessage = errorMessage;
                this.errorTips = errorTips;

                setVisibility(View.VISIBLE);
                postInvalidate();

                startLoadingAnimation(loadingImageResId);
                // The tips line is hidden only while loading; each error show makes it visible
                // again.
                getErrorTipsTextView().setVisibility(View.GONE);

                if (null != errorMessage && !TextUtils.isEmpty(errorMessage)) {
                    setErrorMessage(errorMessage);
                } else {
                    setErrorMessage(R.string.loadding);
                }
                errorMessageView.setVisibility(View.VISIBLE);
                break;
            case NETWORK_ERROR:
                state = status;
                this.errorMessage = errorMessage;
                this.errorTips = errorTips;
                postShowNetworkError();
                break;
            case DATA_ERROR:
                state = status;
                this.errorMessage = errorMessage;
                this.errorTips = errorTips;
                postShowDataError();
                break;
            case NO_DATA:
                state = status;
                this.errorMessage = errorMessage;
                this.errorTips = errorTips;
                postShowNoData();

                break;
            // Hiding is immediate and also cancels in effect any pending delayed show, because its
            // state check no longer matches.
            case HINDDEN:
                state = status;
                this.errorMessage = errorMessage;
                this.errorTips = errorTips;
                setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * The constant HINDDEN is the hidden state used by updateState and callers, spelled as it
     * stands.
     */
    public enum ViewState {
        LOADING, NETWORK_ERROR, HINDDEN, DATA_ERROR, NO_DATA
    }
}

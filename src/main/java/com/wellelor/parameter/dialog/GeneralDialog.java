/*
 * Full-screen dialog frame built from named resources that ResourceUtils looks up. It has a title
 * with a divider line, a content area that callers fill, and a confirm and a cancel button. Both
 * buttons dismiss the dialog while isDismissAnim is true and then report to the
 * OnClickDialogListener, and a tap on the base layout dismisses it too. Subclasses such as
 * TextViewDialog add their views through setContent. setType, the text setters and the background
 * setters adjust the frame after construction.
 */
package com.wellelor.parameter.dialog;

import android.animation.AnimatorSet;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelor.parameter.util.ResourceUtils;

@SuppressWarnings("ResourceType")
public class GeneralDialog extends Dialog {
    protected Button confirm, cancel;
    private Context context;
    private LinearLayout buttonLayout, contentLayout, baseBgLayout;
    private RelativeLayout baseLayout;
    private AnimatorSet mAnimatorSet;// 缩放组件
    private long mDuration;// 持续时间
    private boolean isShowAnim = true;// 是否展示动画，默认为true
    private boolean isDismissAnim = true;// 是否退出动画，默认为true
    private TextView titleNameTv;
    private View titleLine;
    private OnClickDialogListener onClick;

    public GeneralDialog(Context context) {
        // Theme and layout are found by resource name. super.setContentView is used because this
        // class's own setContentView adds into the content area instead of replacing the layout.
        super(context, ResourceUtils.getStyleId(context, "dialog"));
        this.context = context;
        super.setContentView(ResourceUtils.getLayoutId(context, "op_dialog_general_base"));
        // Views can only be found after the base layout is set, so initView must follow it.
        initView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stretches the window to match the screen in both directions and centres it; this runs
        // when the dialog is first shown.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);
    }

    private void initView() {
        mAnimatorSet = new AnimatorSet();
        mDuration = 500;
        titleNameTv = (TextView) findViewById(ResourceUtils.getId(context, "dialog_base_title_name"));
        titleLine = findViewById(ResourceUtils.getId(context, "dialog_base_title_line"));
        baseLayout = (RelativeLayout) findViewById(ResourceUtils.getId(context, "dialog_base_layout"));
        baseBgLayout = (LinearLayout) findViewById(ResourceUtils.getId(context, "dialog_base_bg_layout"));
        contentLayout = (LinearLayout) findViewById(ResourceUtils.getId(context, "dialog_base_content"));
        buttonLayout = (LinearLayout) findViewById(ResourceUtils.getId(context, "dialog_base_button_layout"));
        confirm = (Button) findViewById(ResourceUtils.getId(context, "dialog_base_confirm"));
        cancel = (Button) findViewById(ResourceUtils.getId(context, "dialog_base_cancel"));
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isDismissAnim decides only whether the click dismisses; when it is false the
                // dialog stays open and the listener alone reacts.
                if (isDismissAnim) {
                    dismiss();
                }
                // The listener is optional; without one a click only dismisses the dialog, and
                // only when isDismissAnim allows it.
                if (onClick != null) {
                    onClick.onConfirm(v);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isDismissAnim) {
                    dismiss();
                }
                if (onClick != null) {
                    onClick.onCancel(v);
                }
            }
        });
        // This dismiss ignores isDismissAnim and calls neither listener method; a host that must
        // react attaches an OnDismissListener, as UpdateDialogActivity does.
        baseLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();//点击背景关闭对话框
            }
        });
    }

    public void setDismissAnim(boolean isDismissAnim) {
        this.isDismissAnim = isDismissAnim;
    }

    public void isShowAnim(boolean isShowAnim) {
        this.isShowAnim = isShowAnim;
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null or empty title is ignored and the layout's current title text stays; notTitle
        // hides the title row instead.
        if (!TextUtils.isEmpty(title)) {
            titleNameTv.setText(title);
        }
    }

    public void notTitle() {
        // Hides the divider as well, so no line is left under a missing title.
        this.titleNameTv.setVisibility(View.GONE);
        this.titleLine.setVisibility(View.GONE);
    }

    @Override
    public void setContentView(View view) {
        // Redirected so a view goes into the content area; repeated calls add views one after
        // another rather than replacing them.
        setContent(view);
    }

    public void setContent(View view) {
        contentLayout.addView(view);
    }

    public void setConfirm(CharSequence title) {
        confirm.setText(title);
    }

    public void setCancel(CharSequence title) {
        cancel.setText(title);
    }

    /**
     * @param index 0 等于都不显示，只能dialog点击外部关闭
     *              1 等于只显示confirm
     *              2 等于只显示cancel
     */
    public void setType(int index) {
        // Any index other than 0, 1 or 2 changes nothing. Nothing here makes hidden views visible
        // again, so these calls can only remove buttons.
        switch (index) {
            case 0:
                buttonLayout.setVisibility(View.GONE);
                break;
            case 1:
                cancel.setVisibility(View.GONE);
                break;
            case 2:
                confirm.setVisibility(View.GONE);
                break;
        }
    }

    public void setBackgroundColor(int color) {
        // Applied to both the content area and the base layout, so the full-screen layer gets the
        // same colour as the content.
        contentLayout.setBackgroundColor(color);
        baseLayout.setBackgroundColor(color);
    }

    public void setBackgroundResource(int resid) {
        contentLayout.setBackgroundResource(resid);
        baseLayout.setBackgroundResource(resid);
    }

    @Override
    public void show() {
        super.show();
    }

    public void setWindowSize(int width, int height) {
        // Takes effect only when called after the first show, since onCreate resets width and
        // height to MATCH_PARENT when the dialog is created.
        this.getWindow().setLayout(width, height);
    }

    public void setOnClickDialogListener(OnClickDialogListener onClick) {
        // Only one listener is kept, and a later call replaces it.
        this.onClick = onClick;
    }

    /**
     * 点击confirm或cancel之后的回调
     */
    public interface OnClickDialogListener {
        void onConfirm(View v);

        void onCancel(View v);
    }
}

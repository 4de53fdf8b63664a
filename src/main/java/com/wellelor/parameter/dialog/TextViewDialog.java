/*
 * Dialog that shows a message in a scrollable text view inside the GeneralDialog frame, with a
 * default title when none is given.
 */
package com.wellelor.parameter.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellelor.parameter.util.ResourceUtils;

public class TextViewDialog extends GeneralDialog{
    private Context mContext;
    private TextView text;

    public TextViewDialog(Context context) {
        // Both shorter constructors fall back to the default title and delegate here, so init runs
        // exactly once for every instance.
        this(context, "提示", null);
    }

    public TextViewDialog(Context context, CharSequence msg) {
        this(context, "提示", msg);
    }

    public TextViewDialog(Context context, CharSequence title, CharSequence msg) {
        super(context);
        mContext = context;
        // init must run after super(context), which has already found the content area that
        // setContent adds into, and before setText, which writes into the inflated text view.
        init();
        setTitle(title);
        setText(msg);
    }

    @Override
    public void show() {
        super.show();
    }

    private void init() {
        text = (TextView) LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext,"op_dialog_textview"), null);
        int p = (int) mContext.getResources().getDimension(ResourceUtils.getDimens(mContext, "margin_xbigest"));
        int vp = (int) mContext.getResources().getDimension(ResourceUtils.getDimens(mContext, "margin_xxbigest"));
        // Horizontal padding comes from margin_xbigest and vertical padding from margin_xxbigest;
        // getDimension returns pixels, which are truncated to int.
        text.setPadding(p, vp, p, vp);
        // Wrapping the text in a ScrollView lets a long message scroll within the content area.
        ScrollView view = new ScrollView(mContext);
        view.addView(text);
        setContent(view);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    public void setText(CharSequence message) {
        // A null or empty message keeps the inflated view's existing text, which is what the
        // one-argument constructor shows.
        if (!TextUtils.isEmpty(message)) {
            text.setText(message);
        }
    }

    public void setGravity(int gravity) {
        text.setGravity(gravity);
    }
}

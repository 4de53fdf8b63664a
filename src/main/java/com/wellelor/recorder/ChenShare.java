/*
 * Presents a bottom-anchored dialog listing activities that accept an audio ACTION_SEND intent,
 * and launches the tapped one with the recording and message. Nothing is built in the constructor:
 * onCreate calls init, which fills mListData from the package manager and builds the layout and
 * grid, then sets the columns for the orientation and attaches MyAdapter. A Handler runnable polls
 * the orientation each second to switch between 4 and 6 columns until dismissal. A tap calls
 * shareMsg, which starts the target and dismisses the dialog.
 */
package com.wellelor.recorder;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChenShare extends Dialog implements AdapterView.OnItemClickListener {
    private final String TAG = "ChenShare";
    private LinearLayout mLayout;
    private GridView mGridView;
    private List<ShareItem> mListData;
    private float mDensity;
    private Handler mHandler = new Handler();
    // 0 = portrait, 1 = landscape
    private int mScreenOrientation;
    public static boolean onShow = false;
    private String mAudioPath;
    private String msgText = "分享";

    /**
     * The theme is passed on to Dialog; audioPath may be null or empty, which makes shareMsg send
     * plain text instead of audio.
     */
    public ChenShare(Context context, String msgText, String audioPath) {
        super(context, R.style.AppTheme_PopupOverlay);
        this.msgText = msgText;
        this.mAudioPath = audioPath;
    }

    void init(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        // Sizes below are dp scaled by density: at density 2.0 the 10 dp margins become 20 px and
        // the 90 dp column 180 px, with fractions truncated.
        mDensity = context.getResources().getDisplayMetrics().density;
        // Must run before the adapter is attached, since getCount and getView read mListData.
        mListData = queryPackage();
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams paramsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsMain.leftMargin = (int) (10 * mDensity);
        paramsMain.rightMargin = (int) (10 * mDensity);
        mLayout.setLayoutParams(paramsMain);
        mLayout.setBackgroundColor(Color.parseColor("#333333"));

        mGridView = new GridView(context);
        mGridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mGridView.setGravity(Gravity.CENTER);
        mGridView.setHorizontalSpacing((int) (10 * mDensity));
        mGridView.setVerticalSpacing((int) (10 * mDensity));
        // With STRETCH_SPACING the columns keep their 90 dp width and leftover row width goes into
        // the gaps between them.
        mGridView.setStretchMode(GridView.STRETCH_SPACING);
        mGridView.setColumnWidth((int) (90 * mDensity));
        mGridView.setHorizontalScrollBarEnabled(false);
        mGridView.setVerticalScrollBarEnabled(false);
        mLayout.addView(mGridView);
    }

    public List<ShareItem> queryPackage() {
        List<ShareItem> listData = new ArrayList<ShareItem>();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");

        PackageManager pm = getContext().getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.
                queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            Log.e(TAG, activityInfo.packageName);

            // Label and icon are loaded once here; the activity class and package names are kept
            // so shareMsg can target this exact component.
            ShareItem item = new ShareItem(resolveInfo.loadLabel(pm).toString(), resolveInfo.loadIcon(pm),
                    activityInfo.name, activityInfo.packageName);
            listData.add(item);
        }

        return listData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init has to precede setContentView and setNumColumns, because mLayout and mGridView are
        // only created there.
        init(getContext());
        setContentView(mLayout);
        getWindow().setGravity(Gravity.BOTTOM);
        // Columns follow the current shape, and mScreenOrientation records it so the first poll
        // sees no change.
        if (getScreenOrientation() == 0) {
            mScreenOrientation = 0;
            mGridView.setNumColumns(4);
        } else {
            mGridView.setNumColumns(6);
            mScreenOrientation = 1;
        }
        mGridView.setAdapter(new MyAdapter());
        mGridView.setOnItemClickListener(this);
        // The poll starts one second after creation and reposts itself until the dismiss listener
        // removes it; without that removal it would keep running after the dialog closes.
        mHandler.postDelayed(work, 1000);
        setTitle("分享");
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mHandler.removeCallbacks(work);
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }

    public int getScreenOrientation() {
        Point size = new Point();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        display.getSize(size);
        // A square display counts as portrait (0); for example 1080 x 1920 gives 0 and 1920 x 1080
        // gives 1.
        return size.x > size.y ? 1 : 0;
    }

    /**
     * Only when the orientation differs from the last recorded one does it reset the columns and
     * notify the adapter to lay the items out again; it always reposts itself.
     */
    Runnable work = new Runnable() {
        @Override
        public void run() {
            int orientation = getScreenOrientation();
            if (orientation != mScreenOrientation) {
                if (orientation == 0) {
                    mGridView.setNumColumns(4);
                } else {
                    mGridView.setNumColumns(6);
                }
                mScreenOrientation = orientation;
                ((MyAdapter) mGridView.getAdapter()).notifyDataSetChanged();
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position maps straight into mListData because MyAdapter's getCount is that list's size.
        ShareItem item = mListData.get(position);
        String shareTitle = "保益随心录";
        shareMsg(getContext(), shareTitle, msgText, mAudioPath, item);
    }

    private class ShareItem {
        String title;
        Drawable logo;
        String activityName;
        String packageName;

        public ShareItem(String title, Drawable logo, String activityName, String packageName) {
            this.title = title;
            this.logo = logo;
            this.activityName = activityName;
            this.packageName = packageName;
        }
    }

    private final class MyAdapter extends BaseAdapter {
        /**
         * Boxed Integer tags that findViewWithTag matches with equals to locate the icon and
         * label.
         */
        private final int image_id = 0x100;
        private final int tv_id = 0x200;

        @Override
        public int getCount() {
            return mListData.size();
        }

        private View getItemView() {
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            int paddingValues = (int) (10 * mDensity);
            linearLayout.setPadding(paddingValues, 0, paddingValues, 0);
            linearLayout.setGravity(Gravity.CENTER);

            ImageView imageView = new ImageView(getContext());
            linearLayout.addView(imageView);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            imageView.setTag(image_id);

            TextView textView = new TextView(getContext());
            linearLayout.addView(textView);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setTextSize(16);
            textView.setTag(tv_id);

            return linearLayout;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views already carry the tagged children, so only new cells are built, and
            // every cell gets its icon and title rebound.
            if (convertView == null) {
                convertView = getItemView();
            }
            ImageView imageView = (ImageView) convertView.findViewWithTag(image_id);
            TextView textView = (TextView) convertView.findViewWithTag(tv_id);

            ShareItem item = mListData.get(position);

            imageView.setImageDrawable(item.logo);
            textView.setText(item.title);

            return convertView;
        }
    }


    private void shareMsg(Context context, String subject, String text, String path, ShareItem item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // An existing regular file is attached as a file Uri with type audio/mp3; a non-empty path
        // to a missing file sets no type and no stream, and a null or empty path sends text/plain.
        if (path != null && !path.equals("")) {
            File audioFile = new File(path);
            if (audioFile.exists() && audioFile.isFile()) {
                intent.setType("audio/mp3");
                Uri u = Uri.fromFile(audioFile);
                intent.putExtra(Intent.EXTRA_STREAM, u);
            }
        } else {
            intent.setType("text/plain");
        }
        // 设置邮件默认标题
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // 设置要默认分享的文本内容
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // NEW_TASK lets startActivity launch from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Items from queryPackage carry a package name, so they target that component directly; an
        // empty package name falls back to a system chooser titled with the subject.
        if (!item.packageName.isEmpty()) {
            ComponentName cn = new ComponentName(item.packageName, item.activityName);
            intent.setComponent(cn);
            context.startActivity(intent);
        } else {
            // 目标应用选择对话框的标题
            context.startActivity(Intent.createChooser(intent, subject));
        }
        // Dismissing also fires the listener that cancels the orientation poll.
        dismiss();
    }


}

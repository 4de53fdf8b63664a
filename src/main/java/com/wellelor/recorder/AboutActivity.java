/*
 * Shows a static about screen: an EditText styled white on black is filled with ten string
 * resources, each wrapped in a big-text tag and followed by a line break, then converted from HTML
 * into styled text.
 */
package com.wellelor.recorder;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.widget.EditText;

public class AboutActivity extends Activity {
    EditText baoyiApp_about;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_about);
        // The cast assumes the layout's baoyiapp_about_content view is an EditText; setting the
        // colours in code overrides whatever the layout gives it.
        baoyiApp_about = (EditText) findViewById(R.id.baoyiapp_about_content);
        baoyiApp_about.setBackgroundColor(Color.BLACK);
        baoyiApp_about.setTextColor(Color.WHITE);
        // The strings come from resources, so they follow the device locale; their order here is
        // the order of the lines on screen, and any HTML inside a resource is parsed along with
        // the wrapping tags.
        baoyiApp_about.setText(Html.fromHtml(new StringBuilder()
                .append("<big>")
                .append(getString(R.string.menu_name))
                .append("</big><br></br>")
                .append("<big>")
                .append(getString(R.string.app_name))
                .append("</big><br></br>")
                .append("<big>")
                .append(getString(R.string.baoyiapp_version))
                .append("</big><br></br>")
                .append("<big>")
                .append(getString(R.string.baoyiapp_date))
                .append("</big><br></br>")
                .append("<big>")
                .append(getString(R.string.baoyiapp_make))
                .append("</big><br></br>")
                .append("<big>")
                .append(getString(R.string.baoyiapp_alert))
                .append("</big><br></br>")
                .append("<big>")
                .append(getString(R.string.baoyiapp_phone))
                .append("</big><br></br>")
                .append("<big>")
                .append(getString(R.string.baoyiapp_weibo))
                .append("</big><br></br>")
                .append("<big>")
                .append(getString(R.string.baoyiapp_wechat))
                .append("</big><br></br>")
                .append("<big>")
                .append(getString(R.string.baoyiapp_website))
                .append("</big><br></br>")
                .toString()));
    }
}

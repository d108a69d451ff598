/*
 * Shows help text for one app, chosen by the "app_id" intent extra, read from the bundled
 * "help.json" asset. onCreate passes the id to loadHelpContent, which fills title and appHelpList
 * from the first matching asset entry. setHelpContent then turns each entry into a title view and
 * a content view inside the helpLayout container. An empty id, no matching entry, or an empty help
 * list shows a "no help" toast and finishes the activity, and the home action finishes it too.
 */
package com.dalvefen.sg.partner.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.utils.AssetUtils;
import com.dalvefen.sg.shared.controls.Roboto.RobotoTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends Activity{

    private static final String HELP_ASSET_FILE_NAME = "help.json";
    private static final String TITLE = "title";
    private static final String HELP_CONTENT = "help_content";
    private static final String CONTENT = "content";
    /**
     * Set only by loadHelpContent when an entry matches, so both this and appHelpList stay null
     * when the id is not found.
     */
    private String title;
    private ArrayList<HelpInfo> appHelpList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        String appId = getIntent().getStringExtra("app_id");
        if(!TextUtils.isEmpty(appId)){
            loadHelpContent(appId);
            // Null covers the "id not found" case, and empty covers a matching entry whose
            // help_content array has no items.
            if(appHelpList == null || appHelpList.isEmpty()){
                Toast.makeText(this,getString(R.string.no_help_available),Toast.LENGTH_SHORT).show();
                HelpActivity.this.finish();
            }else                         {
                setHelpContent();
            }
        }else{
            Toast.makeText(this,getString(R.string.no_help_available),Toast.LENGTH_SHORT).show();
            HelpActivity.this.finish();
        }
    }

    private void setHelpContent(){
        setTitle(title);
        // Each entry adds two views, title then content, so the layout shows the pairs in list
        // order.
        for (HelpInfo helpInfo : appHelpList) {
            RobotoTextView titleText = new RobotoTextView(this);
            LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins and padding here are raw pixel values, while setTextSize takes scaled
            // pixels.
            titleParam.topMargin = 30;
            titleText.setLayoutParams(titleParam);
            titleText.setPadding(30,5,30,0);
            titleText.setTextSize(25);
            titleText.setTextColor(Color.WHITE);
            titleText.setText(helpInfo.getHelpTitle());
            RobotoTextView contentText = new RobotoTextView(this);
            LinearLayout.LayoutParams contentParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            contentParam.topMargin = 5;
            contentText.setLayoutParams(contentParam);
            contentText.setPadding(30,5,30,5);
            contentText.setTextSize(20);
            // Alpha 128 of 255 is about half-transparent white, so content text reads dimmer than
            // the solid white titles.
            contentText.setTextColor(Color.argb(128, 255, 255, 255));
            contentText.setText(helpInfo.getHelpContent());
            ((LinearLayout)findViewById(R.id.helpLayout)).addView(titleText);
            ((LinearLayout)findViewById(R.id.helpLayout)).addView(contentText);
        }
    }

    /**
     * Expects a top-level array of objects, each keyed by an app id mapping to an object with
     * "title" and a "help_content" array of {"title", "content"} objects. Scanning stops at the
     * first element that has the id as a key.
     */
    private void loadHelpContent(String appId) {
        JSONArray jsonArray = AssetUtils.loadJSONArrayAsset(this,HELP_ASSET_FILE_NAME);

        if(jsonArray != null){
            for(int i = 0;i < jsonArray.length(); i++){
                try {
                    JSONObject jObj = (JSONObject) jsonArray.get(i);
                    if(jObj.has(appId)){
                        this.title = jObj.getJSONObject(appId).getString(TITLE);
                        JSONArray helpJsonArray = jObj.getJSONObject(appId).getJSONArray(HELP_CONTENT);
                        // A fresh list sized to the entry count replaces any earlier value.
                        appHelpList = new ArrayList<>(helpJsonArray.length());
                        for (int j = 0; j < helpJsonArray.length(); j++){
                            appHelpList.add(new HelpInfo(helpJsonArray.getJSONObject(j).getString(TITLE),helpJsonArray.getJSONObject(j).getString(CONTENT)));
                        }
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this,getString(R.string.error_parsing_help),Toast.LENGTH_SHORT).show();
                    HelpActivity.this.finish();

                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        int id = item.getItemId();
        // android.R.id.home is the action bar's home/up button.
        if (id == android.R.id.home) {
            HelpActivity.this.finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;

    }

    /**
     * Holds one help title and its body text, read by setHelpContent.
     */
    private class HelpInfo{
        private String helpContent;
        private String helpTitle;

        HelpInfo(String helpTitle, String helpContent){
            this.helpTitle = helpTitle;
            this.helpContent = helpContent;
        }

        private String getHelpTitle() {
            return helpTitle;
        }

        private String getHelpContent() {
            return helpContent;
        }
    }
}

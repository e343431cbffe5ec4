/*
 * Shows the signed-in account's name, email, phone number and region, and sends taps to the
 * account editing screens, logout and a cloud service web page. On each resume it first fills the
 * fields from the local database through setData. It then asks the server for user info, writes
 * the returned fields into the stored account and fills the fields again, so cached values appear
 * first and are then refreshed. Region codes are turned into display names using a country table
 * that is loaded once, when the class initializes, from a bundled JSON asset chosen by the device
 * language and region.
 */
package com.calvirio.commonlib.activity.account;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.JSONHelper;
import com.calvirio.commonlib.App;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.PrivateKeyActivity;
import com.calvirio.commonlib.activity.WebBrowserActivity;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.bean.CameraModel;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.ActivityApiRequestUtil;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.AccountViewModel;
import com.calvirio.commonlib.viewmodel.Country;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MeActivity extends BaseAppCompatActivity {

    TextView txt_name;
    TextView txt_email;
    TextView txt_phoneNumber;
    TextView txt_region;
    /**
     * Built once per process during class initialization and searched by getRegionName; if it is
     * null, every lookup yields an empty name.
     */
    private static Country[] countries = getCountries();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light status bar flag exists only from API 23; it draws the status bar icons dark so
        // they stay visible on a light bar.
        if (Build.VERSION.SDK_INT >= 23)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        this.setContentView(R.layout.activity_me);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no stored account the user is sent back to MainActivity. The later calls still run:
        // setData leaves the fields untouched, and the server callback skips its update.
        DatabaseManager dbMgr = new DatabaseManager(this);
        AccountViewModel account = dbMgr.getAccount();
        if(account == null)
            back2Activity(MainActivity.class);
        setData();
        GetServerData();
    }

    @Override
    protected void initView() {
        setTitle(getString(R.string.title_settting));
        txt_name = (TextView) findViewById(R.id.txt_name);
        txt_email = (TextView) findViewById(R.id.txt_email);
        txt_phoneNumber = (TextView) findViewById(R.id.txt_phoneNumber);
        txt_region = (TextView) findViewById(R.id.txt_region);
        super.initView();
    }

    /**
     * Requests user info with a 60-second timeout and uses only a result code of 0. The email is
     * shown at once. Gender, names, phone and region then overwrite the stored account, which
     * keeps its head picture, and setData redraws from the database so the screen matches what was
     * saved. isNull is true for a missing key as well as a JSON null, so absent fields are stored
     * as null and gender as 0. A missing email or a non-numeric gender throws JSONException, which
     * is only logged and skips the update.
     */
    private void GetServerData(){
        TenvisApiHttpUtil util  = new TenvisApiHttpUtil();
        util.getByUser(MeActivity.this, "https://api.camvendor.example/api/UserInfo/", 60 * 1000,new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel result) {
                if(result.getCode() == 0){
                    try {
                        JSONObject object = result.getDataByJSONObject();
                        txt_email.setText(object.getString("email"));
                        DatabaseManager dbMgr =  new DatabaseManager(MeActivity.this);
                        AccountViewModel account = dbMgr.getAccount();
                        if(account != null){
                            dbMgr.updateAccount(object.isNull("gender") ? 0 : object.getInt("gender"),
                                    object.isNull("firstName") ? null : object.getString("firstName"),
                                    object.isNull("lastName") ? null : object.getString("lastName"),
                                    object.isNull("phone") ? null : object.getString("phone"),
                                    account.headPic,
                                    object.isNull("region") ? null : object.getString("region"));
                            setData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Draws only when the stored account has a non-empty first name; otherwise the views keep
     * their current text, such as the email already set by the server callback.
     */
    private void setData(){
        DatabaseManager dbMgr =  new DatabaseManager(MeActivity.this);

        AccountViewModel account = dbMgr.getAccount();
        if(account != null && !TextUtils.isEmpty(account.getFirstName())){
            String email = account.email;
            String name = account.getFirstName();
            txt_name.setText(name);
            txt_email.setText(email);
            txt_phoneNumber.setText(account.getPhoneNumer());
            // Maps the stored region code to a country name from the table; an unknown or empty
            // code shows an empty string.
            txt_region.setText(getRegionName(dbMgr.getAccount().getRegion()));
        }
    }

    /**
     * Lowercase region of the current configuration locale, for example "us" for en-US. Returns ""
     * when the locale is null or has no region.
     */
    private static String getCountry(){
        Configuration cf = App.getContext().getResources().getConfiguration();
        Locale locale = cf.locale;
        if(locale == null)
            return "";
        return locale.getCountry().toLowerCase();
    }

    /**
     * Linear, case-insensitive search by code, so "cn" matches an entry coded "CN". Returns the
     * first matching name, or "" for a null or empty code, a null table or no match.
     */
    private static String getRegionName(String countryCode){
        String name = "";
        if(countries != null && countryCode != null && ! countryCode.isEmpty()) {
            for (Country country : countries) {
                if(country != null && country.countryCode != null){
                    if (country.countryCode.toLowerCase().equals(countryCode.toLowerCase())){
                        name = country.countryName;
                        break;
                    }
                }
            }
        }
        return name;
    }

    // Falls back from locale-region to locale to en-US country list.
    private static Country[] getCountries(){
        String country = getCountry().toUpperCase();
        // Example: language "zh" with region "CN" tries country/zh-CN.json, then country/zh.json,
        // then country/en-US.json. getJson returns "" for a missing asset, which triggers each
        // fallback. With no region the first name ends in "-", so that lookup falls through.
        String json = getJson("country/" + CameraModel.getLocale(App.getContext()) + "-" +country.toUpperCase() + ".json");
        if(json.isEmpty())
            json = getJson("country/" + CameraModel.getLocale(App.getContext()) + ".json");
        if(json.isEmpty())
            json = getJson("country/en-US.json");
        return JSONHelper.parseArray(json, Country.class);
    }

    /**
     * Joins the asset's lines without separators, which leaves JSON intact. Any IOException,
     * including a missing file, yields "" so callers can fall back. try-with-resources closes the
     * reader.
     */
    private static String getJson(String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            AssetManager assetManager = App.getContext().getAssets();
            try (BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName)))) {
                String line;
                while ((line = bf.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return stringBuilder.toString();
    }

    /**
     * One click handler serves every tappable row; each tap vibrates for 30 ms before dispatching
     * on the view id.
     */
    public void doClick(View view) {
        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(30);
        if(view.getId() == R.id.ll_head){
            Intent intent = new Intent();
            // The head row opens a new instance of this same screen.
            intent.setClass(MeActivity.this, MeActivity.class);
            startActivity(intent);
        }else if(view.getId() == R.id.ll_name){
            Intent intent = new Intent();
            intent.setClass(MeActivity.this, EditNameActivity.class);
            startActivity(intent);
        }else if(view.getId() == R.id.ll_phoneNumber){
            Intent intent = new Intent();
            intent.setClass(MeActivity.this, EditPhoneNumberActivity.class);
            startActivity(intent);
        }else if(view.getId() == R.id.ll_reset_pwd){
            Intent intent = new Intent();
            intent.setClass(MeActivity.this, ChangeAccountPasswordActivity.class);
            startActivity(intent);
        }else if(view.getId() == R.id.btn_logout){
            DatabaseManager dbMgr = new DatabaseManager(this);
            AccountViewModel account = dbMgr.getAccount();
            if(account != null){
                JSONObject body = new JSONObject();
                try {
                    body.put("refreshToken",dbMgr.getAccount().getToken());
                    body.put("devIdentity", TwsDataValue.getDeviceID());
                    body.put("pushToken", TwsDataValue.getFcmToken());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ActivityApiRequestUtil util = new ActivityApiRequestUtil(MeActivity.this);
                util.postByUser("https://api.camvendor.example/api/User/Logout", body, new TenvisApiHttpUtil.ResponseHandler() {
                    @Override
                    public void onResponse(TenvisApiResultModel result) {
                        TenvisApiHttpUtil.clearAccountData(MeActivity.this);
                        back2Activity(MainActivity.class);
                    }
                });
            }
        }else if(view.getId() == R.id.ll_private_key){
            Intent intent = new Intent();
            intent.setClass(MeActivity.this, PrivateKeyActivity.class);
            startActivity(intent);
        }else if(view.getId() == R.id.ll_cloud_service){
            // Opens the in-app browser with a title, a URL, and a HashMap extra under "header"
            // that carries a bearer authorization value built from the stored account's auth
            // string.
            Intent intent = new Intent();
            intent.setClass(MeActivity.this, WebBrowserActivity.class);
            intent.putExtra("title",getString(R.string.title_cloud_service));
            HashMap<String,String> headers = new HashMap<>();
            headers.put("authorization", "Bearer " + new DatabaseManager(this).getAccount().getAuth());
            intent.putExtra("header",headers);
            intent.putExtra("url","https://www.camvendor.example/html/cloudservice.html");
            startActivity(intent);
        }
    }

}

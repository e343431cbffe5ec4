/*
 * Builds the profile tab, which shows the stored account's name or a sign-up prompt and opens
 * account, help, feedback, online-service and about screens. onCreateView inflates the layout once
 * and routes six rows through one click listener that branches on view id. The avatar gets its own
 * listener. onResume calls refreshUi, which rereads the account from DatabaseManager on every
 * resume and toggles row visibility to match. The online-service row starts WebBrowserActivity
 * with a custom-service URL that carries account, app version and camera details as query
 * parameters.
 */
package com.calvirio.commonlib.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.WebBrowserActivity;
import com.calvirio.commonlib.activity.account.AboutActivity;
import com.calvirio.commonlib.activity.account.MeActivity;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.base.MyConfig;
import com.calvirio.commonlib.bean.BlockChainContext;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.viewmodel.AccountViewModel;

public class ProfileFragment extends Fragment {

    /**
     * Cached root view, kept across onCreateView calls; refreshUi dereferences it, so it must be
     * set before onResume runs.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflation and listener wiring happen only on the first call; later calls return the same
        // cached view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_profile, null);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no stored account, tapping the email row shows the reminder dialog;
                    // with an account the tap does nothing.
                    if (v.getId() == R.id.ll_email) {

                        DatabaseManager db = new DatabaseManager(getActivity());
                        AccountViewModel account = db.getAccount();
                        if (account == null) {
                            ((BaseAppCompatActivity) getActivity()).showReminderDialog();
                        }

                    } else if (v.getId() == R.id.ll_settings) {

                        Intent intent = new Intent();
                        intent.setClass(getActivity(), MeActivity.class);
                        startActivity(intent);

                    } else if (v.getId() == R.id.ll_help) {
                        // Help and feedback both open WebBrowserActivity with "title" and "url"
                        // extras; only the string resource and the MyConfig URL differ.
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), WebBrowserActivity.class);
                        String title = getString(R.string.title_userhelp);
                        String url = MyConfig.getUserHelpUrl();
                        intent.putExtra("title", title);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    } else if (v.getId() == R.id.ll_feedback) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), WebBrowserActivity.class);
                        String title = getActivity().getString(R.string.title_feedback);
                        String url = MyConfig.getFeedbackUrl();
                        intent.putExtra("title", title);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    } else if (v.getId() == R.id.ll_online_service) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), WebBrowserActivity.class);
                        String title = getActivity().getString(R.string.title_online_service);
                        DatabaseManager db = new DatabaseManager(getActivity());
                        PackageManager packgeManager = getActivity().getPackageManager();
                        PackageInfo packageInfo = null;
                        try {
                            // Flag 0 requests basic package info only; if the lookup throws,
                            // packageInfo stays null and the version falls back below.
                            packageInfo = packgeManager.getPackageInfo(getActivity().getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Defaults to a single space, so a failed lookup sends appver=%20;
                        // otherwise it becomes e.g. "v2.3.1".
                        String versionStr = " ";
                        if (packageInfo != null) {
                            versionStr = "v" + packageInfo.versionName;
                        }

                        String email = "";
                        String id = "";
                        String nick = "";
                        AccountViewModel account = db.getAccount();
                        // Without an account, email, id and username are sent as empty values.
                        if (account != null) {
                            email = db.getAccount().email;
                            nick = db.getAccount().firstName;
                            id = db.getAccount().getId();
                        }
                        String extraParams = String.format("app=%s&v=%d&email=%s&id=%s&username=%s&appver=%s&os=android"
                                , MyConfig.getAppName()
                                , System.currentTimeMillis()
                                , Uri.encode(email, "@")
                                , Uri.encode(id)
                                , Uri.encode(nick)
                                , Uri.encode(versionStr));

                        String accurl = BlockChainContext.SingleInstance().getCustomServiceUrl(getActivity());
                        // A '?' after the first character means a query already exists, so
                        // "cs?k=1" gains "&app=..." and "cs" gains "?app=..."; a '?' at index 0
                        // does not count.
                        if (accurl.indexOf("?") > 0) {
                            accurl += "&" + extraParams;
                        } else {
                            accurl += "?" + extraParams;
                        }

                        // Append the camera list as a JSON array parameter
                        String camerasStr = "";
                        // The cameras parameter is added only when at least one camera exists;
                        // each camera becomes an object with uid, fmver, softver and vendor,
                        // joined by commas. Two cameras give cameras=[{...},{...}].
                        if (TwsDataValue.cameraList().size() > 0) {
                            for (int i = 0; i < TwsDataValue.cameraList().size(); i++) {

                                // A comma goes before every entry except the first, so the array
                                // has no trailing comma.
                                if (!camerasStr.isEmpty())
                                    camerasStr += ",";

                                String json = "{" + "\"uid\":\""
                                        + ((IMyCamera) TwsDataValue.cameraList().get(i)).getUid()
                                        + "\"" + ",\"fmver\":\""
                                        + ((IMyCamera) TwsDataValue.cameraList().get(i)).getFirmwareVersion()
                                        + "\"" + ",\"softver\":\""
                                        + ((IMyCamera) TwsDataValue.cameraList().get(i)).getSoftVersion()
                                        + "\"" + ",\"vendor\":\""
                                        + ((IMyCamera) TwsDataValue.cameraList().get(i)).getVendorTypeVersion() + "\"" + "}";
                                camerasStr += json;
                            }

                            accurl += "&cameras=[" + camerasStr + "]";
                        }

                        // The same title and url extras are used as in the help branch, so
                        // WebBrowserActivity reads all three pages the same way.
                        intent.putExtra("title", title);
                        intent.putExtra("url", accurl);
                        startActivity(intent);
                    } else if (v.getId() == R.id.ll_about) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), AboutActivity.class);
                        startActivity(intent);
                    }
                }
            };
            
            // The six rows share one listener; the avatar below gets its own listener with the
            // same no-account check as the email row.
            view.findViewById(R.id.ll_email).setOnClickListener(onClickListener);
            view.findViewById(R.id.ll_online_service).setOnClickListener(onClickListener);
            view.findViewById(R.id.ll_feedback).setOnClickListener(onClickListener);
            view.findViewById(R.id.ll_help).setOnClickListener(onClickListener);
            view.findViewById(R.id.ll_about).setOnClickListener(onClickListener);
            view.findViewById(R.id.ll_settings).setOnClickListener(onClickListener);
            view.findViewById(R.id.img_head).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatabaseManager databaseManager = new DatabaseManager(getActivity());
                    AccountViewModel account = databaseManager.getAccount();
                    if (account == null) {
                        ((BaseAppCompatActivity) getActivity()).showReminderDialog();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The UI is refreshed on every resume, so signing in or out in another activity shows up
        // on return.
        refreshUi();
    }

    /**
     * Switches the header and rows between signed-out and signed-in states, based on a fresh
     * DatabaseManager read each time.
     */
    private void refreshUi() {
        DatabaseManager db = new DatabaseManager(getActivity());
        AccountViewModel account = db.getAccount();
        // Signed out: shows the sign-up/login text and the alternate avatar, hides the settings
        // row and its divider, and applies a selector text color.
        if (account == null) {
            ((TextView) view.findViewById(R.id.txt_email)).setText(getString(R.string.signup_login));
            ((ImageView) view.findViewById(R.id.img_head)).setImageResource(R.drawable.z9951_1);
            view.findViewById(R.id.ll_settings).setVisibility(View.GONE);
            view.findViewById(R.id.view_line_setting).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.txt_email)).setTextColor(getResources().getColorStateList(R.drawable.txt_white_selector));
        } else {
            ((ImageView) view.findViewById(R.id.img_head)).setImageResource(R.drawable.z9951);
            // The display name prefers firstName, then email, then an empty string.
            String email = "";
            if (!TextUtils.isEmpty(db.getAccount().firstName))
                email = db.getAccount().firstName;
            else if (!TextUtils.isEmpty(db.getAccount().email))
                email = db.getAccount().email;
            ((TextView) view.findViewById(R.id.txt_email)).setText(email);
            // Signed in: the settings row and divider become visible again, undoing the signed-out
            // branch.
            view.findViewById(R.id.ll_settings).setVisibility(View.VISIBLE);
            view.findViewById(R.id.view_line_setting).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.txt_email)).setTextColor(getResources().getColor(R.color.white));
        }

        // The online-service row appears only when the custom-service URL is non-empty; the click
        // handler builds on this same URL.
        String customServiceUrl = BlockChainContext.SingleInstance().getCustomServiceUrl(getActivity());
        if (TextUtils.isEmpty(customServiceUrl)) {
            view.findViewById(R.id.ll_online_service).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.ll_online_service).setVisibility(View.VISIBLE);
        }
    }
}

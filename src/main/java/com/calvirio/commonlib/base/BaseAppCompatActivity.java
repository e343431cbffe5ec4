/*
 * Base activity that gathers shared screen helpers: confirmation and alert dialogs built with
 * CustomAlertDialog, a single loading dialog tied to an optional HTTP util, a dialog for entering
 * and checking an encryption key, a lazily built image fetcher, and navigation shortcuts. The
 * loading dialog lives in the shared field progressDialog. The show methods build a new one only
 * when none is showing, and a single dismiss listener stops the registered request and clears the
 * dialog's timeout. Other code can post the message codes below to basehandler to show or close
 * the loading dialog, prompt for login or show toasts. Most dialog helpers first check isLiving
 * and swallow RuntimeException, so asking for a dialog on a closing activity does nothing.
 */
package com.calvirio.commonlib.base;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tutk.IOTC.Camera;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.WebBrowserActivity;
import com.calvirio.commonlib.activity.account.LoginActivity;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.fragment.EncryptionKeyDialogFragment;
import com.calvirio.commonlib.util.CameraCloudEncryptor;
import com.calvirio.commonlib.util.ImageCache;
import com.calvirio.commonlib.util.ImageFetcher;
import com.calvirio.commonlib.util.PBKDF2;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.view.AutoLinkStyleTextView;
import com.calvirio.commonlib.view.CustomAlertDialog;
import com.calvirio.commonlib.view.HeaderView;

public class BaseAppCompatActivity extends AppCompatActivity {
    /**
     * Message codes read by basehandler. SHOW_LOGIN opens the login prompt. SHOW_LOADING shows a
     * back-cancelable loading dialog and SHOW_LOADING_ALWAY a non-cancelable one. CLOSE_LOADING
     * closes it. For the three loading codes msg.obj must be a non-null Boolean, because the
     * handler unboxes it.
     */
    public static final int SHOW_LOGIN = 1;
    public static final int SHOW_LOADING = 2;
    public static final int CLOSE_LOADING = 3;
    public static final int SHOW_LOADING_ALWAY = 22;

    /**
     * Toast codes for basehandler. TOAST_MSG_AUTO is shown only while requestAutoToastEnable is
     * true and msg.obj is non-empty. TOAST_MSG always shows msg.obj.toString(), so its obj must
     * not be null.
     */
    public static final int TOAST_MSG_AUTO = 4;
    public static final int TOAST_MSG = 6;
    /**
     * Cache subdirectory name passed to ImageCacheParams when getImageFetcher first builds the
     * fetcher.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Built once by getImageFetcher and reused afterwards, so the sizes and default image given on
     * later calls have no effect.
     */
    private ImageFetcher mImageFetcher;
    /**
     * The loading dialog this activity currently owns. Each show method replaces it only when it
     * is null or not showing, and loadingDismissListener compares against it to decide whether to
     * stop the request.
     */
    protected TwsProgressDialog progressDialog;
    /**
     * The dialog made by the latest popSetEncryptionKey call. It is null when the activity was not
     * living at that moment.
     */
    EncryptionKeyDialogFragment input_popWindow;

    /**
     * Optional hook that loadingDismissListener calls after any loading dialog closes, including
     * one that a newer dialog has already replaced. No method in this class assigns it.
     */
    MyDismiss myDismiss;
    /**
     * Request handle set through setHttpUtil. Both dismissLoadingProgress and the loading dismiss
     * listener call its stop().
     */
    private TenvisApiHttpUtil tenvisApiHttpUtil;
    /**
     * When true, basehandler ignores SHOW_LOADING and SHOW_LOADING_ALWAY. Direct calls to
     * showLoadingProgress are not affected.
     */
    private boolean noLoading = false;
    /**
     * Gates only the TOAST_MSG_AUTO message. TOAST_MSG toasts regardless of this flag.
     */
    private boolean requestAutoToastEnable = true;

    public boolean isNoLoading() {
        return noLoading;
    }

    public void setNoLoading(boolean noLoading) {
        this.noLoading = noLoading;
    }

    // 设置请求自动错误toast是否开启
    public void setRequestAutoToastEnable(boolean autoToastEnable) {
        requestAutoToastEnable = autoToastEnable;
    }

    public boolean getRequestAutoToastEnable() {
        return requestAutoToastEnable;
    }

    /**
     * On API 21 and later, lets content draw behind the status bar and makes the bar transparent.
     * setSystemUiVisibility replaces the whole flag set, so the light-status-bar flag applied in
     * onCreate is not kept after this call. Older systems get the translucent-status window flag
     * instead.
     */
    protected void setFullscreen() {
        // 5.0以上系统设置透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
            // Translucent status bar
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Builds the shared fetcher on the first call only. The constructor receives heightPx as
     * given, while setImageSize receives both values converted from dp. For example, heightPx 100
     * and wedthPx 0 still call setImageSize, because one value is positive, with dip2px(100) and
     * dip2px(0). A default_image of 0 or less leaves no loading image.
     */
    public ImageFetcher getImageFetcher(int default_image, int heightPx,
                                        int wedthPx) {
        if (mImageFetcher == null) {
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                    this, IMAGE_CACHE_DIR);
            // A 0.25f memory-cache fraction for the cache parameters. The disk side uses
            // IMAGE_CACHE_DIR.
            cacheParams.setMemCacheSizePercent(0.25f);

            mImageFetcher = new ImageFetcher(this, heightPx);
            if (heightPx > 0 || wedthPx > 0) {
                mImageFetcher.setImageSize(TwsTools.dip2px(this, heightPx),
                        TwsTools.dip2px(this, wedthPx));
            }
            if (default_image > 0) {
                mImageFetcher.setLoadingImage(default_image);
            }
            // The cache is attached through the support fragment manager. Fade-in is then turned
            // off, so fetched images appear without animation.
            mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
            mImageFetcher.setImageFadeIn(false);
        }
        return mImageFetcher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets only the light-status-bar flag, which clears any other system UI visibility flags
        // already on the decor view.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // The static Camera context is set only by the first activity whose onCreate finds it
        // null. Later activities do not replace it.
        if (Camera.getContext() == null){
            Camera.setContext(this);
        }
    }

    /**
     * Registers the request that a closing loading dialog or dismissLoadingProgress will stop.
     * Passing null turns that stopping off.
     */
    public void setHttpUtil(TenvisApiHttpUtil httpUtil) {
        this.tenvisApiHttpUtil = httpUtil;
    }

    public TenvisApiHttpUtil getHttpUtil() {
        return this.tenvisApiHttpUtil;
    }

    /**
     * When the layout contains R.id.header, its left icon vibrates the device for 30 ms and then
     * finishes this activity. Layouts without that id are left unchanged.
     */
    protected void initView() {
        HeaderView header = (HeaderView) findViewById(R.id.header);
        if (null != header) {
            header.showLeftIcon(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    vibrator.vibrate(30);
                    finish();
                }
            });
        }
    }

    /**
     * A String argument picks this overload over Activity.setTitle(CharSequence). It updates only
     * the header view, not the window title, and does nothing without R.id.header.
     */
    protected void setTitle(String title) {
        HeaderView header = (HeaderView) findViewById(R.id.header);
        if (null != header) {
            header.setTitle(title);
        }
    }

    /**
     * Shows the key-entry dialog and checks each submission against account, the expected hex
     * digest of the key. A matching key is stored with Account.saveAccountkey, and callback then
     * receives true. When a key is already stored, the user must confirm the overwrite first. The
     * key parameter is not read; the checked value comes from the clicked view's tag.
     */
    public void popSetEncryptionKey(boolean cancelable, String key, String account, EncryptInputKeyCallBack callback) {
        String title = getString(R.string.title_no_private_key);
        // The title reads "no private key" when no key is stored and "incorrect private key" when
        // one already exists.
        if (!TextUtils.isEmpty(Account.getCurrent())) {
            title = getString(R.string.title_incorrect_private_key);
        }
        input_popWindow = createPopInputEncryptionKey(title, cancelable, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception, for example a null tag or text that is not valid hex, falls into
                // the catch below and shows the incorrect-key message.
                try {
                    if (input_popWindow != null) {
                        input_popWindow.hideErrorMsg();
                    }
                    if (!TextUtils.isEmpty(v.getTag().toString())) {
                        // The tag is lower-cased and trimmed before decoding, so " AB12 " and
                        // "ab12" give the same bytes and therefore the same digest.
                        final String key = v.getTag().toString().toLowerCase().trim();
                        // The typed hex is decoded into bytes and reduced by getAccountHex to a
                        // hex string comparable with account.
                        String hash = CameraCloudEncryptor.getAccountHex(PBKDF2.hexToBytes(key));
                        final String account_key = hash;
                        if (account.equals(account_key)) {
                            // With no key stored yet, the new key is saved at once. On a failed
                            // save a toast appears and the dialog stays open for another try.
                            if (TextUtils.isEmpty(Account.getCurrent())) {
                                boolean result = Account.saveAccountkey(key);
                                if (result) {
                                    input_popWindow.dismiss();
                                    if (callback != null) {
                                        callback.callback(true);
                                    }
                                } else {
                                    TwsToast.showToast(BaseAppCompatActivity.this, getString(R.string.operation_failed));
                                }
                            } else {
                                // A key is already stored, so replacing it needs an explicit
                                // confirmation in a second dialog.
                                showYesNoDialog(getString(R.string.tips_overwriten_key_warn), getString(R.string.title_overwriten_key_warn), getString(R.string.overwrite), getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // -1 is DialogInterface.BUTTON_POSITIVE. Choosing cancel
                                        // saves nothing and leaves the key dialog open.
                                        if (-1 == which) {
                                            if (Account.saveAccountkey(key)) {
                                                input_popWindow.dismiss();
                                                if (callback != null) {
                                                    callback.callback(true);
                                                }
                                            } else {
                                                TwsToast.showToast(BaseAppCompatActivity.this, getString(R.string.operation_failed));
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            // The digest differs from account, so the dialog stays open with an
                            // error message.
                            input_popWindow.showErrorMsg(getString(R.string.title_incorrect_private_key));
                        }

                    } else {
                        // An empty tag means nothing was typed.
                        input_popWindow.showErrorMsg(getString(R.string.title_input_private_key));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    input_popWindow.showErrorMsg(getString(R.string.title_incorrect_private_key));
                }

            }
        }, callback);
    }


    /**
     * Receives true once a key has been saved. The same instance is also handed to the dialog
     * fragment.
     */
    public interface EncryptInputKeyCallBack {
        void callback(boolean run);
    }

    /**
     * Returns null without building anything when the activity is finishing or destroyed. The
     * second isLiving check covers a state change between building and showing. The dialog is
     * shown under the fragment tag "EncryptionKeyDialogFragment".
     */
    private EncryptionKeyDialogFragment createPopInputEncryptionKey(String text, boolean cancelable, View.OnClickListener onClickListener, EncryptInputKeyCallBack callBack) {
        View parentView = findViewById(android.R.id.content);
        if (!isLiving()) {
            return null;
        }
        EncryptionKeyDialogFragment inputPopFragment = new EncryptionKeyDialogFragment(callBack, cancelable);
        inputPopFragment.setTitle(text);
        inputPopFragment.setClickListener(onClickListener);

        if (isLiving()) {
            inputPopFragment.show(getSupportFragmentManager(), "EncryptionKeyDialogFragment");
            return inputPopFragment;
        } else {
            return null;
        }
    }

    // 显示登录对话框
    public void showLoginDialog() {
        // Uses the warning-titled overload. Only the positive button opens LoginActivity, and both
        // buttons dismiss the dialog.
        showYesNoDialog(R.string.tip_not_login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent();
                    intent.setClass(BaseAppCompatActivity.this, LoginActivity.class);
                    BaseAppCompatActivity.this.startActivity(intent);
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. A
     * RuntimeException during building or showing is swallowed, so no dialog appears.
     */
    public void showYesNoDialog(int msg, int title,
                                DialogInterface.OnClickListener listener) {
        try {
            if (!isLiving()) {
                return;
            }
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
            builder.setMessage(getResources().getString(msg))
                    .setIcon(R.drawable.box_caveat)
                    .setTitle(getResources().getString(title))
                    .setPositiveButton(getResources().getString(R.string.ok),
                            listener)
                    .setNegativeButton(getResources().getString(R.string.cancel),
                            listener);
            builder.create().show();
        } catch (RuntimeException e) {
        }
    }


    /**
     * Has no title. The cancel button is added only when showCancel is true, and a null listener
     * leaves the buttons with no extra action.
     */
    public void showYesNoDialog(String msg, boolean showCancel,
                                DialogInterface.OnClickListener listener) {
        try {
            if (!isLiving()) {
                return;
            }

            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
                    .setMessage(msg).setIcon(R.drawable.box_caveat)
                    .setPositiveButton(getResources().getString(R.string.ok), listener);
            if (showCancel) {
                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        listener);
            }
            builder.create().show();

        } catch (RuntimeException e) {
        }
    }

    /**
     * 弹窗（垂直）
     *
     * @param content
     * @param title
     * @param okStr
     * @param cancleStr
     * @param listener click yes or no listener
     */
    public void showYesNoDialogVertical(String content, String title, String okStr, String cancleStr,
                                        DialogInterface.OnClickListener listener) {
        // Uses the vertical button layout. An empty content or title is left out, an empty okStr
        // falls back to R.string.ok, and an empty cancleStr removes the negative button, so the
        // dialog always has a positive button.
        try {
            if (!isLiving()) {
                return;
            }
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this, R.layout.view_alertdialog_vertical)
                    .setIcon(R.drawable.box_caveat);
            if (!TextUtils.isEmpty(content)) {
                builder.setMessage(content);
            }

            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            if (!TextUtils.isEmpty(okStr)) {
                builder.setPositiveButton(okStr, listener);
            } else {
                builder.setPositiveButton(getString(R.string.ok), listener);
            }
            if (!TextUtils.isEmpty(cancleStr)) {
                builder.setNegativeButton(cancleStr, listener);
            }

            builder.create().show();

        } catch (RuntimeException e) {
        }
    }

    public void showReminderDialog() {
        // A login prompt is shown only when the database has no account and the camera list is
        // non-empty. Otherwise LoginActivity opens straight away.
        if (new DatabaseManager(this).getAccount() == null && TwsDataValue.cameraList().size() > 0) {
            // The first argument fills the icon parameter of the six-argument overload. Only the
            // confirm button proceeds to login.
            showYesNoDialog(R.drawable.box_caveat, getString(R.string.title_reminder_login_will_clear_local_data), getString(R.string.reminder), getString(R.string.confirm), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent();
                        intent.setClass(BaseAppCompatActivity.this, LoginActivity.class);
                        BaseAppCompatActivity.this.startActivity(intent);
                    }

                }
            });
        } else {
            Intent intent = new Intent();
            intent.setClass(BaseAppCompatActivity.this, LoginActivity.class);
            BaseAppCompatActivity.this.startActivity(intent);
        }
    }

    /**
     * 带图标的弹窗
     *
     * @param icon
     * @param content
     * @param title
     * @param okStr
     * @param cancleStr
     * @param listener  click yes or no listener
     */
    public void showYesNoDialog(int icon, String content, String title, String okStr, String cancleStr,
                                DialogInterface.OnClickListener listener) {
        // Follows the same empty-string rules as the vertical variant, but with the default layout
        // and the given icon resource.
        try {
            if (!isLiving()) {
                return;
            }

            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
                    .setIcon(icon);
            if (!TextUtils.isEmpty(content)) {
                builder.setMessage(content);
            }

            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            if (!TextUtils.isEmpty(okStr)) {
                builder.setPositiveButton(okStr, listener);
            } else {
                builder.setPositiveButton(getString(R.string.ok), listener);
            }
            if (!TextUtils.isEmpty(cancleStr)) {
                builder.setNegativeButton(cancleStr, listener);
            }

            builder.create().show();

        } catch (RuntimeException e) {
        }
    }

    public void showYesNoDialog(int icon, String content, String title, String okStr, String cancleStr,
                                DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener disListener) {
        // Like the overload above, plus a dismiss listener. That listener runs whenever the dialog
        // is dismissed, not only after a button press.
        try {
            if (!isLiving()) {
                return;
            }
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
                    .setIcon(icon);
            if (!TextUtils.isEmpty(content)) {
                builder.setMessage(content);
            }

            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            if (!TextUtils.isEmpty(okStr)) {
                builder.setPositiveButton(okStr, listener);
            } else {
                builder.setPositiveButton(getString(R.string.ok), listener);
            }
            if (!TextUtils.isEmpty(cancleStr)) {
                builder.setNegativeButton(cancleStr, listener);
            }

            CustomAlertDialog alertDialog = builder.create();
            if (disListener != null) {
                alertDialog.setOnDismissListener(disListener);
            }
            alertDialog.show();

        } catch (RuntimeException e) {
        }
    }

    public void showYesNoDialog(String content, String title, String okStr, String cancleStr,
                                DialogInterface.OnClickListener listener) {
        // The same empty-string rules, with the caveat icon fixed.
        try {
            if (!isLiving()) {
                return;
            }
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this).setIcon(R.drawable.box_caveat);
            if (!TextUtils.isEmpty(content)) {
                builder.setMessage(content);
            }

            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            if (!TextUtils.isEmpty(okStr)) {
                builder.setPositiveButton(okStr, listener);
            } else {
                builder.setPositiveButton(getString(R.string.ok), listener);
            }
            if (!TextUtils.isEmpty(cancleStr)) {
                builder.setNegativeButton(cancleStr, listener);
            }

            builder.create().show();

        } catch (RuntimeException e) {
        }
    }

    public void showYesNoDialog(String content, String title, String okStr, String cancleStr, boolean canCancle,
                                DialogInterface.OnClickListener listener) {
        // canCancle decides whether the back key can close the dialog. Button handling follows the
        // other overloads.
        try {
            if (!isLiving()) {
                return;
            }
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
                    .setIcon(R.drawable.box_caveat);
            if (!TextUtils.isEmpty(content)) {
                builder.setMessage(content);
            }

            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            if (!TextUtils.isEmpty(okStr)) {
                builder.setPositiveButton(okStr, listener);
            } else {
                builder.setPositiveButton(getString(R.string.ok), listener);
            }
            if (!TextUtils.isEmpty(cancleStr)) {
                builder.setNegativeButton(cancleStr, listener);
            }

            CustomAlertDialog dialog = builder.create();
            dialog.setCancelable(canCancle);
            dialog.show();

        } catch (RuntimeException e) {
        }
    }

    public void showYesNoDialog(int msg,
                                DialogInterface.OnClickListener listener) {
        // The title is always R.string.warning, and both buttons use the same listener.
        try {
            if (!isLiving()) {
                return;
            }
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
            builder.setMessage(getResources().getString(msg))
                    .setTitle(getResources().getString(R.string.warning))
                    .setIcon(R.drawable.box_caveat)
                    .setPositiveButton(getResources().getString(R.string.ok),
                            listener)
                    .setNegativeButton(getResources().getString(R.string.cancel),
                            listener);
            builder.create().show();
        } catch (RuntimeException e) {
        }
    }

    /**
     * The dismiss hook reports every close, including the back key, to listener as a positive
     * click (-1). A null listener is tolerated.
     */
    public void showSuccessDialog(String msg, final DialogInterface.OnClickListener listener) {
        try {
            if (!isLiving()) {
                return;
            }
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
                    .setMessage(msg).setIcon(R.drawable.box_success)
                    .setPositiveButton(getResources().getString(R.string.ok), listener);
            CustomAlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onClick(dialog, -1);
                    }
                }
            });
            dialog.show();

        } catch (RuntimeException e) {
        }
    }

    /**
     * Shows only an OK button, with no listener and no title.
     */
    public void alert(String msg) {
        showYesNoDialog(msg, false, null);
    }

    /**
     * Adapts view listeners to the dialog, always passing a null View. Any button other than the
     * positive one, which is the negative button here, goes to cancleClickListener.
     */
    public void alert(String msg, final View.OnClickListener okClickListener, final View.OnClickListener cancleClickListener) {
        showYesNoDialog(msg, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (okClickListener != null) {
                        okClickListener.onClick(null);
                    }
                } else {
                    if (cancleClickListener != null) {
                        cancleClickListener.onClick(null);
                    }
                }
            }
        });
    }

    /**
     * Passes straight through to showYesNoDialog(String, boolean, listener).
     */
    public void alert(String msg, boolean showCancel,
                      DialogInterface.OnClickListener listener) {
        showYesNoDialog(msg, showCancel, listener);
    }

    /**
     * Shows a full-screen prompt built as a PopupWindow rather than a dialog. Links in its text
     * open the privacy policy or the service agreement in WebBrowserActivity. Both listeners
     * receive a null View when they are triggered by dismissal rather than by a button.
     */
    public void alertMaxHeightContent(String title, String content, String okStr, final String cancle, final View.OnClickListener okClickListener, View.OnClickListener cancleClickListener) {

        if (!isLiving()) {
            return;
        }
        View parentView = findViewById(android.R.id.content);
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_prompt, null);
        // The last argument makes the popup focusable, so it takes key input while it is shown.
        final PopupWindow alert = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Clipping is off, so the popup may extend outside the screen bounds.
        alert.setClippingEnabled(false);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = (TextView) contentView.findViewById(R.id.txt_title);
            titleView.setText(title);
        }
        final AutoLinkStyleTextView contentsView = (AutoLinkStyleTextView) contentView.findViewById(R.id.txt_contents);
        LinearLayout ll_container = (LinearLayout) contentView.findViewById(R.id.ll_container);
        // The new params copy the container's existing width and height and add a 20 dp margin on
        // every side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ll_container.getLayoutParams());
        params.setMargins(TwsTools.dip2px(this, 20), TwsTools.dip2px(this, 20), TwsTools.dip2px(this, 20), TwsTools.dip2px(this, 20));
        ll_container.setLayoutParams(params);
        contentsView.setText(content);
        contentsView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // content is used as a format pattern whose placeholders receive the privacy-policy title
        // and then the service-agreement title. The plain setText above is replaced by this
        // formatted text.
        String string = String.format(content, getResources().getString(R.string.title_privacy_policy), getResources().getString(R.string.title_reg_service_agreement));
        //设置需要匹配的Term
        String term = getResources().getString(R.string.title_privacy_policy) + "," + getResources().getString(R.string.title_reg_service_agreement);
        //设置需要匹配的字符串的颜色
        int color = getResources().getColor(R.color.colorPrimary);
        //将字符串显示在TextView上
        contentsView.refresh(string, term, color);
        //设置监听回调
        contentsView.setOnClickCallBack(new AutoLinkStyleTextView.ClickCallBack() {
            @Override
            public void onClick(int index) {
                //通过返回的Index 来判断回调是哪一个Term匹配的
                if (index == 1) {
                    Intent intent = new Intent();
                    intent.setClass(BaseAppCompatActivity.this, WebBrowserActivity.class);
                    intent.putExtra("title", getString(R.string.title_reg_service_agreement));
                    intent.putExtra("url", MyConfig.getServiceAgreementUrl());
                    startActivity(intent);
                } else if (index == 0) {
                    Intent intent = new Intent();
                    intent.setClass(BaseAppCompatActivity.this, WebBrowserActivity.class);
                    intent.putExtra("title", getString(R.string.title_privacy_policy));
                    intent.putExtra("url", MyConfig.getPrivacyUrl());
                    startActivity(intent);
                }
            }
        });

        contentsView.setGravity(Gravity.LEFT);
        contentsView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        TextView txt_ok = (TextView) contentView.findViewById(R.id.txt_ok);
        txt_ok.setText(okStr);

        // An empty cancle hides the whole cancel area, leaving only the OK button.
        if (!TextUtils.isEmpty(cancle)) {
            contentView.findViewById(R.id.ll_cancle).setVisibility(View.VISIBLE);
            TextView txt_cancle = (TextView) contentView.findViewById(R.id.txt_cancle);
            txt_cancle.setText(cancle);
        } else {
            contentView.findViewById(R.id.ll_cancle).setVisibility(View.GONE);
        }

        // The dismiss listener is cleared only when okClickListener exists. With a null OK
        // listener the dismiss path below still runs, so an OK tap then reaches
        // cancleClickListener if one was given.
        contentView.findViewById(R.id.ll_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okClickListener != null) {
                    okClickListener.onClick(v);
                    alert.setOnDismissListener(null);
                }
                alert.dismiss();
            }
        });
        contentView.findViewById(R.id.ll_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the cancel listener is called below, not again on dismiss
                alert.setOnDismissListener(null);
                alert.dismiss();
                // The cancel listener runs after the popup has closed.
                if (cancleClickListener != null) {
                    cancleClickListener.onClick(v);
                }
            }
        });
        // Runs for a close that did not come from a handled button, such as the back key. The
        // cancel listener gets null. When there is neither cancel text nor a cancel listener, the
        // OK listener runs instead, so an OK-only prompt treats that close as OK.
        alert.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                if (cancleClickListener != null) {
                    cancleClickListener.onClick(null);
                }
                if (TextUtils.isEmpty(cancle) && cancleClickListener == null) {
                    if (okClickListener != null) {
                        okClickListener.onClick(null);
                    }
                }
            }
        });

        // Anchored at the top-left of the content view, so the match-parent popup covers the
        // screen.
        alert.showAtLocation(parentView, Gravity.TOP | Gravity.LEFT, 0, 0);
    }

    /**
     * Hook used by loadingDismissListener through the myDismiss field.
     */
    public interface MyDismiss {
        void OnDismiss();
    }

    /**
     * Shared by the loading dialogs. Closing one, by back key or by dismissLoadingProgress, stops
     * the running request unless a newer loading dialog has replaced it, and clears its timeout.
     */
    private final DialogInterface.OnDismissListener loadingDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // The identity check keeps a dialog that a newer one has replaced from stopping the
            // newer request. Clearing the timeout afterwards means a closed dialog cannot fire its
            // timeout listener later.
            if (dialog == progressDialog && tenvisApiHttpUtil != null) {
                tenvisApiHttpUtil.stop();
            }
            ((TwsProgressDialog) dialog).setTimeOut(0, null);
            if (myDismiss != null)
                myDismiss.OnDismiss();
        }
    };

    /**
     * Builds a dialog only when none is showing. A call made while one is visible keeps the
     * existing dialog, its timeout and its cancel setting. This overload has no isLiving check,
     * but a RuntimeException from show is swallowed.
     */
    public void showLoadingProgress(boolean cancel, final boolean onTimeOutNotify, long millis) {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = TwsProgressDialog.createProgressDialog(
                        this, millis, new TwsProgressDialog.OnTimeOutListener() {
                            @Override
                            public void onTimeOut(TwsProgressDialog dialog) {
                                // The timeout listener only shows a toast, and only when
                                // onTimeOutNotify is true.
                                if (onTimeOutNotify) {
                                    TwsToast.showToast(BaseAppCompatActivity.this,
                                            getString(R.string.toast_connect_timeout));
                                }
                            }
                        });
                progressDialog.setCancelable(cancel);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getText(R.string.process_loading));
                // The shared listener links this dialog to the request stop and the myDismiss
                // hook.
                progressDialog.setOnDismissListener(loadingDismissListener);

                progressDialog.show();
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Uses a local dialog with the success layout and a 3000 ms timeout, which reaches listener.
     * It is never stored in progressDialog, so isLoadingShow and dismissLoadingProgress do not see
     * it.
     */
    public void showSuccessToast(TwsProgressDialog.OnTimeOutListener listener) {
        if (!isLiving()) {
            return;
        }
        TwsProgressDialog progressDialog = TwsProgressDialog.createProgressDialog(
                this, R.layout.pop_success_view, R.id.tv_message, 3000, listener);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }

    public void showLoadingProgress(boolean cancel, final boolean onTimeOutNotify) {
        // The default timeout is 60 * 1000 = 60000 ms, which is one minute.
        showLoadingProgress(cancel, onTimeOutNotify, 60 * 1000);

    }

    /**
     * True only while the owned loading dialog is on screen.
     */
    public boolean isLoadingShow() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * The dialog is always back-cancelable and times out after 60 seconds, with a toast when
     * onTimeOutNotify is true. Unlike the boolean overload, it checks isLiving first.
     */
    public void showLoadingProgress(String msg, final boolean onTimeOutNotify) {
        try {
            if (!isLiving()) {
                return;
            }
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = TwsProgressDialog.createProgressDialog(
                        this, 60 * 1000, new TwsProgressDialog.OnTimeOutListener() {
                            @Override
                            public void onTimeOut(TwsProgressDialog dialog) {
                                if (onTimeOutNotify) {
                                    TwsToast.showToast(BaseAppCompatActivity.this,
                                            getString(R.string.toast_connect_timeout));
                                }
                            }
                        });
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(msg);
                progressDialog.setOnDismissListener(loadingDismissListener);

                progressDialog.show();
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * The caller's own timeout listener replaces the timeout toast. The timeout is in
     * milliseconds, and the same only-when-not-showing rule applies.
     */
    public void showLoadingProgress(String msg, boolean cancel, final int millis, TwsProgressDialog.OnTimeOutListener listener) {

        try {
            if (!isLiving()) {
                return;
            }
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = TwsProgressDialog.createProgressDialog(
                        this, millis, listener);
                progressDialog.setCancelable(cancel);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(msg);
                progressDialog.setOnDismissListener(loadingDismissListener);
                progressDialog.show();
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Cancelling a showing dialog fires loadingDismissListener, which already stops the current
     * request. The direct stop below is called as well, so stop() may run twice, and it still runs
     * when no dialog is showing, since cancelling a hidden dialog fires no dismiss callback.
     */
    public void dismissLoadingProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        if (tenvisApiHttpUtil != null) {
            tenvisApiHttpUtil.stop();
        }
    }

    /**
     * Returns false once the activity is finishing. On API 17 and later it also returns false
     * after onDestroy. Below API 17 isDestroyed is unavailable, so the activity counts as living.
     */
    protected boolean isLiving() {
        if (isFinishing()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 17) {
            return !isDestroyed();
        } else {
            return true;
        }
    }

    /**
     * This Handler has no explicit Looper, so it is bound to the thread that constructs the
     * activity. That lets other threads post these codes and have the dialogs and toasts shown on
     * that thread.
     */
    public Handler basehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_LOGIN:
                    showLoginDialog();
                    break;
                case SHOW_LOADING:
                    // msg.arg1 is an optional timeout in ms. For example,
                    // obtainMessage(SHOW_LOADING, 5000, 0, true) gives a cancelable dialog that
                    // times out after 5000 ms without a toast, while arg1 0 falls back to 60 s.
                    // Nothing happens while a dialog is already showing or noLoading is set.
                    if (!isLoadingShow() && (boolean) msg.obj) {
                        if (!noLoading) {
                            if (msg.arg1 > 0) {
                                showLoadingProgress(true, false, msg.arg1);
                            } else {
                                showLoadingProgress(true, false);
                            }
                        }
                    }
                    break;
                case SHOW_LOADING_ALWAY:
                    // Same rules as SHOW_LOADING, but the dialog cannot be closed with the back
                    // key.
                    if (!isLoadingShow() && (boolean) msg.obj) {
                        if (!noLoading) {
                            if (msg.arg1 > 0) {
                                showLoadingProgress(false, false, msg.arg1);
                            } else {
                                showLoadingProgress(false, false);
                            }
                        }
                    }
                    break;
                case CLOSE_LOADING:
                    // Closes the dialog and stops the request only when a dialog is showing and
                    // obj is true.
                    if (isLoadingShow() && (boolean) msg.obj) {
                        dismissLoadingProgress();
                    }
                    break;
                case TOAST_MSG_AUTO:
                    if (requestAutoToastEnable) {
                        // A null or empty obj is skipped silently.
                        if (msg.obj != null && !TextUtils.isEmpty(msg.obj.toString())) {
                            TwsToast.showToast(BaseAppCompatActivity.this, msg.obj.toString());
                        }
                    }
                    break;
                case TOAST_MSG:
                    TwsToast.showToast(BaseAppCompatActivity.this, msg.obj.toString());
                    break;
            }
            // The base Handler.handleMessage does nothing, and unknown codes fall through to it.
            super.handleMessage(msg);
        }
    };


    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing instance of cls in the task
     * are finished, and that instance is brought forward.
     */
    public void back2Activity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Reuses the given activity's own Intent object, keeping its extras and action but retargeting
     * it to cls. The flag is added to that same object.
     */
    protected void back2Activity(Activity activity, Class<?> cls) {
        Intent intent = activity.getIntent();
        intent.setClass(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    /**
     * Copies the bundle's extras into a fresh intent. The clear-top behaviour matches the
     * Class-only overload.
     */
    protected void back2Activity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Sends a broadcast with the action "camera_init_end" and no extras. Any receiver registered
     * for that action gets it.
     */
    protected void refreshList() {
        Intent intent = new Intent();
        intent.setAction("camera_init_end");
        sendBroadcast(intent);
    }


}

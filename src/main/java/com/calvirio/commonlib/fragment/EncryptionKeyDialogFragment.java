/*
 * Shows a dialog that asks for an encryption key, with a show/hide toggle for the typed text, an
 * inline error line and a link to a key-reset screen. The caller must set a click listener before
 * the dialog is created. OK passes that listener the tapped view with the typed text attached as
 * its tag. The listener then checks the key and can call showErrorMsg, hideErrorMsg or dismiss.
 * The Cancel button, back and outside touches all report false through the callback.
 */
package com.calvirio.commonlib.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.ResetAcountKeyActivity;
import com.calvirio.commonlib.base.Account;
import com.calvirio.commonlib.base.BaseAppCompatActivity;

public class EncryptionKeyDialogFragment extends DialogFragment {

    /**
     * isOpenFunction only chooses which prompt text onCreateView shows.
     */
    public EncryptionKeyDialogFragment(BaseAppCompatActivity.EncryptInputKeyCallBack callBack, boolean isOpenFunction) {
        this.callBack = callBack;
        this.isOpenFunction = isOpenFunction;
    }

    /**
     * Used by the system when it restores the dialog, for example after a rotation. Such a dialog
     * has lost its listener and callback, so onCreate closes it.
     */
    public EncryptionKeyDialogFragment() {
    }

    /**
     * Closes any dialog that has no click listener by this point, whether the system restored it
     * or the caller showed it without calling setClickListener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (clickListener == null) {
            dismiss();
        }
    }

    /**
     * Read once in onCreateView, so setting it after the view exists does not change the shown
     * title.
     */
    public String title;
    /**
     * Without this listener the OK button gets no handler and onCreate closes the dialog.
     */
    private View.OnClickListener clickListener;
    private BaseAppCompatActivity.EncryptInputKeyCallBack callBack;
    private boolean isOpenFunction = false;
    /**
     * Starts false so the key begins hidden; each tap of the eye button flips it.
     */
    private boolean isShowPwd = false;
    /**
     * Assigned in onCreateView; showErrorMsg and hideErrorMsg touch them, so they must run only
     * after the view is created.
     */
    TextView txt_error_msg;
    LinearLayout ll_error_msg;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Back and outside touches end here, so they report false just like the Cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (callBack != null)
            callBack.callback(false);
        super.onCancel(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_set_encryption_key_view, container);
        TextView titleView = (TextView) view.findViewById(R.id.txt_pop_title);
        LinearLayout okLayout = (LinearLayout) view.findViewById(R.id.ll_ok);
        LinearLayout cancelLayout = (LinearLayout) view.findViewById(R.id.ll_cancle);
        final ImageView showPwdButton  = (ImageView) view.findViewById(R.id.btn_pwd_isshow);
        final EditText edt_key = (EditText) view.findViewById(R.id.edt_key);
        txt_error_msg = (TextView) view.findViewById(R.id.txt_error_msg);
        ll_error_msg = (LinearLayout) view.findViewById(R.id.ll_error_msg);
        TextView messageView = (TextView) view.findViewById(R.id.dialog_message);
        TextView txt_forgot = (TextView) view.findViewById(R.id.txt_forgot_key);

        // Opens the reset screen from this fragment, so its result comes back to this fragment's
        // onActivityResult with request code 1.
        txt_forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getContext(), ResetAcountKeyActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        String inputKeyTip = getString(R.string.title_input_private_key);
        // The "use latest key" hint appears only when isOpenFunction is set and
        // Account.getCurrent() is non-empty; otherwise the plain input prompt appears.
        messageView.setText(isOpenFunction && !TextUtils.isEmpty(Account.getCurrent()) ? getString(R.string.tips_only_user_latest_key) : inputKeyTip);
        titleView.setText(title);
        if (clickListener != null) {
            okLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the EditText's Editable, not a String, so the listener should
                    // call toString on it and not cast it.
                    v.setTag(edt_key.getText());
                    clickListener.onClick(v);
                }
            });
        }

        // Swaps the eye icon and the input type together so the icon always matches whether the
        // key is visible.
        showPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView  imageView = (ImageView)v;
                if (!isShowPwd) {

                    isShowPwd = true;

                    imageView.setImageResource(R.drawable.login_visible);

                    edt_key.setInputType(144);//InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {

                    isShowPwd = false;

                    imageView.setImageResource(R.drawable.icon_input_pwd_hide);

                    edt_key.setInputType(129);//InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                }
            }
        });

        // Unlike OK, Cancel closes the dialog itself before reporting false.
        cancelLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
                if (callBack != null)
                    callBack.callback(false);
            }
        });
        // Gives the window a transparent background, so only the inflated layout's own shape is
        // drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        view.measure(0, 0);
        return view;
    }

    public void showErrorMsg(String msg) {
        txt_error_msg.setText(msg);
        ll_error_msg.setVisibility(View.VISIBLE);
    }

    public void hideErrorMsg(){
        ll_error_msg.setVisibility(View.GONE);
    }

    /**
     * Only request 1 with result code 1 closes the dialog. Any other result leaves it open for a
     * new key.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1){
            if(resultCode == 1){
               dismiss();
            }
        }
    }
}

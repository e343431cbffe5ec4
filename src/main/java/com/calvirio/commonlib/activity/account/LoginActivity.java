/*
 * Provides an email and password sign-in screen. login checks the fields locally and shows any
 * problem in an error banner. It also sets a flag so the matching text watcher hides the banner
 * once that input becomes acceptable. Valid input goes to sendLoginRequest, whose token callback
 * posts to apiGetTokenHandler so the result is handled on that handler's thread. On success the
 * handler replaces the stored account data, then getCameras syncs camera data from the cloud and
 * returns to MainActivity. The static helpers validateEmailAddress and checkEmailEndwithCon use no
 * instance state.
 */
package com.calvirio.commonlib.activity.account;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tutk.IOTC.L;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.util.regex.Pattern;

public class LoginActivity extends BaseAppCompatActivity  {

    // Variables
    private EditText edt_account;
    private EditText edt_pwd;
	private boolean isShowPwd;
	/**
	 * These flags record which field caused the current error banner. Each text watcher hides the
	 * banner only for its own field's error.
	 */
	boolean isEmailValidError;
	boolean isPasswordValidError;

	/**
	 * Full-match email pattern: word characters optionally joined by -, + or ., then @, a domain,
	 * a dot and at least one more label. For example, "a.b@x-y.com" matches, while "a@b" fails
	 * because it has no dot part.
	 */
	public static Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
	ImageView img_bg;
	private LinearLayout ll_login;
	/**
	 * The result code set on this activity after login succeeds and the camera sync returns code
	 * 0.
	 */
	public static final int LOGIN_SUCCESS_FLAG = -99999;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setFullscreen();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_login);
        initView();
    }

    private void animateImage_out() {
        ObjectAnimator objAnima_scaleX = ObjectAnimator.ofFloat(img_bg, "scaleX", 1f, 1.5f);
        ObjectAnimator objAnima_scaleY = ObjectAnimator.ofFloat(img_bg, "scaleY", 1f, 1.5f);
    }

    /**
     * Shrinks the background image from 1.5x back to normal size over 5000 ms, playing both axes
     * together. When that ends, it schedules animateImage_out one second later.
     */
    private void animateImage_in() {
        ObjectAnimator objAnima_scaleX = ObjectAnimator.ofFloat(img_bg, "scaleX", 1.5f, 1f);
        ObjectAnimator objAnima_scaleY = ObjectAnimator.ofFloat(img_bg, "scaleY", 1.5f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(5000).play(objAnima_scaleX).with(objAnima_scaleY);
        animatorSet.start();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateImage_out();
                    }
                }, 1000);
            }
        });
    }

    @Override
    protected void initView() {
        super.initView();
        setTitle("Login");
        img_bg = (ImageView) findViewById(R.id.img_bg);
        // The background animation is first started one second after the views are set up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateImage_out();
            }
        }, 1000);

        ll_login = (LinearLayout) findViewById(R.id.ll_login);
        edt_account = (EditText) findViewById(R.id.edt_account);
        edt_pwd = (EditText) findViewById(R.id.edt_pwd);
        edt_pwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clears only an earlier password error, and only once the field is non-empty
				// again.
				if (isPasswordValidError && !edt_pwd.getText().toString().isEmpty()) {
					isPasswordValidError = false;
					hideErrorMsg();
				}
			}
		});
        edt_account.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The account error clears only when the text is non-empty and also passes
				// validateEmailAddress, so a half-typed address keeps the banner visible.
				if (isEmailValidError && !edt_account.getText().toString().isEmpty() && validateEmailAddress(edt_account.getText().toString())) {
					isEmailValidError = false;
					hideErrorMsg();
				}
			}
		});
    }

    private void clearData() {
		TenvisApiHttpUtil.clearAccountData(this);
	}

	public static boolean validateEmailAddress(String email){
		// Null and empty input return false before matching, so the pattern never sees them.
		if(email == null || "".equals(email)){
			return false;
		}
		return p.matcher(email).matches();
	}

	private void showErrorMsg(String msg) {
		TextView txt_msg = (TextView) findViewById(R.id.txt_error_msg);
		txt_msg.setText(msg);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_error_msg);
		ll.setVisibility(View.VISIBLE);
	}

	private void hideErrorMsg() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_error_msg);
		// INVISIBLE rather than GONE keeps the banner's space in the layout, so the fields below
		// do not shift.
		ll.setVisibility(View.INVISIBLE);
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void doClick(View v) {
    	Intent intent;
        if (v.getId() == R.id.btn_login) {
			login();

        } else if (v.getId() == R.id.btn_resetpwd) {
            intent = new Intent();
            intent.setClass(LoginActivity.this, com.calvirio.commonlib.activity.account.ForgotPasswordActivity.class);
            startActivity(intent);

        } else if (v.getId() == R.id.btn_pwd_isshow) {
			// Flips isShowPwd and swaps both the icon and the field's input type in the same
			// branch, so the icon always matches the current mode.
			ImageView imgPwdShow = (ImageView) v;
			if (!isShowPwd) {
				isShowPwd = true;
				imgPwdShow.setImageResource(R.drawable.login_visible);
				edt_pwd.setInputType(144);
			} else {
				isShowPwd = false;
				imgPwdShow.setImageResource(R.drawable.icon_input_pwd_hide);
				edt_pwd.setInputType(129);
			}
		} else if (v.getId() == R.id.img_header_left_icon) {
			finish();
		} else if (v.getId() == R.id.btn_tips_Signup) {
            intent = new Intent();
            intent.setClass(LoginActivity.this, com.calvirio.commonlib.activity.account.RegisterActivity.class);
            startActivity(intent);

        }
	}

	private void login() {
		// The checks run in order (empty account, badly formed account, empty password) and stop
		// at the first failure, setting the flag for that field.
		if (edt_account.getText().toString().isEmpty()) {
			showErrorMsg( getString( R.string.tips_enter_username ) );
			isEmailValidError = true;
			return;
		}
		if (!validateEmailAddress(edt_account.getText().toString())) {
			showErrorMsg(getString(R.string.tip_account_format_err));
			isEmailValidError = true;
			return;
		}
		if (edt_pwd.getText().toString().isEmpty()) {
			showErrorMsg( getString( R.string.tip_enter_pwd) );
			isPasswordValidError = true;
			return;
		}

		sendLoginRequest();
	}

	private void sendLoginRequest() {
        showLoadingProgress(getString(R.string.tip_login_loading),false);
		TenvisApiHttpUtil util = new TenvisApiHttpUtil();
		setHttpUtil(util);
		// The request gets a timeout argument of 60000. The callback only wraps the result as
		// message 1 and leaves all UI work to apiGetTokenHandler.
		util.getToken(edt_account.getText().toString(), edt_pwd.getText().toString(), 60000, new TenvisApiHttpUtil.ResponseHandler() {
			@Override
			public void onResponse(TenvisApiResultModel pResult) {
				Message msg = new Message();
				msg.obj = pResult;
				msg.what = 1;
				apiGetTokenHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * This handler is created in a field initializer, so it binds to the looper of the thread
	 * constructing the activity and runs handleMessage there.
	 */
	private Handler apiGetTokenHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					TenvisApiResultModel result = (TenvisApiResultModel) msg.obj;
					// Code 0 means success. Previous account data is cleared and needClearPush is
					// set before the new id, tokens and profile fields are saved. The loading
					// dialog stays up until getCameras gets its reply.
					if (result.getCode() == 0) {
						clearData();
						PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit().putBoolean("needClearPush", true).commit();
						DatabaseManager dbManager = new DatabaseManager(LoginActivity.this);
						dbManager.saveAccount(result.getJSONDataKeyStringValue("id"),
                                edt_account.getText().toString(),
                                result.getJSONDataKeyStringValue("requestToken"),
                                result.getJSONDataKeyStringValue("token"));
                        dbManager.updateAccount(Integer.valueOf(result.getJSONDataKeyStringValue("gender")),
                                                                 result.getJSONDataKeyStringValue("firstName"),
                                                                 result.getJSONDataKeyStringValue("lastName"),
                                                                 result.getJSONDataKeyStringValue("phone"),
                                                "",
                                                                 result.getJSONDataKeyStringValue("region"));
                        getCameras();

					} else if(result.getCode() == 201 || result.getCode() == 400) {
                        dismissLoadingProgress();
						showErrorMsg( getString( R.string.tip_account_pwd_err) );
					} else if (result.getCode() == 206) {
                        dismissLoadingProgress();
						showErrorMsg( getString(R.string.tip_account_locked) );
					} else if (!TextUtils.isEmpty(result.getError())) {
						dismissLoadingProgress();
						TwsToast.showToast(LoginActivity.this, result.getError());
					} else if (result.getCode() != 10000) {
						dismissLoadingProgress();
						TwsToast.showToast(LoginActivity.this, getResources().getString(R.string.tip_data_format_error));
					}
				}
			}
            super.handleMessage( msg );
		}
	};

	public static boolean checkEmailEndwithCon(final BaseAppCompatActivity activity, final EditText edt_account, final DialogInterface.OnClickListener onClickListener) {
		if (edt_account.getText().toString().trim().endsWith(".con")) {
			activity.showYesNoDialog(activity.getString(R.string.tips_replace_email_con), "", activity.getString(R.string.ok), activity.getString(R.string.cancel), true, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// The replacement and the forwarded click run in a later pass of the
						// current thread's message loop, not inside the dialog's click callback.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								edt_account.setText(edt_account.getText().toString().replaceFirst("\\.con(\\s*)$", ".com$1"));
								if (onClickListener != null) {
									onClickListener.onClick(dialog, which);
								}
							}
						});
					} else {
						if (onClickListener != null) {
							onClickListener.onClick(dialog, which);
						}
					}

				}
			});
			return false;
		}
		return true;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter starts login only on the first key-down of a press, so holding the key does not
        // resend the request. It also requires the login form to be visible, and the event is
        // always passed on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (ll_login.getVisibility() == View.VISIBLE) {
                login();
            }
        }
        return super.onKeyDown(keyCode, event);
    }


	private void getCameras() {
        L.i( "cloudcamera", "login getDataFromCloud" );
        SyncServerDataUtils.getDataFromCloud(this, true, new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel pTenvisApiResultModel) {
                // Only code 0 sets LOGIN_SUCCESS_FLAG as the result. On any other code, the error
                // text is toasted if present, and MainActivity is returned to in every case.
                if (pTenvisApiResultModel.getCode() == 0) {
                    dismissLoadingProgress();
                    Intent data = new Intent();
                    LoginActivity.this.setResult(LOGIN_SUCCESS_FLAG, data);
                } else if (!TextUtils.isEmpty(pTenvisApiResultModel.getError())) {
                    TwsToast.showToast(LoginActivity.this, pTenvisApiResultModel.getError());
                }
                back2Activity(MainActivity.class);
            }
        });
	}
}

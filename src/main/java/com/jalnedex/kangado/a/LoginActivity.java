/*
 * Email and password login screen with a forgot-password dialog, and both send their requests
 * through one LoginTask. attemptLogin validates the fields, builds the body with
 * KangoUtils.buildLoginPayload and posts it to "login/v2". The dialog calls requestPasswordReset,
 * which posts the entered address to "user/forgotpassword". LoginTask.handleResult branches on
 * result.type. A login that KangoUtils.processLoginResponse accepts returns RESULT_OK with code
 * "SUCCESS" and closes the screen, and a reset shows a confirmation. The loginTask field acts as
 * the single in-flight guard for both paths.
 */
package com.jalnedex.kangado.a;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.friends.ApiResponse;

import com.jalnedex.kangado.a.util.KangoUtils;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity
{
	/**
	 * Copied from the fields in attemptLogin and kept for processLoginResponse, which runs after
	 * the request returns.
	 */
	private String email;
	private String password;

	private EditText emailField;
	private EditText passwordField;

	/**
	 * A request in flight blocks new attempts on this instance. It is cleared in handleResult and
	 * onCancelled, and cancelled in onDestroy.
	 */
	private LoginActivity.LoginTask loginTask;

	/**
	 * setDependencies is called before show. A dialog that the system restores, e.g. after a
	 * rotation, uses the activity it is attached to.
	 */
	public static class ForgotPasswordDialog extends DialogFragment
	{
		Context context;
		LoginActivity loginActivity;

		public void setDependencies(Context context, LoginActivity loginActivity)
		{
			this.context = context;
			this.loginActivity = loginActivity;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			if (loginActivity == null)
				setDependencies(getActivity(), (LoginActivity) getActivity());
			// context is set by setDependencies or by the restore branch above, and either runs
			// before the builder is created.
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
			builder.setTitle("Forgot password");
			builder.setMessage("Please enter the email address you signed up with, to receive a password reset email");

			final EditText emailInput = new EditText(context);
			emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			builder.setView(emailInput);

			builder.setPositiveButton("Reset password", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// An empty address does nothing, and the dialog still closes because
					// AlertDialog buttons dismiss it by default.
					if(emailInput.getText().length() > 0)
					{
						loginActivity.requestPasswordReset(emailInput.getText().toString());
					}
				}
			});

			return builder.create();
		}
	}

	public class LoginTask extends AsyncTask
	{
		ApiResponse result;
		PopupWindow loadingPopup;

		@Override
		protected ApiResponse doInBackground(Object... objects)
		{

			try
			{
				String url = (String)objects[0];
				JSONObject jsonData = null;
				// requestPasswordReset passes two arguments through varargs, and attemptLogin
				// passes a two-element array. Both supply a JSON body here.
				if((objects.length > 1) && (objects[1] != null))
					jsonData = (JSONObject)objects[1];
				return KangoUtils.postJsonObject(getApplicationContext(), url, jsonData);
			}
			catch(Exception e)
			{
				// The code -99 is nonzero, so handleResult shows this exception message in the
				// generic alert.
				result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
				KangoUtils.logAnalyticsEvent(LoginActivity.this, "Login_failed");
			}
			return result;
		}

		protected void handleResult(ApiResponse result)
		{
			// The popup and the guard are cleared before branching, so a new login or reset can
			// start after any outcome.
			loadingPopup = KangoUtils.dismissPopup(loadingPopup);
			loginTask = null;

			if (result.code == 0)
			{
				if (result.type.compareTo("login/v2") == 0)
				{
					// A success code from the server is not enough on its own.
					// processLoginResponse must also accept the response before the screen returns
					// RESULT_OK.
					if(KangoUtils.processLoginResponse(getApplicationContext(), result, email, password))
					{
						Intent intent = new Intent();
						intent.putExtra("code", "SUCCESS");
						setResult(RESULT_OK, intent);
						finish();
					}
					else
					{
						KangoUtils.showAlertDialog(LoginActivity.this, 0, "Kango", "Login failed");
					}
				}
				else if ((result.type.compareTo("user/forgotpassword") == 0))
				{
					KangoUtils.showAlertDialog(LoginActivity.this, 0, "Reset password", "Please check your email. Password reset instructions have been sent.");
				}
			}
			else
			{
				KangoUtils.showAlertDialog(LoginActivity.this, 0, "Kango", result.message);
			}
		}

		@Override
		protected void onPreExecute()
		{
			// emailField must already be assigned, because the popup is anchored to its root view.
			// onCreate sets it before any task can start.
			loadingPopup = KangoUtils.showPopup(LoginActivity.this, emailField.getRootView(), "Loggin in");
		}

		@Override
		protected void onCancelled()
		{
			loadingPopup = KangoUtils.dismissPopup(loadingPopup);
			loginTask = null;
		}

		protected void onPostExecute(Object result)
		{
			handleResult((ApiResponse) result);
		}
	}

	public void attemptLogin()
	{
		View focusView = null;
		boolean cancel = false;

		// A second tap while a request is in flight returns at once and sends no duplicate.
		if(loginTask != null)
			return;

		emailField.setError(null);
		passwordField.setError(null);

		email = emailField.getText().toString();
		password = passwordField.getText().toString();

		// The password is checked before the email, so when both fields fail, focusView ends on
		// the email field. For example, an empty email with the password "abc" shows both errors
		// and focuses the email field. "abcd" meets the four-character minimum.
		if (TextUtils.isEmpty(password))
		{
			passwordField.setError(getString(R.string.error_field_required));
			focusView = passwordField;
			cancel = true;
		}
		else if (password.length() < 4)
		{
			passwordField.setError(getString(R.string.error_invalid_password));
			focusView = passwordField;
			cancel = true;
		}

		if (TextUtils.isEmpty(email))
		{
			emailField.setError(getString(R.string.error_field_required));
			focusView = emailField;
			cancel = true;
		}
		else if (!email.contains("@"))
		{
			emailField.setError(getString(R.string.error_invalid_email));
			focusView = emailField;
			cancel = true;
		}

		if(cancel)
		{
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		}
		else
		{
			try
			{
				Object objects[] = new Object[2];
	   
				objects[0] = "login/v2";
				// If building the payload throws, loginTask stays null and no request is sent. The
				// catch block shows no message.
				objects[1] = KangoUtils.buildLoginPayload(getApplicationContext(), 0L, email, password);

				loginTask = new LoginTask();
				loginTask.execute(objects);
			}
			catch (Exception e)
			{
			}
		}
	}

	public void requestPasswordReset(String unhashedEmail)
	{
		// Ignored while a login or reset request is in flight, as in attemptLogin.
		if((loginTask == null) && (unhashedEmail != null) && (unhashedEmail.length() > 0))
		{
			JSONObject payload = new JSONObject();

			try {
				// If put fails, the exception is swallowed and the request is still sent with this
				// body.
				payload.put("emailAddress", unhashedEmail);
			} catch (Exception e) {
			}

			loginTask = new LoginTask();
			loginTask.execute("user/forgotpassword", payload);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		// Apply toolbar here
		Toolbar toolbar = findViewById(R.id.my_toolbar);

		KangoUtils.setupToolbar(this, toolbar, true);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
                finish();
            }
        });

		emailField = findViewById(R.id.email);
		emailField.setText(KangoUtils.getEmail());

		passwordField = findViewById(R.id.password);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) 
			{
				// Either of these action ids submits the form from the password field. Other
				// editor actions return false and keep their default handling.
				if (id == 999 || id == EditorInfo.IME_NULL) 
				{
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		View loginButton = findViewById(R.id.email_sign_in_button);
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				attemptLogin();
			}
		});

		TextView forgotPasswordButton = findViewById(R.id.retrieve_password);
		forgotPasswordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ForgotPasswordDialog forgotPasswordDialog = new ForgotPasswordDialog();
				forgotPasswordDialog.setDependencies(LoginActivity.this, LoginActivity.this);
				// Uses the framework fragment manager, which matches the
				// android.app.DialogFragment that this dialog extends.
				forgotPasswordDialog.show(getFragmentManager(), "forgot_password");
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// The result of a request in flight would reach this closed screen: drop it.
		if (loginTask != null)
		{
			loginTask.cancel(true);
			// AsyncTask calls onCancelled only after the background work returns, so the popup is
			// dismissed here directly rather than left on the closing window until then.
			loginTask.loadingPopup = KangoUtils.dismissPopup(loginTask.loadingPopup);
		}
		super.onDestroy();
	}
}

/*
 * Presents a login overlay that signs in by picking a user from a list, by typed email and
 * password, or anonymously. If no identify response is held yet, show starts a worker thread that
 * asks the client for one, stores it with quickLogin, and messages a handler on the showing
 * thread, which fills the user list and flips to it. Every path ends in performLoginWithData,
 * which blocks touches and hands the credentials to a new QaLoginHandler; its result listener
 * dismisses the dialog or shows an error, and updates the cached credentials.
 */
package com.norvavo.android.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.common.User;
import com.norvavo.android.logic.IdentifyResponse;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.session.LoginResult;
import com.norvavo.android.session.QaLoginHandler;
import com.norvavo.android.session.QaSession;
import com.norvavo.android.ui.UsersListAdapter;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.util.SecurePreferences;
import com.norvavo.android.variant.Version;

public class LoginDialog extends ApplauseDialog {

	private static final String PASSWORD = "PASSWORD";
	private static final String EMAIL = "EMAIL";

	/**
	 * Constants for the view flipper indicating which is the quick login
	 * screen and which is the manual login screen.
	 */
	private static final int QUICK_LOGIN = 0;
	private static final int MANUAL_LOGIN = 1;
	
	private static final String TAG = LoginDialog.class.getSimpleName();

	/**
	 * Keys for the cached email and password in securePreferences; setupCredentials reads them
	 * back.
	 */
	public static final String STORE_USER = "username";
	public static final String STORE_PASSWORD = "password";

	/** The address an anonymous login signs in with. */
	public static final String ANONYMOUS_EMAIL = "anonymous@login.example";

	private ViewFlipper flipper;

	private Button loginButton;

	private Button anonLoginButton;

	private ListView usersList;

	private EditText etxEmail;
	private EditText etxPassword;
	private String email;
	private String password;
	private String appId;
	private TextView txvAppVersion;
	private Version appVersion;
	private UsersListAdapter adapter;

	private final View.OnClickListener anonymousLoginButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			LibLog.i(TAG, "Anonymous login button tapped");
			performAnonymousLogin();
		}
	};

	private final View.OnClickListener loginButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			LibLog.i(TAG, "Login button tapped");
			performManualLogin();
		}
	};

	private static final String STATE_EMAIL = "email";
	private static final String STATE_PASSWORD = "password";

	private final QaClient qaClient;

	private IdentifyResponse identifyResponse = null;

	private boolean quickLogin;

	private Handler identifyFinishedHandler;
	private final AdapterView.OnItemClickListener usersListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final AdapterView<?> listView, final View itemView, final int position, final long id) {
			final User user = (User) listView.getAdapter().getItem(position);
			if (user != null) {
				// The adapter is shut down before the login starts, and the chosen user signs in
				// by email with a null password.
				adapter.shutdown();
				LoginDialog.this.performQuickLogin(user);
			}
		}
	};
	private SecurePreferences securePreferences;

	protected boolean loggingIn = false;

	private QaLoginHandler.OnLoginFinishedListener loginFinishedListener = new QaLoginHandler.OnLoginFinishedListener() {

		@Override
		public void onLoginFinished(final LoginResult loginResult) {

			// BAD_CREDENTIALS keeps the dialog open, shows a toast and clears loggingIn so the
			// fields can be edited; CANT_RUN keeps it open with touches still blocked; any other
			// result dismisses. This is the base dismiss, so no anonymous login follows.
			if (loginResult == LoginResult.BAD_CREDENTIALS) {
				Toast.makeText(LoginDialog.this.getContext(), R.string.applause_toast_bad_credentials, Toast.LENGTH_SHORT).show();
				LoginDialog.this.loggingIn = false;
			} else if (loginResult != LoginResult.CANT_RUN){
				dismiss();
			}			

			// Stores the text currently in the fields, not the credentials that were sent, so a
			// successful quick or anonymous login caches whatever the fields held; any failure
			// clears both cached values.
			if (loginResult.isFailure()) {
				securePreferences.removeValue(STORE_USER);
				securePreferences.removeValue(STORE_PASSWORD);
			} else {
				securePreferences.put(STORE_USER, etxEmail.getText().toString());
				securePreferences.put(STORE_PASSWORD, etxPassword.getText().toString());
			}
		}
	};
	private String appKey;

	public LoginDialog(final QaClient qaClient, final String email, final String password, final String appId,
			final Version appVersion) {
		super(qaClient.getContext(), R.layout.applause_login);

		this.qaClient = qaClient;
		this.email = email;
		this.password = password;
		this.appId = appId;
		this.appVersion = appVersion;
		this.securePreferences = new SecurePreferences(qaClient.getContext(), "cachedlogin", "<SECURE_PREFERENCES_KEY>", true);
	}

	@Override
	public void show() {
		super.show();

		// A Handler built without a looper binds to the thread running show, so handleMessage runs
		// there although the worker sends the message. It ignores the message contents and acts
		// only when the worker found a user list.
		identifyFinishedHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				if (quickLogin) {
					setupUsersList();
					flipper.setDisplayedChild(QUICK_LOGIN);
				}
			}

			private void setupUsersList() {
				final User[] users = identifyResponse.getUsers();
				adapter = new UsersListAdapter(users);
				usersList.setAdapter(adapter);
				usersList.setOnItemClickListener(usersListItemClickListener);
			}
		};

		// Runs only when the backdrop outside the content is tapped, which signs in anonymously.
		setOnDismissListener(new PopupWindow.OnDismissListener() {			
			@Override
			public void onDismiss() {				
				performAnonymousLogin();
			}
		});

		// attachViews rebuilds the views on each rotation, so the controls are looked up and bound
		// again on every show.
		fetchControls();
		setupControls();
		bindEvents();
		// Until identify has answered, the manual login screen shows while a thread waits for it. Once
		// it has, a null user list selects manual login; otherwise the quick login list is shown.
		retrieveIdentifyResponse();

		// When a rotation calls show again after identify has answered, this rebuilds the quick
		// login list for the new views.
		if (identifyResponse == null || identifyResponse.getUsers() == null) {
			flipper.setDisplayedChild(MANUAL_LOGIN);
		} else {
			final User[] users = identifyResponse.getUsers();
			adapter = new UsersListAdapter(users);
			usersList.setAdapter(adapter);
			usersList.setOnItemClickListener(usersListItemClickListener);
			flipper.setDisplayedChild(QUICK_LOGIN);
		}
	}

	private void retrieveIdentifyResponse() {
		// A new waiting thread starts only while no response is held; a later show reuses the
		// stored response and quickLogin.
		if (identifyResponse == null) {
			// Until the identify response arrives, show the manual login screen
			startIdentifyWaitingThread();
			flipper.setDisplayedChild(MANUAL_LOGIN);
		} else {
			final int loginView = quickLogin ? QUICK_LOGIN : MANUAL_LOGIN;
			flipper.setDisplayedChild(loginView);
		}
	}

	private void startIdentifyWaitingThread() {
		final Thread waitForIdentifyResponse = new Thread(new Runnable() {

			@Override
			public void run() {
				LibLog.v(TAG, "Waiting for identify request to complete...");

				final QaClient qaClient = Applause.getClient();
				// Written on the worker thread and read on the UI thread by the handler and by
				// later shows.
				identifyResponse = qaClient.retrieveIdentifyResponse();
				// True exactly when the response carries a non-null user array; the empty message
				// sent next is what wakes the handler.
				quickLogin = identifyResponse.getUsers() != null;

				// Send message to UI thread
				identifyFinishedHandler.sendEmptyMessage(42);
				LibLog.i(TAG, "Identify request completed " + (quickLogin ? "(quick login)" : "(manual login)"));
			}
		});
		waitForIdentifyResponse.setName("Applause IdentifyWaiter");
		waitForIdentifyResponse.start();
	}

	private void fetchControls() {
		flipper = (ViewFlipper) findViewById(R.id.applause_login_layouts_flipper);
		loginButton = (Button) findViewById(R.id.applause_login_btn_login);
		anonLoginButton = (Button) findViewById(R.id.applause_login_btn_anon_login);
		usersList = (ListView) findViewById(R.id.applause_login_users_list);
		txvAppVersion = (TextView) findViewById(R.id.applause_login_app_version);
		etxEmail = (EditText) findViewById(R.id.applause_login_email_edit);
		etxPassword = (EditText) findViewById(R.id.applause_login_password_edit);
		etxPassword.setTransformationMethod(new PasswordTransformationMethod());
	}

	private void setupControls() {
		setupCredentials();
		setupAppVersionText();
	}

	private void setupCredentials() {
		// Cached values win only when a non-empty cached password exists; a cached email without a
		// password falls back to the constructor's email and password.
		if (!TextUtils.isEmpty(securePreferences.getString(STORE_PASSWORD))) {
			etxEmail.setText(securePreferences.getString(STORE_USER));
			etxPassword.setText(securePreferences.getString(STORE_PASSWORD));
		} else {
			etxEmail.setText(email);
			etxPassword.setText(password);
		}
	}

	private void setupAppVersionText() {
		// The version name and number are the two format arguments of the string resource.
		final String appVersionString = getContext().getString(R.string.applause_login_app_version, appVersion.getName(),
				appVersion.getNumber());
		txvAppVersion.setText(appVersionString);
	}

	private void bindEvents() {
		loginButton.setOnClickListener(loginButtonListener);
		anonLoginButton.setOnClickListener(anonymousLoginButtonListener);
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Starts an anonymous login, then passes the event on to the base class, which dismisses
		// the dialog and consumes the key.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			performAnonymousLogin();
		}
		return super.dispatchKeyEvent(event);
	}

	private void performManualLogin() {
		final String email = etxEmail.getText().toString();
		final String password = etxPassword.getText().toString();
		performLoginWithData(email, password);
	}

	private void performAnonymousLogin() {
		performLoginWithData(ANONYMOUS_EMAIL, null);
	}

	private void performQuickLogin(final User user) {
		performLoginWithData(user.getEmail(), null);
	}

	private void performLoginWithData(final String email, final String password) {
		// Set once a login runs; touches stay blocked from here on, and only a BAD_CREDENTIALS
		// result clears the flag.
		final QaSession activeSession = Applause.getClient().getActiveSession();
		// With no active session nothing happens: loggingIn stays false and the dialog keeps
		// taking input.
		if (activeSession != null) {
			loggingIn = true;
			final QaLoginHandler loginHandler = new QaLoginHandler(qaClient);
			loginHandler.setInteractive(true);
			loginHandler.addOnLoginFinishedListener(loginFinishedListener);
			loginHandler.login(activeSession, email, password, appId, appVersion);
		}
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// Returning true reports the touch as handled without passing it to any child view.
		return loggingIn ? true : super.dispatchTouchEvent(ev);
	}

	@Override
	protected Bundle saveState() {
		final Bundle b = super.saveState();
		// The field texts go into the bundle that rotate hands back to restoreState after the
		// views are rebuilt.
		b.putString(EMAIL, etxEmail.getText().toString());
		b.putString(PASSWORD, etxPassword.getText().toString());
		return b;
	}

	@Override
	protected void restoreState(final Bundle state) {
		// Runs after show, so these values replace what setupCredentials has just filled in.
		etxEmail.setText(state.getString(EMAIL));
		etxPassword.setText(state.getString(PASSWORD));
	}
}

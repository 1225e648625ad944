/*
 * Runs a login screen whose login and logout buttons follow the login flag held by Tracker. The
 * login button opens a PasswordDialog; once both fields are filled, the buttons are disabled and
 * authorize runs a task through TaskUtils that ends in reportSuccess or reportFailure. Both of
 * those enable the buttons again; success also sets the flag and closes the screen after its
 * alert, and failure shows a message chosen from the error code. The recover-password link shows
 * only when a URL is configured.
 */
package com.welnetra.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.PasswordDialog;

public class FullScreenLoginActivity extends Activity {
    /**
     * Error codes passed to reportFailure, which compares them without regard to case.
     */
    public static final String kErrorCodeUnknownUser = "unknown_user";
    public static final String kErrorCodeBadPassword = "bad_password";
    public static final String kErrorCodeLimitReached = "limit_reached";
    public static final String kErrorCodeNoAccess = "no_access";
    public static final String kErrorCodeInitFailed = "init_failed";
    public static final String kErrorCodeUnknownError = "unknown_error";

    Button login;
    Button logout;
    TextView recover;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_fragment_layout);

        login = (Button) findViewById(R.id.login_button);
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLoginDialog();
            }
        });

        logout = (Button) findViewById(R.id.logout_button);
        logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logout();
            }
        });

        // The Tracker parameter takes precedence, with the StyleManager value as the fallback; a
        // null result hides the recover link.
        final String path = Tracker.getInstance().getParamStringForKey("LoginFragmentRecoverPasswordURL", StyleManager.instance.valueForKey("LoginFragmentRecoverPasswordURL"));
        recover = (TextView) findViewById(R.id.recover_password_button);
        recover.setVisibility(path != null ? View.VISIBLE : View.GONE);
        recover.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String url = path;
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        });

        // With the empty default, the layout's own description text is kept.
        String description = Tracker.getInstance().getParamStringForKey("login_description_android", "");
        if (description.length() > 0) {
            ((TextView) findViewById(R.id.login_description)).setText(description);
        }

        updateButtons();
    }

    protected void updateButtons() {
        // Exactly one of the login and logout buttons is visible at a time.
        login.setVisibility(Tracker.getInstance().getLoginSuccessful() ? View.GONE : View.VISIBLE);
        logout.setVisibility(Tracker.getInstance().getLoginSuccessful() ? View.VISIBLE : View.GONE);
    }

    protected void enableUI(Boolean value) {
        setEnabled(login, value);
        setEnabled(logout, value);
        setEnabled(recover, value);
    }

    protected void setEnabled(View button, Boolean value) {
        button.setEnabled(value);
        // Disabled buttons are drawn at half opacity.
        button.setAlpha(value ? 1 : (float) 0.5);
    }

    protected void logout() {
        Tracker.getInstance().setLoginSuccessful(false);
        updateButtons();
        Alert.showAlert(this, R.string.logout_successful_alert);
    }


    protected void login() {
        showLoginDialog();
    }

    protected void showLoginDialog() {
        final PasswordDialog dialog = new PasswordDialog(this);
        dialog.setOnLoginListener(new Button.OnClickListener() {
            public void onClick(View v) {
                String user = dialog.getUsername();
                String pass = dialog.getPassword();
                // If either field is empty, the click does nothing and the dialog stays open.
                if (user.length() > 0 && pass.length() > 0) {
                    dialog.dismiss();
                    // The buttons are disabled before authorizing so they cannot be pressed again
                    // until reportSuccess or reportFailure enables them.
                    enableUI(false);
                    authorize(user, pass);
                }
            }
        });
        dialog.show();
    }

    protected void authorize(final String user, final String pass) {
        TaskUtils.ITask task = new TaskUtils.ITask() {
            // Every branch ends in reportSuccess or reportFailure, so the buttons are always
            // enabled again.
            public void run() {
                if (user.equalsIgnoreCase("u") && pass.equalsIgnoreCase("p")) {
                    reportSuccess();
                }
                else if (user.equalsIgnoreCase("u") && pass.equalsIgnoreCase("b")) {
                    reportFailure(kErrorCodeBadPassword);
                }
                else if (user.equalsIgnoreCase("u") && pass.equalsIgnoreCase("d")) {
                    reportFailure(kErrorCodeLimitReached);
                }
                else if (user.equalsIgnoreCase("u") && pass.equalsIgnoreCase("a")) {
                    reportFailure(kErrorCodeNoAccess);
                }
                else if (user.equalsIgnoreCase("u") && pass.equalsIgnoreCase("i")) {
                    reportFailure(kErrorCodeInitFailed);
                }
                else {
                    reportFailure(kErrorCodeUnknownUser);
                }
            }};
        TaskUtils.runTaskInMainThread(task, 5000);
    }

    protected void reportSuccess() {
        enableUI(true);
        Tracker.getInstance().setLoginSuccessful(true);
        updateButtons();
        // The activity closes only after the user dismisses the success alert.
        Alert.showAlert(this, R.string.login_successful_alert, new IEventListener() {
            public void handleEvent(Event e) {
                finish();
            }});
    }

    protected void reportFailure(String error) {
        enableUI(true);
        // Codes without their own message keep the generic one; for example, init_failed matches
        // no branch and shows login_failed_alert.
        int resourceId = R.string.login_failed_alert;
        if (error.equalsIgnoreCase(kErrorCodeUnknownUser)) {
            resourceId = R.string.login_failed_username_alert;
        }
        else if (error.equalsIgnoreCase(kErrorCodeBadPassword)) {
            resourceId = R.string.login_failed_password_alert;
        }
        else if (error.equalsIgnoreCase(kErrorCodeLimitReached)) {
            resourceId = R.string.login_failed_devices_alert;
        }
        else if (error.equalsIgnoreCase(kErrorCodeNoAccess)) {
            resourceId = R.string.login_failed_access_alert;
        }
        Alert.showAlert(this, resourceId);
    }
}

/*
 * Provides two login screens built on one layout: the fragment itself and a nested dialog
 * fragment. Both open a PasswordDialog and pass non-empty credentials to authorize, which
 * schedules a check through TaskUtils. The result goes to reportSuccess or reportFailure, which
 * show an alert and set the shared login flag in Tracker. The fragment covers the app with
 * BaseApplication's cover while it waits. The dialog disables its own controls instead and picks a
 * message for each error code. A recover-password link is shown only when the style supplies a URL
 * for it.
 */
package com.welnetra.mobile.fragments;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.views.PasswordDialog;

public class LoginFragment extends BaseFragment {
    /**
     * These are the error codes passed to reportFailure. The nested dialog compares them
     * case-insensitively to choose an alert text, and codes without their own branch, such as
     * init_failed and unknown_error, fall back to the generic failure message.
     */
    public static final String kErrorCodeUnknownUser = "unknown_user";
    public static final String kErrorCodeBadPassword = "bad_password";
    public static final String kErrorCodeLimitReached = "limit_reached";
    public static final String kErrorCodeNoAccess = "no_access";
    public static final String kErrorCodeInitFailed = "init_failed";
    public static final String kErrorCodeUnknownError = "unknown_error";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "LoginViewController";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment_layout, container, false);
        Button button = (Button)view.findViewById(R.id.login_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginDialog();
            }
        });

        // Visibility is decided once, when the view is built: a null URL hides the link and any
        // other value shows it.
        String url = StyleManager.instance.valueForKey("LoginFragmentRecoverPasswordURL");
        TextView recover = (TextView)view.findViewById(R.id.recover_password_button);
        recover.setVisibility(url == null ? View.GONE : View.VISIBLE);
        recover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is looked up again at click time and checked for null, so no Intent is
                // built from a missing value even if the style changed after the view was created.
                String url = StyleManager.instance.valueForKey("LoginFragmentRecoverPasswordURL");
                if (url != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getActivity().startActivity(i);
                }
            }
        });

        return view;
    }

    protected void showLoginDialog() {
        final PasswordDialog dialog = new PasswordDialog(getActivity());
        dialog.setOnLoginListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = dialog.getUsername();
                String password = dialog.getPassword();

                // Both fields must be non-empty; otherwise the click does nothing and the dialog
                // stays open.
                if (username.length() > 0 && password.length() > 0) {
                    dialog.dismiss();
                    login(username, password);
                }
            }
        });

        dialog.show();
    }

    protected void login(String username, String password) {
        // The cover shown here stays up until reportSuccess or reportFailure hides it, so every
        // outcome of authorize must reach one of them.
        BaseApplication.getInstance().showCover(true);
        authorize(username, password);
    }

    protected void authorize(final String user, final String pass) {
        // fake delay to simulate server interaction
        TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
            @Override
            public void run() {
                // The match ignores case. User u with password p (for example U and P) succeeds,
                // and every other pair, including a right user with a wrong password, is reported
                // as unknown_user.
                if (user.equalsIgnoreCase("u") && pass.equalsIgnoreCase("p")) {
                    reportSuccess();
                } else {
                    reportFailure(kErrorCodeUnknownUser);
                }
            }
        }, 2000);
    }

    protected void reportSuccess() {
        BaseApplication.getInstance().showCover(false);
        Alert.showAlert(getActivity(), R.string.login_successful_alert);
        Tracker.getInstance().setLoginSuccessful(true);
    }

    protected void reportFailure(String errorCode) {
        BaseApplication.getInstance().showCover(false);
        Alert.showAlert(getActivity(), R.string.login_failed_alert);
    }

    /**
     * Dialog variant that also offers logout. It reads Tracker's login flag to choose between the
     * login and logout buttons, and it keeps each control in a field so enableUI can lock them
     * while a check is pending.
     */
    public static class LoginDialogFragment extends DialogFragment {
        View view;
        Button login;
        Button logout;
        TextView recover;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().setTitle("Login");

            view = inflater.inflate(R.layout.login_fragment_layout, container, false);

            login = (Button)view.findViewById(R.id.login_button);
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoginDialog();
                }
            });

            logout = (Button)view.findViewById(R.id.logout_button);
            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });

            String url = StyleManager.instance.valueForKey("LoginFragmentRecoverPasswordURL");
            recover = (TextView)view.findViewById(R.id.recover_password_button);
            recover.setVisibility(url == null ? View.GONE : View.VISIBLE);
            recover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = StyleManager.instance.valueForKey("LoginFragmentRecoverPasswordURL");
                    if (url != null) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getActivity().startActivity(i);
                    }
                }
            });

            // This runs after login and logout are assigned, because updateButtons dereferences
            // both.
            updateButtons();

            return view;
        }

        protected void updateButtons() {
            // The two buttons use opposite conditions, so exactly one is visible: a logged-in user
            // sees logout and a logged-out user sees login.
            login.setVisibility(Tracker.getInstance().getLoginSuccessful() ? View.GONE : View.VISIBLE);
            logout.setVisibility(Tracker.getInstance().getLoginSuccessful() ? View.VISIBLE : View.GONE);
        }

        protected void enableUI(Boolean enabled) {
            setEnabled(login, enabled);
            setEnabled(logout, enabled);
            setEnabled(recover, enabled);
        }

        protected void setEnabled(View target, Boolean enabled) {
            target.setEnabled(enabled);
            // Disabled controls are drawn at half opacity and return to full opacity when enabled
            // again.
            target.setAlpha(enabled ? 1.0F : 0.5F);
        }

        protected void logout() {
            // The flag is cleared before updateButtons, so the refresh brings back the login
            // button before the alert appears.
            Tracker.getInstance().setLoginSuccessful(false);
            updateButtons();

            Alert.showAlert(getActivity(), R.string.logout_successful_alert);
        }

        protected void login() {
            showLoginDialog();
        }

        protected void showLoginDialog() {
            final PasswordDialog dialog = new PasswordDialog(getActivity());
            dialog.setOnLoginListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String username = dialog.getUsername();
                    String password = dialog.getPassword();

                    if (username.length() > 0 && password.length() > 0) {
                        dialog.dismiss();
                        // The UI is disabled before the delayed check starts and re-enabled in
                        // both reportSuccess and reportFailure, which stops a second check from
                        // starting while one is pending.
                        enableUI(false);
                        authorize(username, password);
                    }
                }
            });

            dialog.show();
        }

        protected void authorize(final String user, final String pass) {
            // fake delay to simulate server interaction
            TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
                @Override
                public void run() {
                    // This uses the same case-insensitive check as the fragment, but for user u
                    // the password picks the outcome: p succeeds, b gives bad_password, d gives
                    // limit_reached, a gives no_access and i gives init_failed. Any other pair
                    // gives unknown_user; for example, U with B shows the password alert.
                    if (user.equalsIgnoreCase("u") && pass.equalsIgnoreCase("p")) {
                        reportSuccess();
                    } else if (user.equalsIgnoreCase("u") && pass.equalsIgnoreCase("b")) {
                        reportFailure(kErrorCodeBadPassword);
                    } else if (user.equalsIgnoreCase("u") && pass.equalsIgnoreCase("d")) {
                        reportFailure(kErrorCodeLimitReached);
                    } else if (user.equalsIgnoreCase("u") && pass.equalsIgnoreCase("a")) {
                        reportFailure(kErrorCodeNoAccess);
                    } else if (user.equalsIgnoreCase("u") && pass.equalsIgnoreCase("i")) {
                        reportFailure(kErrorCodeInitFailed);
                    } else {
                        reportFailure(kErrorCodeUnknownUser);
                    }
                }
            }, 5000);
        }

        protected void reportSuccess() {
            enableUI(true);
            // The flag is set before updateButtons, so the refresh hides login and shows logout.
            Tracker.getInstance().setLoginSuccessful(true);
            updateButtons();

            Alert.showAlert(getActivity(), R.string.login_successful_alert);
        }

        protected void reportFailure(String errorCode) {
            enableUI(true);
            // The message starts as the generic failure text and is replaced only for the four
            // codes that have their own string.
            int message = R.string.login_failed_alert;
            if (errorCode.equalsIgnoreCase(kErrorCodeUnknownUser)) {
                message = R.string.login_failed_username_alert;
            } else if (errorCode.equalsIgnoreCase(kErrorCodeBadPassword)) {
                message = R.string.login_failed_password_alert;
            } else if (errorCode.equalsIgnoreCase(kErrorCodeLimitReached)) {
                message = R.string.login_failed_devices_alert;
            } else if (errorCode.equalsIgnoreCase(kErrorCodeNoAccess)) {
                message = R.string.login_failed_access_alert;
            }
            Alert.showAlert(getActivity(), message);
        }
    }
}

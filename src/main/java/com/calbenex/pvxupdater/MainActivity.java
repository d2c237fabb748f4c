/*
 * Runs the updater screen and serves as the view for a presenter. It reads a client id, shows the
 * device id, progress and message dialogs and snackbars, and passes button clicks and client id
 * edits to the presenter. The presenter survives configuration changes through the retained
 * non-configuration instance, and it is attached in onStart and detached in onStop. An automatic
 * update can be started by intent extras, but only once the phone-state permission is granted. A
 * locally registered receiver emits a permission to request again, or an empty value, which
 * finishes the activity.
 */
package com.calbenex.pvxupdater;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.calbenex.pvxupdater.domain.DeviceManager;
import com.calbenex.pvxupdater.domain.model.AppToUpdate;
import com.calbenex.pvxupdater.infrastructure.ExceptionHandler;
import com.calbenex.pvxupdater.infrastructure.receivers.PermissionReceiver;
import com.calbenex.pvxupdater.presentation.MainPresenter;
import com.calbenex.pvxupdater.ui.components.ActionButton;
import com.calbenex.pvxupdater.ui.components.TextChangeListener;
import com.calbenex.pvxupdater.ui.dialog.MessageDialog;
import com.calbenex.pvxupdater.ui.dialog.PermissionDialog;
import com.calbenex.pvxupdater.ui.dialog.ProgressDialog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import kotlin.Unit;

import org.koin.java.KoinJavaComponent;

import static android.Manifest.permission.READ_PHONE_STATE;

public class MainActivity extends AppCompatActivity implements MainPresenter.UI {

    /**
     * Intent extra keys read from incoming intents; AUTO_START_UPDATE_TAG is also written back to
     * the current intent once it has been acted on.
     */
    private static final String APP_ID_TAG = "APP_ID_TAG";
    private static final String CLIENT_ID_TAG = "CLIENT_ID_TAG";
    public static final String AUTO_START_UPDATE_TAG = "AUTO_START_UPDATE_TAG";
    public static final String NOTIFICATION_UPDATE_TAG = "NOTIFICATION_UPDATE_TAG";

    /**
     * One fragment tag is shared by every dialog, so showDialog can find and dismiss whichever
     * dialog is showing before it adds the next one.
     */
    private static final String DIALOG = "DIALOG";
    /**
     * Request code for the phone-state permission; onRequestPermissionsResult ignores every other
     * code.
     */
    private final static int PERMISSION_REQUEST = 5436;

    private MainPresenter presenter;
    private DeviceManager deviceManager;

    private View rootView;
    private AppCompatEditText clientId;
    private TextView deviceIdValueHolder;
    private TextView deviceIdHeader;

    /**
     * Holds the permission retry subscription, which is added in each onStart and cleared in
     * onStop, so it lives only while the activity is started.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private final PermissionReceiver permissionReceiver = new PermissionReceiver();

    private ActionButton actionButton;
    /**
     * True between onStart and onStop; when it is false, onNewIntent leaves auto start to the next
     * onStart.
     */
    private boolean isActivityStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        setContentView(R.layout.activity_main);
        // Non-null after a configuration change, because onRetainCustomNonConfigurationInstance
        // handed back the presenter; on first creation it is null and a new one is fetched from
        // Koin below.
        presenter = (MainPresenter) getLastCustomNonConfigurationInstance();

        deviceManager = KoinJavaComponent.get(DeviceManager.class);
        // Attached on every creation and detached in onDestroy.
        deviceManager.attach(this);

        if (presenter == null) {
            presenter = KoinJavaComponent.get(MainPresenter.class);
        }

        initView(presenter);
        bindView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Must run before setIntent. The referrer host goes into the incoming intent when that
        // intent names no app id itself.
        putAppIdFromReferrer(intent);
        setIntent(intent);
        if (isActivityStarted) {
            handleAutoStartUpdate();
        }
    }

    /**
     * An app id already in the intent wins. The referrer is read only on API 22 and later, so on
     * older devices the extra stays absent and getAppToUpdateFromIntent falls back to PVX.
     */
    private void putAppIdFromReferrer(Intent intent) {
        if (intent.getStringExtra(APP_ID_TAG) != null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Uri referrer = getReferrer();
            if (referrer == null) {
                return;
            }

            String referrerHost = referrer.getHost();
            if (referrerHost != null) {
                intent.putExtra(APP_ID_TAG, referrerHost);
            }
        }
    }

    private void initView(MainPresenter presenter) {
        rootView = findViewById(R.id.rootView);
        clientId = findViewById(R.id.updater_client_id);
        // Typed client ids become upper case; getClientId also trims them.
        clientId.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        deviceIdValueHolder = findViewById(R.id.device_id_value_holder);
        deviceIdHeader = findViewById(R.id.device_id_header);
        // The ActionButton callback is a Kotlin function, so the lambda must return Unit.INSTANCE.
        actionButton = new ActionButton(this, () -> {
            presenter.onActionButtonClick();
            return Unit.INSTANCE;
        });
    }

    /**
     * Called from onCreate and again after the permission is granted.
     */
    private void bindView() {
        presenter.bindView();
        setClientIdTextChangeListener(new TextChangeListener(text -> {
            presenter.setupActionBtnState();
            return Unit.INSTANCE;
        }));
    }

    private void handleAutoStartUpdate() {
        // Returns quietly without the permission; onRequestPermissionsResult calls this again
        // after a grant.
        if (!isPermissionGranted()) {
            return;
        }

        boolean autoStart = getIntent().getBooleanExtra(NOTIFICATION_UPDATE_TAG, false);
        // The notification flag is only the default for the auto start flag. For example, an
        // intent with just NOTIFICATION_UPDATE_TAG true starts the update, but an explicit
        // AUTO_START_UPDATE_TAG of false overrides it.
        if (getIntent().getBooleanExtra(AUTO_START_UPDATE_TAG, autoStart)) {
            String clientId = getIntent().getStringExtra(CLIENT_ID_TAG);
            AppToUpdate appToUpdate = getAppToUpdateFromIntent();
            presenter.handleAutoStartUpdate(clientId, appToUpdate);
            // Reset so that a later onStart with the same intent, such as returning to the screen,
            // does not start the update again.
            getIntent().putExtra(AUTO_START_UPDATE_TAG, false);
        }
    }

    /**
     * A missing app id and an id that matches no AppToUpdate constant both map to PVX.
     */
    private AppToUpdate getAppToUpdateFromIntent() {
        String appId = getIntent().getStringExtra(APP_ID_TAG);
        if (appId == null) {
            return AppToUpdate.PVX;
        }
        for (AppToUpdate appToUpdate : AppToUpdate.values()) {
            if (appToUpdate.getAppId().equals(appId)) {
                return appToUpdate;
            }
        }
        return AppToUpdate.PVX;
    }

    @SuppressWarnings("DeprecatedIsStillUsed")
    @Nullable
    @Override
    @Deprecated
    public Object onRetainCustomNonConfigurationInstance() {
        // The presenter returned here comes back through getLastCustomNonConfigurationInstance in
        // onCreate.
        return presenter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first constant whose install or uninstall code equals requestCode wins, with install
        // checked before uninstall for each constant; unmatched codes do nothing.
        for (AppToUpdate appToUpdate : AppToUpdate.values()) {
            if (appToUpdate.getInstallRequestCode() == requestCode) {
                presenter.afterInstallation(appToUpdate);
                return;
            } else if (appToUpdate.getUninstallRequestCode() == requestCode) {
                presenter.afterUninstall(appToUpdate);
                return;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActivityStarted = true;
        // Auto start is tried on every start, though it returns early until the permission is
        // granted and the intent asks for it.
        handleAutoStartUpdate();
        presenter.attach(this);
        // The receiver and its subscription are set up here and torn down in onStop, so they stay
        // paired with the started state.
        registerPermissionReceiver();
        subscriptions.add(getPermissionRetrySubscription());
        checkAppPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityStarted = false;
        presenter.detach();
        subscriptions.clear();
        LocalBroadcastManager.getInstance(MainActivity.this)
                .unregisterReceiver(permissionReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deviceManager.detach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST:
                presenter.onRequestPermissionsResult();
                // An empty grantResults array counts as not denied and takes the grant branch,
                // where handleAutoStartUpdate rechecks the permission itself.
                if (isPermissionDenied(grantResults)) {
                    showDialog(PermissionDialog.instance(
                            getResources().getString(R.string.permission_message),
                            READ_PHONE_STATE
                    ));
                } else {
                    bindView();
                    handleAutoStartUpdate();
                }
                break;
        }
    }

    /**
     * Does nothing when the permission is held; otherwise it shows the explanation dialog if the
     * system asks for a rationale, and asks directly if not.
     */
    private void checkAppPermission() {
        if (!isPermissionGranted()) {
            if (shouldShowRequestPermissionRationale()) {
                showDialog(PermissionDialog.instance(
                        getResources().getString(R.string.permission_message),
                        READ_PHONE_STATE
                ));
            } else {
                requestPermission(READ_PHONE_STATE);
            }
        }
    }

    private Disposable getPermissionRetrySubscription() {
        return permissionReceiver.getPermissionEmitter().subscribe(permission -> {
            // A null or empty permission finishes the activity; any other value is requested again
            // under PERMISSION_REQUEST.
            if (TextUtils.isEmpty(permission)) {
                finish();
            } else {
                requestPermission(permission);
            }
        });
    }

    private boolean shouldShowRequestPermissionRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, READ_PHONE_STATE);
    }

    private boolean isPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission(String permission) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST);
    }

    private void registerPermissionReceiver() {
        LocalBroadcastManager.getInstance(MainActivity.this)
                .registerReceiver(permissionReceiver, new IntentFilter(PermissionReceiver.ACTION));
    }

    /**
     * Only the first result is checked, because requestPermission always asks for a single
     * permission.
     */
    private boolean isPermissionDenied(int[] grantResults) {
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED;
    }

    @Override
    public void showProgress(@StringRes Integer messageId) {
        showDialog(ProgressDialog.instance(getString(messageId)));
    }

    @Override
    public void showMessageDialog(String message) {
        showDialog(MessageDialog.instance(message));
    }

    @Override
    public void dismissDialog() {
        // Looks up the dialog by the shared tag; dismissAllowingStateLoss avoids an exception when
        // the activity state has already been saved.
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void showSnackBar(@StringRes Integer messageId) {
        Snackbar.make(rootView, getString(messageId), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Replaces any current dialog, and a null argument only dismisses the current one. Every
     * dialog shown here is made non-cancelable, so it closes only through dismissDialog or its own
     * buttons.
     */
    public void showDialog(DialogFragment dialog) {
        dismissDialog();
        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), DIALOG);
        }
    }

    @Override
    public String getClientId() {
        // Returns the text with surrounding whitespace removed, so a client id of only spaces
        // comes back empty.
        return clientId.getText().toString().trim();
    }

    @Override
    public void setActionButtonText(String text) {
        actionButton.setActionButtonText(text);
    }

    /**
     * The same flag toggles the header and enables the action button; INVISIBLE keeps the header's
     * layout space when it is hidden.
     */
    @Override
    public void setDeviceId(boolean visibility, String value) {
        deviceIdHeader.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        deviceIdValueHolder.setText(value);
        actionButton.setEnabled(visibility);
    }

    @Override
    public void fillInClientId(String id) {
        clientId.setText(id);
    }

    @Override
    public void setClientIdTextChangeListener(TextWatcher clientIdTextChangeListener) {
        clientId.addTextChangedListener(clientIdTextChangeListener);
    }

    @Override
    public void showClientIdRequire() {
        showSnackBar(R.string.client_id_is_required);
    }

    @Override
    public void showCheckingProgress() {
        showProgress(R.string.checking);
    }

    @Override
    public void showDownloadingProgress() {
        showProgress(R.string.downloading);
    }

    /**
     * Shows a snackbar, not a dialog, asking the user to check the connection.
     */
    @Override
    public void showNoInternetDialog() {
        showSnackBar(R.string.please_check_internet_connection);
    }

    @Override
    public void showNewestAppInstalledDialog() {
        showMessageDialog(getString(R.string.the_latest_version_is_installed));
    }
}

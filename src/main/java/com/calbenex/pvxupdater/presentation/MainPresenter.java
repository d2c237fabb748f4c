/*
 * Coordinates the update screen: it listens to the download use case and the device manager and
 * turns their callbacks into calls on the UI interface, queuing those calls while no view is
 * attached. attach replays the queue in order and refreshes available versions; detach saves the
 * typed client id, disposes subscriptions and drops the view. The action button reads the
 * application state for the current client id and either opens the installed app or starts an
 * update, which checks connectivity, shows progress and hands off to the use case. Results return
 * through the listener methods, which install, uninstall or show a message.
 */
package com.calbenex.pvxupdater.presentation;

import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.annotation.Nullable;

import com.calbenex.pvxupdater.domain.DeviceManager;
import com.calbenex.pvxupdater.domain.DownloadResult;
import com.calbenex.pvxupdater.domain.OnDeviceIdChangedListener;
import com.calbenex.pvxupdater.domain.UpdatePvxListener;
import com.calbenex.pvxupdater.domain.exceptions.FailToDownloadPvxException;
import com.calbenex.pvxupdater.domain.exceptions.FailToInstallPvxException;
import com.calbenex.pvxupdater.domain.model.AppToUpdate;
import com.calbenex.pvxupdater.domain.model.ApplicationState;
import com.calbenex.pvxupdater.domain.repository.StringRepository;
import com.calbenex.pvxupdater.domain.repository.UpdaterRepository;
import com.calbenex.pvxupdater.domain.usecase.DownloadAppUseCase;
import com.calbenex.pvxupdater.domain.utils.RxUtilsKt;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainPresenter implements UpdatePvxListener, OnDeviceIdChangedListener {

    /**
     * A deferred call on the view, so work requested while detached can be stored and replayed
     * later.
     */
    private interface UIAction {
        void execute(UI ui);
    }

    public interface UI {
        void showSnackBar(@Nullable Integer messageRes);
        void showMessageDialog(String text);
        void showProgress(Integer messageId);
        void showClientIdRequire();
        void dismissDialog();
        void showDownloadingProgress();
        void showCheckingProgress();
        void showNewestAppInstalledDialog();
        void showNoInternetDialog();
        void setActionButtonText(String message);
        void setDeviceId(boolean isGranted, String deviceID);
        void fillInClientId(String clientId);
        void setClientIdTextChangeListener(TextWatcher watcher);
        String getClientId();
    }

    /**
     * Milliseconds to wait before an update started from a notification runs.
     */
    private static final int HANDLE_NOTIFICATION_DELAY = 300;
    private final UpdaterRepository repository;
    private final DeviceManager deviceManager;
    private UI ui;
    /**
     * View calls made while ui is null, in request order; attach replays and clears them, and
     * afterInstallation discards them.
     */
    private final List<UIAction> pendingActions = new LinkedList<>();
    /**
     * clear in detach disposes the current subscriptions but keeps the container usable for the
     * next attach.
     */
    private final CompositeDisposable compositeSubscription = new CompositeDisposable();
    private final DownloadAppUseCase downloadAppUseCase;
    private final StringRepository stringRepository;

    /**
     * Construction has side effects: it registers this presenter for update and device id
     * callbacks, cancels pending notifications and schedules the update notification.
     */
    public MainPresenter(UpdaterRepository repository, DeviceManager deviceManager, DownloadAppUseCase downloadAppUseCase, StringRepository stringRepository) {
        this.repository = repository;
        this.deviceManager = deviceManager;
        this.downloadAppUseCase = downloadAppUseCase;
        this.stringRepository = stringRepository;
        downloadAppUseCase.setUpdatePvxListener(this);
        deviceManager.cancelPendingNotifications();
        deviceManager.scheduleUpdatesNotification();
        deviceManager.setDeviceIdListener(this);
    }

    public void attach(UI ui) {
        this.ui = ui;

        // Queued calls run before the versions refresh, so the view reflects earlier events first.
        for (UIAction action : pendingActions) {
            action.execute(ui);
        }
        pendingActions.clear();

        updateAvailableVersions();
    }

    public void detach() {
        // If no view is attached, the save is queued instead and only runs on the next attach.
        interactWithUI(view -> repository.saveLastInput(view.getClientId()));
        // Disposed before ui is nulled, so pending subscriptions do not reach a missing view.
        compositeSubscription.clear();
        this.ui = null;
    }

    /**
     * Runs the action at once when a view is attached, otherwise appends it to pendingActions.
     */
    private void interactWithUI(UIAction action) {
        if (ui != null) {
            action.execute(ui);
        } else {
            pendingActions.add(action);
        }
    }

    private void updateAvailableVersions() {
        // Without a device id nothing is fetched; the refresh waits for the next attach.
        if (deviceManager.getDeviceId() == null)
            return;

        compositeSubscription.add(downloadAppUseCase.updateAvailableVersions()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(apkInfo -> {
                    // A successful refresh only recomputes the button label; failures are recorded
                    // in the repository, not shown.
                    setupActionBtnState();
                }, t -> {
                    repository.insertNewError("updateAvailableVersion", t);
                }));
    }

    /**
     * The granted flag passed to the view is true exactly when a device id exists; the whole step
     * is deferred while detached.
     */
    public void bindView() {
        interactWithUI(view -> {
            view.setDeviceId(deviceManager.getDeviceId() != null, deviceManager.getDeviceId());

            fillInSavedClientId();

            setupActionBtnState();
        });
    }

    private void fillInSavedClientId() {
        compositeSubscription.add(RxUtilsKt.getAsObservable(repository::getLastInput)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(savedClientId -> {
                    // An empty or missing saved value leaves whatever is already typed.
                    if (!TextUtils.isEmpty(savedClientId)) {
                        ui.fillInClientId(savedClientId);
                    }
                }));
    }

    /**
     * Looks up the state for the client id currently typed and labels the button with the string
     * found under that state's message key.
     */
    public void setupActionBtnState() {
        compositeSubscription.add(downloadAppUseCase.getApplicationState(ui.getClientId())
                .subscribe(state -> interactWithUI(ui -> ui.setActionButtonText(stringRepository.getStringByKey(state.getMessageKey())))));
    }

    /**
     * READY_TO_OPEN opens the installed app; any other state goes through the client id check and
     * an update.
     */
    public void onActionButtonClick() {
        compositeSubscription.add(downloadAppUseCase.getApplicationState(ui.getClientId())
                .subscribe(state -> {
                    if (state == ApplicationState.READY_TO_OPEN) {
                        deviceManager.openPvx(AppToUpdate.PVX);
                    } else {
                        onUpdatePVX(AppToUpdate.PVX);
                    }
                }));
    }

    /**
     * A null clientId leaves the field as typed. If no view is attached, filling the field and
     * starting the timer both wait for attach.
     */
    public void handleAutoStartUpdate(@Nullable String clientId, AppToUpdate appToUpdate) {
        interactWithUI(view -> {
            if (clientId != null) {
                view.fillInClientId(clientId);
            }

            // Start the update after a short delay
            Observable.timer(HANDLE_NOTIFICATION_DELAY, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> {
                        updatePVX(appToUpdate);
                    }, e -> {
                        repository.insertNewError("handleAutoStartUpdate", e);
                    });
        });
    }

    /**
     * An empty client id prompts the user instead of starting an update.
     */
    private void onUpdatePVX(AppToUpdate appToUpdate) {
        if (!ui.getClientId().isEmpty()) {
            updatePVX(appToUpdate);
        } else {
            interactWithUI(UI::showClientIdRequire);
        }
    }

    /**
     * The update uses the client id read from the view at the moment the action runs, not when it
     * was requested.
     */
    private void updatePVX(AppToUpdate appToUpdate) {
        if (deviceManager.isOnline()) {
            interactWithUI(view -> {
                view.showCheckingProgress();
                downloadAppUseCase.updatePvx(view.getClientId(), appToUpdate);
            });
        } else {
            interactWithUI(UI::showNoInternetDialog);
        }
    }

    /**
     * Queued calls are dropped so stale prompts from before installation are not replayed; if the
     * app is still missing, the failure goes back through the use case's error path before the
     * view is rebound.
     */
    public void afterInstallation(AppToUpdate appToUpdate) {
        pendingActions.clear();
        interactWithUI(UI::dismissDialog);

        if (!deviceManager.isPvxInstalled(appToUpdate)) {
            downloadAppUseCase.onUpdatePvxError("afterInstallation", new FailToInstallPvxException(appToUpdate));
        }

        bindView();
    }

    /**
     * Second half of a downgrade: LOWER_VERSION_AVAILABLE triggers uninstallPvx, and once the app
     * is really gone this rebinds and reinstalls; if it is still installed, nothing happens.
     */
    public void afterUninstall(AppToUpdate appToUpdate) {
        if (!deviceManager.isPvxInstalled(appToUpdate)) {
            bindView();
            updatePVX(appToUpdate);
        }
    }

    @Override
    public void onDownloadWithSuccess(AppToUpdate appToUpdate) {
        // The install result comes back through afterInstallation.
        deviceManager.installPvx(appToUpdate);
    }

    @Override
    public void onStartDownloading() {
        interactWithUI(UI::showDownloadingProgress);
    }

    /**
     * Maps the exception type to a message: FailToDownloadPvxException gives FAILED_TO_DOWNLOAD,
     * FailToInstallPvxException gives APK_NOT_INSTALLED, and any other throwable gives
     * CLIENT_DOES_NOT_EXIST.
     */
    @Override
    public void onError(Throwable e) {
        DownloadResult error;
        if (e instanceof FailToDownloadPvxException) {
            error = DownloadResult.FAILED_TO_DOWNLOAD;
        } else if (e instanceof FailToInstallPvxException) {
            error = DownloadResult.APK_NOT_INSTALLED;
        } else {
            error = DownloadResult.CLIENT_DOES_NOT_EXIST;
        }
        interactWithUI(view -> view.showMessageDialog(stringRepository.getStringByKey(error.getMessageKey())));
    }

    @Override
    public void onError(DownloadResult error, AppToUpdate appToUpdate) {
        // Any progress dialog is dismissed before the result decides the next step.
        interactWithUI(UI::dismissDialog);
        if (error == DownloadResult.LOWER_VERSION_AVAILABLE) {
            deviceManager.uninstallPvx(appToUpdate);
        } else if (error == DownloadResult.NEWEST_VERSION_INSTALLED) {
            interactWithUI(UI::showNewestAppInstalledDialog);
            bindView();
        } else {
            interactWithUI(view -> view.showMessageDialog(stringRepository.getStringByKey(error.getMessageKey())));
        }
    }

    /**
     * The reloaded id arrives through onDeviceIdChanged.
     */
    public void onRequestPermissionsResult() {
        deviceManager.reloadDeviceId();
    }

    @Override
    public void onDeviceIdChanged(String deviceId) {
        // A null id is shown as not granted.
        interactWithUI(view -> view.setDeviceId(deviceId != null, deviceId));
    }
}

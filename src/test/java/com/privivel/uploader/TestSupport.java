package com.privivel.uploader;

import com.privivel.stubs.RestStub;
import com.privivel.uploader.api.ApiClient;
import com.privivel.uploader.api.AuthApi;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.model.User;
import com.privivel.uploader.upload.UploadQueueManager;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Starts the stand-ins and the FX toolkit once per test JVM, and runs code on the FX thread. */
public final class TestSupport {

    private static RestStub rest;

    private TestSupport() {}

    /** The REST stand-in on a free port, with the app's API base URL pointed at it. */
    public static synchronized RestStub rest() throws Exception {
        if (rest == null) rest = RestStub.start(0);
        // This is set on every call, so a test that pointed the app at another base URL doesn't
        // carry it into the next test.
        AppConfig.setApiBaseUrl(rest.baseUrl());
        return rest;
    }

    /**
     * Logs in through AuthApi against the REST stand-in and fills AppState as LoginView does
     * (token, user, the user's own brand). Seeded accounts: dealer/dealer123, photo/photo123.
     */
    public static AppState login(String username, String password) throws Exception {
        rest();
        // As logging out does: the upload queue stops, so no upload of an earlier test goes on under this login.
        startFx();
        UploadQueueManager.getInstance().reset();
        var response = AuthApi.login(username, password).get(30, TimeUnit.SECONDS);
        if (!response.isSuccess()) throw new IllegalStateException("login refused: " + response.getMessage());
        User user = response.getItems().getUser();
        AppState state = AppState.getInstance();
        // Cleared first so no field from an earlier login survives under this one.
        state.clear();
        state.setToken(response.getItems().getAccessToken());
        // Reset after the new token is in place, so an expiry seen by an earlier test doesn't
        // apply to this session.
        ApiClient.resetSessionExpiredFlag();
        state.setUserId(user.getId());
        state.setUserTypeCode(user.getUserTypeCode());
        state.setDealerId(user.getDealer_id());
        state.setPhotographerId(user.getPhotographer_id());
        state.setFirstName(user.getFirstname());
        state.setLastName(user.getLastname());
        state.setEmail(user.getEmail());
        state.setUser(user);
        state.setBrands(user.getBrand());
        // Applies the brand whose id matches the user's brand_id, or else the first one; a user
        // with no brands throws here.
        state.applyBrand(user.getBrand().stream().filter(b -> b.getId().equals(user.getBrand_id()))
                .findFirst().orElse(user.getBrand().getFirst()));
        return state;
    }

    public static synchronized void startFx() {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        // Without this, closing the last window in one test would end the FX toolkit, and it
        // cannot be started again in the same JVM.
        Platform.setImplicitExit(false);
    }

    /** Runs the call on the FX thread and waits for its result. */
    public static <T> T onFx(Callable<T> call) throws Exception {
        startFx();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Throwable is caught so a failure reaches the waiting test instead of staying on the
            // FX thread.
            try { result.complete(call.call()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        // Never call this from the FX thread: the queued call cannot run while it waits, so it
        // only times out after 30 s.
        return result.get(30, TimeUnit.SECONDS);
    }
}

package com.privivel.uploader;

import com.privivel.stubs.RestStub;
import com.privivel.uploader.config.AppConfig;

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
        AppConfig.setApiBaseUrl(rest.baseUrl());
        return rest;
    }

    public static synchronized void startFx() {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        Platform.setImplicitExit(false);
    }

    /** Runs the call on the FX thread and waits for its result. */
    public static <T> T onFx(Callable<T> call) throws Exception {
        startFx();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { result.complete(call.call()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        return result.get(30, TimeUnit.SECONDS);
    }
}

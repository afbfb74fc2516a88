package com.huawei.toolbardemo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import stubs.ToolbarServer;

/** Test helper: points toolbar.server at the stub server, and waits for answers from other threads. */
final class TestServer {
    /** Starts the stub server unless toolbar.server is already set; returns its host:port. */
    static String address() throws IOException {
        if (System.getProperty("toolbar.server") == null) {
            System.setProperty("toolbar.server", "127.0.0.1:" + ToolbarServer.start(0).getAddress().getPort());
        }
        return System.getProperty("toolbar.server");
    }

    /** Points toolbar.server at a port nothing listens on; returns the address to restore. */
    static String down() throws IOException {
        String up = address();
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("toolbar.server", "127.0.0.1:" + socket.getLocalPort());
        }
        return up;
    }

    /** Runs the main looper until the condition holds, or 5 s have passed. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Gives a failing request time to fail, then runs the main looper. */
    static void settle() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Base for the router-backed tests. Before each test it copies the sample pages to a fresh
 * temporary folder and starts a RouterStub on them, and after each test it stops the server.
 * Helpers let a test rewrite one page, restart the router, start MainActivity, run posted
 * main-thread work, and read views, settings and the saved history.
 */
package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import router.RouterStub;

/**
 * Runs each test against the router stand-in serving a copy of its sample pages, reached through
 * the JVM's proxy settings. AsyncTasks run inline, so idle() lets a refresh land.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RouterFixture {

    File pages;
    HttpServer router;

    @Before
    public void startRouter() throws IOException {
        // A fresh copy for each test, so page() edits never reach other tests or the sample
        // folder.
        pages = Files.createTempDirectory("pages").toFile();
        for (File page : new File("stubs/router/pages").listFiles())
            Files.copy(page.toPath(), new File(pages, page.getName()).toPath());
        routerUp();
        // AsyncTask background work then runs inside execute(), and only its onPostExecute waits
        // on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopRouter() {
        router.stop(0);
    }

    void routerUp() throws IOException {
        // Port 0 gets a free port, and a restart after stop may land on a different one, so the
        // proxy properties are set again each time.
        router = RouterStub.start(0, pages);
        System.setProperty("http.proxyHost", router.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(router.getAddress().getPort()));
    }

    void page(String name, String xml) throws IOException {
        Files.write(new File(pages, name).toPath(), xml.getBytes("UTF-8"));
    }

    static MainActivity startMain() {
        return startMainController().get();
    }

    static ActivityController<MainActivity> startMainController() {
        // setup() takes the activity through create, start and resume, and idle() then delivers
        // the first refresh.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jiofi_settings", Context.MODE_PRIVATE);
    }

    /**
     * Reads the history through NotificationService.readHistFromFile with the application as
     * context, as HistoryActivity does with itself.
     */
    static Map<String, String> savedHistory() {
        NotificationService reader = new NotificationService();
        reader.context = RuntimeEnvironment.getApplication();
        return reader.readHistFromFile();
    }
}

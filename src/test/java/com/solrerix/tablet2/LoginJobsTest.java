package com.solrerix.tablet2;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solrerix.tablet2.ui.dashboard.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackEndServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private BackEndServer _server;

    @Before
    public void startServer() throws Exception {
        _server = BackEndServer.start(0);
    }

    @After
    public void stopServer() {
        _server.stop();
    }

    @Test
    public void logInPreloadsAndOpensTheDashboard() throws Exception {
        Activity dashboard = TestSession.LogIn(_server, "JDOE", "Field2024");
        assertTrue(dashboard instanceof DashboardActivity);
    }
}

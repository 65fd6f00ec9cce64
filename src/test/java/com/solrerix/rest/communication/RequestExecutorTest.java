/*
 * Each test starts a BackEndServer with start(0) and gets the app's services through TestSession.
 * It then checks one effect of RequestExecutor on real calls. The @After method stops whatever
 * server the test started.
 */
package com.solrerix.rest.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.translation.NoContentResponseTranslator;
import com.solrerix.rest.core.CurrentUserProvider;
import com.solrerix.rest.services.ValidationService;
import com.solrerix.tablet2.TestSession;
import com.solrerix.tablet2.providers.SessionVariablesProvider;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import backend.BackEndServer;

/**
 * RequestExecutor's rules, through real calls to the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestExecutorTest {
    /**
     * Set by each test and handed to TestSession.Stop after every test.
     */
    private BackEndServer _server;

    @After
    public void stopServer() {
        TestSession.Stop(_server);
    }

    @Test
    public void relativePathsGoUnderTheClientsSchemeHostAndApplicationPath() throws Exception {
        // The property only matters while the server starts. It is cleared in finally, so later
        // tests start a server without an application path.
        System.setProperty("stub.appPath", "FieldServer");
        try {
            _server = BackEndServer.start(0);
        } finally {
            System.clearProperty("stub.appPath");
        }
        RestClientSettings client = new RestClientSettings();
        client.Scheme = "http";
        client.Host = _server.getHost();
        // Matches the server's path, so a relative call only succeeds when the executor puts it
        // under the application path.
        client.ApplicationPath = "FieldServer";
        TestSession.Get(SessionVariablesProvider.class).setCurrentRestClient(client);

        // Both version paths answering 404 would give the fallback 7.4.
        RESTCallResult<VersionInfo> version = TestSession.Get(RESTVersionProvider.class).Get(true);
        // Getting 18.5 rather than the fallback shows the version call reached the server under
        // FieldServer.
        assertEquals(18.5, version.Content.LatestVersion, 0);
    }

    @Test
    public void aTokenTheServerRefusesIsCleared() throws Exception {
        _server = BackEndServer.start(0);
        TestSession.LogIn(_server, "JDOE", "Field2024");
        // The session ends on the server, as when the same token logs out elsewhere.
        TestSession.Get(ValidationService.class).InvalidateUser();

        // The next authenticated call gets 401, and the executor then clears the stored token, so
        // Encoded reads back null.
        assertEquals(401, TestSession.Get(CurrentUserProvider.class).Get().statusCode);
        assertNull(TestSession.Get(SessionVariablesProvider.class).getToken().Encoded);
    }

    @Test
    public void theTimeZoneOffsetKeepsItsSign() throws Exception {
        _server = BackEndServer.start(0);
        TimeZone zone = TimeZone.getDefault();
        // Phoenix keeps UTC-7 all year, so the expected header does not depend on daylight saving.
        // The old default is restored in finally, even if Execute throws.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Phoenix"));
        HttpGet request = new HttpGet("http://" + _server.getHost() + "/");
        try {
            TestSession.Get(RequestExecutor.class).Execute(request, new NoContentResponseTranslator(TestSession.Get(IJSONConverterProvider.class)), false, true);
        } finally {
            TimeZone.setDefault(zone);
        }

        // -420 is -7 hours in minutes, and the minus sign must be kept.
        assertEquals("-420", request.getFirstHeader("TimezoneOffset").getValue());
    }
}

/*
 * Tests the client picker: how it lists saved REST client settings, and how the app's configure
 * links create or update settings. Tests reach the same RestClientSettingsSQLRepository the
 * activity uses through the RoboGuice injector for the Robolectric application. No back-end server
 * runs, so only the stored settings and the picker's list are checked. Links are resolved through
 * the manifest before the activity is built with them.
 */
package com.solrerix.tablet2.ui.login2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;

import com.solrerix.rest.communication.RestClientSettings;
import com.solrerix.tablet2.AppStart;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.repositories.RestClientSettingsSQLRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class ClientPickerActivityTest {
    /**
     * Stores a settings row with only a name and a host set.
     */
    private static void SaveClient(RestClientSettingsSQLRepository repository, String name) {
        RestClientSettings client = new RestClientSettings();
        client.Name = name;
        client.Host = "127.0.0.1:8089";
        repository.Add(client);
    }

    @Test
    public void launcherListsTheSavedClientsWithConnect() throws Exception {
        RestClientSettingsSQLRepository repository = RoboGuice.getInjector(RuntimeEnvironment.getApplication())
                .getInstance(RestClientSettingsSQLRepository.class);
        SaveClient(repository, "Training");
        SaveClient(repository, "Field");

        Activity activity = AppStart.Launch();

        assertTrue(activity instanceof ClientPickerActivity);
        ListView list = activity.findViewById(R.id.client_list);
        assertEquals(2, list.getAdapter().getCount());
        // Field, saved second, is listed first.
        assertEquals("Field", ((RestClientSettings) list.getAdapter().getItem(0)).Name);
        assertEquals("Training", ((RestClientSettings) list.getAdapter().getItem(1)).Name);
        Button connect = activity.findViewById(R.id.client_connect);
        assertEquals("Connect", connect.getText().toString());
        assertEquals(android.view.View.VISIBLE, connect.getVisibility());
    }

    /**
     * Opens the app's own link the way the system does: resolved through the manifest, then started.
     */
    private static Activity OpenLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolution goes through the manifest's intent filters, so a link the manifest does not
        // accept leaves target null and fails the test here.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        return Robolectric.buildActivity(ClientPickerActivity.class, intent).setup().get();
    }

    @Test
    public void theAppsLinkCreatesTheClientItNames() {
        // Each query key (name, scheme, host, Path, EnableFullLogging) becomes the matching
        // settings field.
        Activity picker = OpenLink("solrerixmobile://configure?name=Field&scheme=http&host=127.0.0.1:8089&Path=Mobile&EnableFullLogging=true");

        ArrayList<RestClientSettings> clients = RoboGuice.getInjector(RuntimeEnvironment.getApplication())
                .getInstance(RestClientSettingsSQLRepository.class).GetAll();
        assertEquals(1, clients.size());
        RestClientSettings client = clients.get(0);
        assertEquals("Field", client.Name);
        assertEquals("http", client.Scheme);
        assertEquals("127.0.0.1:8089", client.Host);
        assertEquals("Mobile", client.ApplicationPath);
        assertTrue(client.EnableFullLogging);
        // The picker started by the link already lists the client it created.
        assertEquals(1, ((ListView) picker.findViewById(R.id.client_list)).getAdapter().getCount());
    }

    @Test
    public void aSecondLinkWithTheSameNameUpdatesTheClient() {
        OpenLink("solrerixmobile://configure?name=Field&scheme=http&host=127.0.0.1:8089&EnableFullLogging=true");
        // This link omits scheme and Path.
        OpenLink("solrerixmobile://configure?name=Field&host=127.0.0.1:9000&EnableFullLogging=false");

        ArrayList<RestClientSettings> clients = RoboGuice.getInjector(RuntimeEnvironment.getApplication())
                .getInstance(RestClientSettingsSQLRepository.class).GetAll();
        assertEquals(1, clients.size());
        assertEquals("127.0.0.1:9000", clients.get(0).Host);
        // Fields the second link omits are not kept from the first link; they take these values
        // instead.
        assertEquals("https", clients.get(0).Scheme);
        assertEquals("SolrerixMobileServer", clients.get(0).ApplicationPath);
        assertFalse(clients.get(0).EnableFullLogging);
    }

    @Test
    public void linksWithoutANameUpdateTheLiveClient() {
        // Neither link has a name, so both map onto one client named Live, and the second link's
        // host replaces the first's.
        OpenLink("solrerixmobile://configure?scheme=http&host=127.0.0.1:8089");
        OpenLink("solrerixmobile://configure?scheme=http&host=127.0.0.1:9000");

        ArrayList<RestClientSettings> clients = RoboGuice.getInjector(RuntimeEnvironment.getApplication())
                .getInstance(RestClientSettingsSQLRepository.class).GetAll();
        assertEquals(1, clients.size());
        assertEquals("Live", clients.get(0).Name);
        assertEquals("127.0.0.1:9000", clients.get(0).Host);
    }
}

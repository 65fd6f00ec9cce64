package com.solrerix.tablet2.ui.login2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solrerix.rest.communication.RestClientSettings;
import com.solrerix.tablet2.AppStart;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.repositories.RestClientSettingsSQLRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class ClientPickerActivityTest {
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
        assertEquals("Field", ((RestClientSettings) list.getAdapter().getItem(0)).Name);
        assertEquals("Training", ((RestClientSettings) list.getAdapter().getItem(1)).Name);
        Button connect = activity.findViewById(R.id.client_connect);
        assertEquals("Connect", connect.getText().toString());
        assertEquals(android.view.View.VISIBLE, connect.getVisibility());
    }
}

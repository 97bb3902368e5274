package org.apache.cordova.garvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.garvidor.library.Garvidor;
import com.garvidor.library.GarvidorTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uc.talvarix.PluginHost;

@RunWith(RobolectricTestRunner.class)
public class GarvidorPluginTest {

    @Before
    public void freshLibrary() throws Exception {
        GarvidorTestSupport.reset();
    }

    @Test
    public void hostLoadsThePluginAndItsStartInitialisesTheLibrary() throws Exception {
        PluginHost host = new PluginHost();

        assertTrue(host.plugin("GarvidorPlugin") instanceof GarvidorPlugin);
        assertNotNull(Garvidor.getInstance().component);

        NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel app = manager.getNotificationChannel("com.talvarix.channel.app");
        assertEquals("ExampleBank", app.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_MAX, app.getImportance());
        assertNotNull(manager.getNotificationChannel("GARVIDOR_STATUS"));

        // the plug-in turns the library's own notifications off once init has called back
        assertFalse(Garvidor.getInstance().isNotificationsEnabled());
        GarvidorTestSupport.await("the switch stored", () -> "false".equals(
                host.activity.getSharedPreferences("garvidor_storage", Context.MODE_PRIVATE).getString("push_show", null)));
    }
}

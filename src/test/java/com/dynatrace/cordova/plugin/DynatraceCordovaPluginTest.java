/*
 * Robolectric test that calls the plug-in through PluginHost: endVisit must be accepted and answer
 * with status OK and the text true, while startVisit must be refused.
 */
package com.dynatrace.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uc.talvarix.PluginHost;

@RunWith(RobolectricTestRunner.class)
public class DynatraceCordovaPluginTest {
    @Test
    public void endVisitAnswersThroughTheHostAndUnknownActionsAreRefused() throws Exception {
        PluginHost host = new PluginHost();
        PluginHost.Recorder cb = host.recorder();

        assertTrue(host.exec("DynatraceCordovaPlugin", "endVisit", "[]", cb));
        assertEquals(PluginResult.Status.OK.ordinal(), cb.last().getStatus());
        assertEquals("true", cb.last().getStrMessage());

        PluginHost.Recorder other = host.recorder();
        // A refused action makes exec return false and never calls back, so the second recorder
        // must stay empty.
        assertFalse(host.exec("DynatraceCordovaPlugin", "startVisit", "[]", other));
        assertTrue(other.results.isEmpty());
    }
}

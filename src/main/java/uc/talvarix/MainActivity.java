package uc.talvarix;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The app that hosts the plug-ins: Cordova's app template. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}

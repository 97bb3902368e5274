package com.garvidor.library.di;

import com.garvidor.library.SendFieldView;

/**
 * What the library's public views need injected.
 */
public interface GarvidorComponent {
    void inject(SendFieldView sendFieldView);
}

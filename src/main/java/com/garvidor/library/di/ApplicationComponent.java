/*
 * The Dagger component that builds the library's object graph from the application context and
 * fills the @Inject fields of the classes listed in its inject methods. Through GarvidorComponent
 * it can also inject SendFieldView. Singleton-scoped bindings in ApplicationModule live as long as
 * the component instance.
 */
package com.garvidor.library.di;

import android.content.Context;

import com.garvidor.library.Garvidor;
import com.garvidor.library.GarvidorRecyclerViewAdapter;
import com.garvidor.library.InternalReceiver;
import com.garvidor.library.MessagingService;
import com.garvidor.library.firebase.GarvidorFirebaseMessagingService;
import com.garvidor.library.jobs.UpdateFirebaseTokenJobService;

import dagger.BindsInstance;
import dagger.Component;

import javax.inject.Singleton;

/**
 * The library's object graph, one per process, built from the application context.
 */
@Singleton
@Component(modules = ApplicationModule.class)
public interface ApplicationComponent extends GarvidorComponent {
    void inject(Garvidor garvidor);

    void inject(InternalReceiver receiver);

    void inject(MessagingService service);

    void inject(GarvidorRecyclerViewAdapter adapter);

    void inject(GarvidorFirebaseMessagingService service);

    void inject(UpdateFirebaseTokenJobService service);

    @Component.Builder
    interface Builder {
        /**
         * applicationContext must be called before build. The given Context is the one that
         * ApplicationModule's providers receive.
         */
        @BindsInstance
        Builder applicationContext(Context context);

        ApplicationComponent build();
    }
}

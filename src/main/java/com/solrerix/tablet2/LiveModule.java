/*
 * Configures Guice for the live application by mapping service interfaces to concrete
 * implementations. SessionVariablesProvider backs four interfaces: the current user, the current
 * REST client, the token and the offline state. LoggingService and FormProvider each back two. The
 * response caches are eager singletons, while the other bindings are unscoped here. An unscoped
 * binding gives a new instance at each injection unless the implementation class declares its own
 * scope, so interfaces bound to the same class share one object only when that class is scoped.
 */
package com.solrerix.tablet2;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.solrerix.android.core.UserSettingsSQLRepository;
import com.solrerix.android.core.io.InMemoryFileCache;
import com.solrerix.android.core.providers.ILiveFormProvider;
import com.solrerix.android.core.providers.IOfflineFormProvider;
import com.solrerix.android.core.providers.IViewProvider;
import com.solrerix.android.core.providers.InternetConnectivityCheckProvider;
import com.solrerix.core.IClientVersionProvider;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.data.ICache;
import com.solrerix.core.data.IRepository;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.ICurrentUserProvider;
import com.solrerix.rest.ILogRestCalls;
import com.solrerix.rest.ITokenProvider;
import com.solrerix.rest.IUserSettingsProvider;
import com.solrerix.rest.communication.IConnectivityChecker;
import com.solrerix.rest.communication.ICurrentRestClientProvider;
import com.solrerix.rest.communication.IOfflineStateProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RestClientSettings;
import com.solrerix.rest.communication.URLInfoResult;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.core.JSONConverterProvider;
import com.solrerix.rest.core.ModuleMenu;
import com.solrerix.rest.lookups.CategoryCodedRelate;
import com.solrerix.rest.lookups.StreetName;
import com.solrerix.rest.services.IAcquireTokenFromUser;
import com.solrerix.tablet2.gis.Bookmark;
import com.solrerix.tablet2.gis.MapInfo;
import com.solrerix.tablet2.gis.MapLayer;
import com.solrerix.tablet2.gis.repositories.BookmarkSQLRepository;
import com.solrerix.tablet2.gis.repositories.LayerSQLRepository;
import com.solrerix.tablet2.gis.repositories.MapInfoSQLRepository;
import com.solrerix.tablet2.providers.ClientVersionProvider;
import com.solrerix.tablet2.providers.FormProvider;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.providers.ViewProvider;
import com.solrerix.tablet2.repositories.RestClientSettingsSQLRepository;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.login2.LoginPrompter;

import java.util.ArrayList;

public class LiveModule extends AbstractModule {
    @Override
    protected void configure() {
        // Both logging interfaces resolve to one class, so REST call logging and general logging
        // go through the same implementation type.
        bind(ILogRestCalls.class).to(LoggingService.class);
        bind (ILoggingService.class).to(LoggingService.class);
        bind(IClientVersionProvider.class).to(ClientVersionProvider.class);

        // These separate bindings resolve to the same instance only if SessionVariablesProvider is
        // a scoped singleton; otherwise each injection gets its own object.
        bind(ICurrentUserProvider.class).to(SessionVariablesProvider.class);
        bind(ICurrentRestClientProvider.class).to(SessionVariablesProvider.class);
        bind(ITokenProvider.class).to(SessionVariablesProvider.class);

        bind(IConnectivityChecker.class).to(InternetConnectivityCheckProvider.class);
        bind(ILiveFormProvider.class).to(FormProvider.class);
        bind(IOfflineFormProvider.class).to(FormProvider.class);
        bind(IViewProvider.class).to(ViewProvider.class);

        bind(IJSONConverterProvider.class).to(JSONConverterProvider.class);

        bind(IUserSettingsProvider.class).to(UserSettingsSQLRepository.class);

        bind(IOfflineStateProvider.class).to(SessionVariablesProvider.class);

        bind(IAcquireTokenFromUser.class).to(LoginPrompter.class);

        // The anonymous TypeLiteral subclass keeps the full generic type after erasure. Each
        // cached result type therefore becomes its own binding key and its own single cache
        // instance, built when the injector is created rather than on first use.
        bind(new TypeLiteral<ICache<RESTCallResult<ArrayList<StreetName>>>>(){}).
                to((new TypeLiteral<InMemoryFileCache<RESTCallResult<ArrayList<StreetName>>>>(){})).asEagerSingleton();

        // The core Module type is written with its full package name, so this key names the REST
        // module list rather than any other Module type.
        bind(new TypeLiteral<ICache<RESTCallResult<ArrayList<com.solrerix.rest.core.Module>>>>(){}).
                to((new TypeLiteral<InMemoryFileCache<RESTCallResult<ArrayList<com.solrerix.rest.core.Module>>>>(){})).asEagerSingleton();

        bind(new TypeLiteral<ICache<RESTCallResult<VersionInfo>>>(){}).
                to((new TypeLiteral<InMemoryFileCache<RESTCallResult<VersionInfo>>>(){})).asEagerSingleton();

        bind(new TypeLiteral<ICache<RESTCallResult<URLInfoResult>>>(){}).
                to((new TypeLiteral<InMemoryFileCache<RESTCallResult<URLInfoResult>>>(){})).asEagerSingleton();

        bind(new TypeLiteral<ICache<RESTCallResult<ArrayList<CategoryCodedRelate>>>>(){}).
                to((new TypeLiteral<InMemoryFileCache<RESTCallResult<ArrayList<CategoryCodedRelate>>>>(){})).asEagerSingleton();
        bind(new TypeLiteral<ICache<RESTCallResult<ArrayList<ModuleMenu>>>>(){}).
                to((new TypeLiteral<InMemoryFileCache<RESTCallResult<ArrayList<ModuleMenu>>>>(){})).asEagerSingleton();

        // Repositories are bound per entity type through TypeLiteral, so IRepository<Bookmark> and
        // IRepository<MapInfo> resolve to different SQL classes.
        bind(new TypeLiteral<IRepository<RestClientSettings>>(){}).to(RestClientSettingsSQLRepository.class);
        bind(new TypeLiteral<IRepository<Bookmark>>(){}).to(BookmarkSQLRepository.class);
        bind(new TypeLiteral<IRepository<MapInfo>>(){}).to(MapInfoSQLRepository.class);
        bind(new TypeLiteral<IRepository<MapLayer>>(){}).to(LayerSQLRepository.class);
    }
}

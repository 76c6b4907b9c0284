/*
 * Keeps one process-wide stage that owns ten actor proxies, each wrapping a newly built actor, and
 * hands them out through the accessor methods. The constructor builds every proxy, then calls
 * debut on each with that actor's default delegate, and only then lifts executor suspension.
 * bootReproWithApplication must then be given the Application: it passes it to static helpers and
 * to eight of the proxies, prepares environment and directories, pushes the current user
 * annotation to three actors, starts system event listening, and asks for the AAID in the
 * background. Tests can swap the singleton through injectTestSingleton.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.CrashReporter;
import io.repro.android.Environment;
import io.repro.android.UniversalLinkVolatileStorage;
import io.repro.android.Utils;
import io.repro.android.actor.util.AAIDUtil;
import io.repro.android.actor.util.ActorUtil;
import io.repro.android.actor.util.UserAnnotation;
import io.repro.android.actor.util.VolatileStorage;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.AbstractStage;

public class Stage extends AbstractStage implements StageInterface {
    /**
     * Set when the class loads, so the private constructor runs once at first use; stage() reads
     * this field on every call, so a replacement made by injectTestSingleton reaches every later
     * caller.
     */
    protected static StageInterface stageSingleton = new Stage();

    public static StageInterface stage() {
        return stageSingleton;
    }

    private Stage() {
        CrashReporter.setup();

        // Every proxy is built with this stage and assigned before the first debut call below.
        systemMonitorProxy = new ActorSystemMonitorProxy(this, new ActorSystemMonitor());
        loggerProxy = new ActorLoggerProxy(this, new ActorLogger());
        timerProxy = new ActorTimerProxy(this, new ActorTimer());
        networkProxy = new ActorNetworkProxy(this, new ActorNetwork());
        chunkUploaderProxy = new ActorChunkUploaderProxy(this, new ActorChunkUploader());
        fileUploaderProxy = new ActorFileUploaderProxy(this, new ActorFileUploader());
        configuratorProxy = new ActorConfiguratorProxy(this, new ActorConfigurator());
        trackerProxy = new ActorTrackerProxy(this, new ActorTracker());
        presenterProxy = new ActorPresenterProxy(this, new ActorPresenter());
        inAppMsgProxy = new ActorInAppMsgProxy(this, new ActorInAppMsg());

        systemMonitorProxy.debut(new ActorSystemMonitor.ActorSystemMonitorDefaultDelegate());
        loggerProxy.debut(new ActorLogger.ActorLoggerDefaultDelegate());
        timerProxy.debut(new ActorTimer.ActorTimerDefaultDelegate());
        networkProxy.debut(new ActorNetwork.ActorNetworkDefaultDelegate());
        chunkUploaderProxy.debut(new ActorChunkUploader.ActorChunkUploaderDefaultDelegate());
        fileUploaderProxy.debut(new ActorFileUploader.ActorFileUploaderDefaultDelegate());
        configuratorProxy.debut(new ActorConfigurator.ActorConfiguratorDefaultDelegate());
        trackerProxy.debut(new ActorTracker.ActorTrackerDefaultDelegate());
        presenterProxy.debut(new ActorPresenter.ActorPresenterDefaultDelegate());
        inAppMsgProxy.debut(new ActorInAppMsg.ActorInAppMsgDefaultDelegate());

        // Runs only after all ten proxies have debuted.
        this.liftActorExecutorSuspension();
    }

    @Override
    public void bootReproWithApplication(Application application) {
        // Static helpers receive the Application first, and the user annotation is saved or
        // reloaded before any proxy is given the Application.
        Utils.setApplication(application);
        CrashReporter.setApplication(application);
        AAIDUtil.loadAaidCollectionFlagFromManifest(application);
        UserAnnotation.saveOrReloadUserAnnotationInCaseApplicationBecomesAvailable(application);

        // Only eight proxies get the Application; timerProxy and networkProxy are not injected
        // here.
        systemMonitorProxy.injectApplication(application);
        loggerProxy.injectApplication(application);
        chunkUploaderProxy.injectApplication(application);
        fileUploaderProxy.injectApplication(application);
        configuratorProxy.injectApplication(application);
        trackerProxy.injectApplication(application);
        presenterProxy.injectApplication(application);
        inAppMsgProxy.injectApplication(application);

        Environment.setup(application);

        UniversalLinkVolatileStorage.getInstance().loadUniversalLinkUrlFilterFromManifest(application);

        ActorUtil.prepareReproRootDirectoriesAndLegacyCleanup(application);

        // These calls go through stage() rather than the fields, so with an injected test
        // singleton the annotation reaches that singleton's actors, not this instance's proxies.
        String userAnnotation = UserAnnotation.getCurrentUserAnnotationWithLoadingFromUserProfile(application);
        stage().configurator().userAnnotationHasChangedTo(userAnnotation);
        stage().inAppMsg().userAnnotationChangedTo(userAnnotation);
        stage().chunkUploader().userAnnotationChangedTo(userAnnotation);

        // Listening starts only after the user annotation has reached the configurator, in-app
        // message and chunk uploader actors.
        stage().systemMonitor().startListeningForSystemEvents();

        // Runs on the shared background queue, so bootReproWithApplication can return before the
        // AAID arrives; the callback stores the value in VolatileStorage before notifying the
        // chunk uploader, so storage already holds it when the uploader hears of it.
        AAIDUtil.asyncRequestAAID(application, AbstractActor.commonBackgroundQueue, new AAIDUtil.Callback() {
            @Override
            public void onRetrieveAAID(String aaid) {
                VolatileStorage.setAaid(aaid);
                Stage.stage().chunkUploader().aaidHasBeenRetrieved(aaid);
            }
        });
    }

    /**
     * Replaces only the reference; the Stage built at class load and its actors still exist.
     */
    public static void injectTestSingleton(StageInterface newSingleton) {
        stageSingleton = newSingleton;
    }

    // interface methods

    @Override public ActorSystemMonitorInterface systemMonitor() { return systemMonitorProxy; }
    @Override public ActorLoggerInterface logger() { return loggerProxy; }
    @Override public ActorTimerInterface timer() { return timerProxy; }
    @Override public ActorNetworkInterface network() { return networkProxy; }
    @Override public ActorChunkUploaderInterface chunkUploader() { return chunkUploaderProxy; }
    @Override public ActorFileUploaderInterface fileUploader() { return fileUploaderProxy; }
    @Override public ActorConfiguratorInterface configurator() { return configuratorProxy; }
    @Override public ActorTrackerInterface tracker() { return trackerProxy; }
    @Override public ActorPresenterInterface presenter() { return presenterProxy; }
    @Override public ActorInAppMsgInterface inAppMsg() { return inAppMsgProxy; }

    // actors

    private ActorSystemMonitorInterface systemMonitorProxy;
    /**
     * Assigned once in the constructor; the accessors above return these proxies, never the
     * wrapped actors.
     */
    private ActorLoggerInterface loggerProxy;
    private ActorTimerInterface timerProxy;
    private ActorNetworkInterface networkProxy;
    private ActorChunkUploaderInterface chunkUploaderProxy;
    private ActorFileUploaderInterface fileUploaderProxy;
    private ActorConfiguratorInterface configuratorProxy;
    private ActorTrackerInterface trackerProxy;
    private ActorPresenterInterface presenterProxy;
    private ActorInAppMsgInterface inAppMsgProxy;

}

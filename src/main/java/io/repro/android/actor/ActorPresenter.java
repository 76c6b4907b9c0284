/*
 * Holds the presenter's delegate and the Application it was given, and takes presentation and
 * precaching requests for in-app messages. Only two of its calls have an effect. Cancelling cache
 * downloads stops the background download in InAppMessageManager, and the auxiliary-content
 * timeout is passed on to ImageStore's image download timeout. The other entry points return
 * without doing anything.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.InAppMessageManager;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.model.InAppMessage;

import java.util.List;

public class ActorPresenter extends AbstractActor implements ActorPresenterInterface
{

    private Application application;

    private ActorPresenterDelegateInterface delegate;

    public interface ActorPresenterDelegateInterface {}

    @ActorOnly
    public void debut(ActorPresenterDelegateInterface theDelegate)
    {
        this.delegate = theDelegate;
    }

    @ActorOnly
    public void injectApplication(Application app)
    {
        this.application = app;
    }

    public void cleanPrecachedContentExceptCurrentCampaigns(List<InAppMessageProtocol> inAppMessageProtocols) {

    }

    public void registerForPresentationAndPrecacheContentFor(InAppMessageProtocol inAppMessageProtocol) {

    }

    public void present(InAppMessageProtocol inAppMessageProtocol) {

    }

    public void dismiss(InAppMessageProtocol inAppMessageProtocol) {

    }

    public void inAppMessageUiResponseReceived(InAppMessage.DismissalResponse response)
    {

    }

    public void cancelAllCacheDownloadTasks()
    {
        InAppMessageManager.getInstance().stopBackgroundDownload();
    }

    public void setAuxiliaryContentDownloadTimeout(long timeout)
    {
        // The timeout is set on ImageStore itself, not on this instance, so it applies to image
        // downloads started afterwards.
        ImageStore.setImageDownloadTimeout(timeout);
    }

    /* ActorPresenter-Delegate-Default */

    static class ActorPresenterDefaultDelegate implements ActorPresenterDelegateInterface {
    }

}

/*
 * Feeds install referrer broadcasts straight to the receiver. Checks that an AppboyIntegrator maps
 * the attribution onto the Appboy current user, and that a link reaches the SimpleLink handler
 * decoded.
 */
package io.jalvato.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.appboy.Appboy;
import com.appboy.AppboyUser;

import io.jalvato.JalvaTo;
import io.jalvato.integration.AppboyIntegrator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {
    private Application application;
    private final List<SimpleLink> links = new ArrayList<>();

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        JalvaTo.init(application, "demo");
        // The integrator list is static and survives between tests, so it is cleared before
        // exactly one integrator is registered.
        JalvaTo.integrators.clear();
        JalvaTo.integrators.add(new AppboyIntegrator());
        // The handler records links instead of opening them, so tests can count and inspect them.
        SimpleLink.setHandler((context, link) -> links.add(link));
    }

    private void receive(String referrer) {
        new InstallReferrerReceiver().onReceive(application,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
    }

    @Test
    public void attributionReachesAppboy() {
        receive("channel=facebook&campaign=spring&ad_group=g1&ad_creative=c1&content=banner&medium=cpc&term=shoes");

        AppboyUser user = Appboy.getInstance(application).getCurrentUser();
        // channel, campaign, ad_group and ad_creative become attribution fields, while content,
        // medium and term become custom attributes.
        assertEquals("facebook", user.attributionData.network);
        assertEquals("spring", user.attributionData.campaign);
        assertEquals("g1", user.attributionData.adGroup);
        assertEquals("c1", user.attributionData.creative);
        assertEquals("banner", user.customAttributes.get("content"));
        assertEquals("cpc", user.customAttributes.get("medium"));
        assertEquals("shoes", user.customAttributes.get("term"));
        // Without a link parameter the handler is not called.
        assertTrue(links.isEmpty());
    }

    @Test
    public void referredLinkReachesTheHandlerDecoded() {
        receive("channel=facebook&link=myapp%3A%2F%2Fproduct%2F42");

        assertEquals(1, links.size());
        // The percent-encoded link arrives decoded, with %3A%2F%2F turned back into the scheme
        // separator.
        assertEquals("myapp://product/42", links.get(0).getUri().toString());
    }
}

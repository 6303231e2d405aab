/*
 * Robolectric checks that the app starts in a usable state. The application Robolectric creates
 * must be a UserApp that UserApp.curApp() returns, and the pay manager singleton must be a
 * PayManager holding that same application as its context. The card screen must also inflate from
 * a plain intent. Because both tests use whatever application Robolectric builds for the module, a
 * different application class breaks the first test at once.
 */
package com.weltaria;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.evmerel.payment.JCardActivity;
import com.evmerel.payment.model.OrderInfo;
import com.weltaria.ad.PayManager;
import com.weltaria.ad.PayManagerTemplate;
import com.weltaria.common.UserApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppBootTest {

    @Test
    public void bootsWithUserAppAndInitialisedPayManager() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof UserApp);
        assertSame(RuntimeEnvironment.getApplication(), UserApp.curApp());
        PayManagerTemplate manager = PayManagerTemplate.getInstance();
        assertTrue(manager instanceof PayManager);
        assertSame(UserApp.curApp(), manager.getContext());
    }

    @Test
    public void cardScreenOpensFromItsIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JCardActivity.class);
        // The screen gets only an empty OrderInfo under the orderInfo extra, so this proves
        // setup() gets through creation with default order fields; ids are found by name through
        // MResource, so a renamed view fails here at run time.
        intent.putExtra("orderInfo", new OrderInfo());
        JCardActivity activity = Robolectric.buildActivity(JCardActivity.class, intent).setup().get();
        assertNotNull(activity.findViewById(com.vivo.sdkplugin.Utils.MResource.getIdByName(activity, "id", "card_number")));
        assertTrue(activity.findViewById(com.vivo.sdkplugin.Utils.MResource.getIdByName(activity, "id", "card_passwd")) instanceof EditText);
        assertTrue(activity.findViewById(com.vivo.sdkplugin.Utils.MResource.getIdByName(activity, "id", "submit_game_card")) instanceof Button);
    }
}

/*
 * Tests the service market against the test server. The category screen must show categories and
 * services, and a service added in edit mode becomes a favourite locally at once and on the server
 * later. A service sync must keep that favourite. The selector is given a filter and a callback,
 * and the test checks both which rows it lists and which model it hands back. The last test drives
 * DefaultItemTouchCallback directly with a RecyclerView that always reports it is computing
 * layout.
 */
package com.quaviro.sled.fragment;

import static bingo.touch.link.LightAppTest.find;
import static bingo.touch.link.LightAppTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.listitem.DcServiceListItemView;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import bingo.touch.link.LightAppTest;

/** The service market: categories and services from the server, favourites kept on the device and the server. */
@RunWith(RobolectricTestRunner.class)
public class ServiceMarketTest {

    @Test
    public void serviceMarketShowsCategoriesAndServices() throws Throwable {
        Activity main = TestApp.login();
        // Builds the category screen's intent with a null second argument and starts it directly
        // rather than through an action.
        Activity market = TestApp.start(ModuleApiManager.getDiscoveryApi().makeServiceCategoryActivityIntent(main, null));
        waitForText(market, "Office");
        waitForText(market, "Life");
        waitForText(market, "Leave request"); // recommended
        // edit the home page: add a service, then done
        ((View) market.findViewById(com.quaviro.sled.appmarket.R.id.tv_to_edit_app_market).getParent()).performClick();
        View tile = null;
        // The edit fragment is a child of the main fragment and is added asynchronously, so each
        // round looks it up again through the child fragment manager. Each round also advances the
        // main looper 50 ms and sleeps 50 ms, for up to 100 rounds, until the tile text appears.
        for (int i = 0; i < 100 && tile == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (android.support.v4.app.Fragment f : ((DcAppCategoryMainFragment) ((NormalFragmentActivity) market).getSupportFragmentManager().getFragments().get(0)).getChildFragmentManager().getFragments())
                if (f instanceof DcAppCategoryEditFragment && f.getView() != null)
                    tile = find(f.getView(), TextView.class, "Cantee..."); // names are cut to 6
            // Real sleep between rounds so work from other threads can post back.
            Thread.sleep(50);
        }
        // Climbs from the tile's label to the first ancestor that holds the view tagged
        // item_image_root_view, which is the tile's click target. If no tile was found, tile is
        // null here and this throws.
        while (tile.findViewWithTag("item_image_root_view") == null)
            tile = (View) tile.getParent();
        tile.findViewWithTag("item_image_root_view").performClick();
        // OK commits the edit; the local model is flagged as favourite at once, and the server is
        // updated later.
        market.findViewById(com.quaviro.sled.appmarket.R.id.ok_view).performClick();
        assertTrue(ServiceModel.getById("svc-meal").isFavorite());
        // Polls the server's service list, up to 20, until svc-meal reports favourite; returns
        // false while it is missing or not yet flagged.
        BlogMainFragmentTest.waitFor("the favourite on the server", 20, () -> {
            for (ServiceModel service : com.quaviro.sled.http.DcServiceApi.Instance.getServiceList().blockingFirst().getData())
                if (service.getId().equals("svc-meal"))
                    return service.isFavorite();
            return false;
        });
        // A sync fetches the services again, and it must not clear the favourite set on the
        // device.
        ModuleApiManager.getDiscoveryApi().syncService();
        assertTrue("a sync keeps the favourite", ServiceModel.getById("svc-meal").isFavorite());
    }

    @Test
    public void serviceSelectorHandsBackThePickedService() throws Throwable {
        Activity main = TestApp.login();
        // Syncs first so the selector has local service models to list.
        ModuleApiManager.getDiscoveryApi().syncService();
        // Done before the selector is started, so the activity taken next below is the one the
        // selector starts.
        LightAppTest.forgetStarted(null);
        // A one-element array lets the callback lambda store the picked model, because a lambda
        // can only capture effectively final locals.
        final ServiceModel[] picked = {null};
        // The filter keeps only services whose getRecommend() is 0, so a recommended service such
        // as "Leave request" must be left out.
        ModuleApiManager.getDiscoveryApi().startServiceSelectorActivity(main, "Pick", (activity, model) -> picked[0] = model,
                model -> model.getRecommend() == 0);
        Activity selector = TestApp.start(TestApp.nextStartedActivity(5));
        waitForText(selector, "Pick");
        View row = waitForText(selector, "Canteen menu");
        assertNull("filtered out", find(selector.getWindow().getDecorView(), TextView.class, "Leave request"));
        // Climbs from the matched text to its row view, whose itemView carries the click that
        // hands the model back.
        while (!(row instanceof DcServiceListItemView))
            row = (View) row.getParent();
        ((DcServiceListItemView) row).itemView.performClick();
        assertEquals("svc-meal", picked[0].getId());
    }

    /** A dragged home tile cleared while its list is laying out is shown at its normal size and height again. */
    @Test
    public void aDraggedTileClearedDuringALayoutIsRestored() {
        // isComputingLayout always returns true, so clearView takes its during-layout path.
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean isComputingLayout() {
                return true;
            }
        };
        // The move listener does nothing; only the selection and clear callbacks are exercised.
        DefaultItemTouchCallback callback = new DefaultItemTouchCallback((recyclerView, source, target) -> { });
        // An empty anonymous subclass, because ViewHolder is abstract.
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(new View(list.getContext())) { };
        callback.onSelectedChanged(holder, ItemTouchHelper.ACTION_STATE_DRAG);
        // Clearing must bring the holder back to scale 1 and elevation 0, even though the list
        // claims to be mid-layout.
        callback.clearView(list, holder);
        assertEquals(1f, holder.itemView.getScaleX(), 0f);
        assertEquals(0f, holder.itemView.getElevation(), 0f);
    }
}

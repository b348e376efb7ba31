/*
 * Covers the near-me screen and the store screens it leads to. A located user sees nearby stores
 * listed with distances and map markers. From there the user opens a store profile with its
 * details, contact actions and one opinion, and asks for a walking route on a full map. Each test
 * starts on NearMeActivity, opened from the branches menu. Lists, profiles and routes load in the
 * background, so tests wait for progress bars to be gone or for the result to appear.
 */
package com.weltevan.netspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.weltevan.netspot.activities.BranchesActivity;
import com.weltevan.netspot.activities.FullMapActivity;
import com.weltevan.netspot.activities.NearMeActivity;
import com.weltevan.netspot.activities.StoreProfileActivity;
import com.weltevan.netspot.toasts.ToastsMessages;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class StoresTest extends AppTestBase {

    @Before
    public void userOpensNearMe() {
        signedUp("Ana", "ana@example.com");
        launch();
        shadowOf(current(BranchesActivity.class)).clickMenuItem(R.id.action_near_me);
        follow();
        current(NearMeActivity.class);
    }

    /**
     * The map fragment is found by id on whatever screen is current, so this works for both the
     * near-me map and the full map.
     */
    private GoogleMap map(int fragmentId) {
        return ((SupportMapFragment) ((FragmentActivity) screen.get()).getSupportFragmentManager().findFragmentById(fragmentId)).getMap();
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    /**
     * A reading accurate to 20 m starts the search; the list is ready once the progress bar is
     * GONE.
     */
    private void nearStoresListed() {
        locatedAt(40.4168, -3.7038, 20);
        until(() -> view(R.id.near_me_progressbar).getVisibility() == View.GONE);
    }

    private void openStore(String name) {
        nearStoresListed();
        row(R.id.near_me_recyclerview, name).performClick();
        follow();
        current(StoreProfileActivity.class);
        // The profile fills in after the screen opens, so fields are read only once its progress
        // bar is gone.
        until(() -> view(R.id.store_profile_progressbar).getVisibility() == View.GONE);
    }

    @Test
    public void nearMeListsTheStoresAroundWithDistancesAndMarkers() {
        nearStoresListed();

        View cafe = row(R.id.near_me_recyclerview, "Café del Sol");
        // The address line joins the store address and the distance from the user's position, here
        // 27 m.
        assertEquals("Calle Mayor 1 - 27m", ((TextView) cafe.findViewById(R.id.near_me_address_textview)).getText().toString());
        assertEquals("Café gratis con tu primera consumición", ((TextView) cafe.findViewById(R.id.near_me_message_textview)).getText().toString());
        assertNotNull(row(R.id.near_me_recyclerview, "Hotel Prado"));
        // A store with no message of its own shows its net's name
        assertNotNull(row(R.id.near_me_recyclerview, "FarmaciaArenal"));
        assertNull(row(R.id.near_me_recyclerview, "Panadería Triana"));
        // Four markers are expected, and the camera is centred on the latitude of the location
        // reading.
        assertEquals(4, map(R.id.near_me_map).getMarkers().size());
        assertEquals(40.4168, map(R.id.near_me_map).getCameraTarget().latitude, 1e-9);

        row(R.id.near_me_recyclerview, "Café del Sol").performClick();
        follow();
        Intent profile = current(StoreProfileActivity.class).getIntent();
        // The profile intent carries the store's id, icon type and coordinates together with the
        // user's position.
        assertEquals(1, profile.getIntExtra("Store_Id", -1));
        assertEquals("Bar", profile.getStringExtra("icon"));
        assertEquals(40.4169, profile.getDoubleExtra("Store_Latitude", 0), 1e-9);
        assertEquals(-3.7038, profile.getDoubleExtra("User_Longitude", 0), 1e-9);
    }

    @Test
    public void aFixThatComesBeforeTheMapHasLoadedIsSearchedFromAndShown() {
        // The activity is only created here, so the location reading arrives before start and
        // resume, before the map is ready. The test checks that the search still uses that early
        // reading and centres the map on it.
        screen = Robolectric.buildActivity(NearMeActivity.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(20);
        current(NearMeActivity.class).onLocationChanged(fix);
        screen.start().resume().visible();

        until(() -> view(R.id.near_me_progressbar).getVisibility() == View.GONE);
        assertNotNull(row(R.id.near_me_recyclerview, "Café del Sol"));
        assertEquals(40.4168, map(R.id.near_me_map).getCameraTarget().latitude, 1e-9);
    }

    @Test
    public void theMapArrowShrinksAndGrowsTheMap() {
        View map = view(R.id.map_layout);
        View list = view(R.id.near_me_recyclerview_relativelayout);

        // The weights are read after 500 ms of clock. The first click gives 0.1 to the map and 0.9
        // to the list, and the second restores 0.55 and 0.45; each pair sums to 1.
        click(R.id.near_me_arrow_imageview);
        advance(500);
        assertEquals(0.1f, ((LinearLayout.LayoutParams) map.getLayoutParams()).weight, 1e-6);
        assertEquals(0.9f, ((LinearLayout.LayoutParams) list.getLayoutParams()).weight, 1e-6);

        click(R.id.near_me_arrow_imageview);
        advance(500);
        assertEquals(0.55f, ((LinearLayout.LayoutParams) map.getLayoutParams()).weight, 1e-6);
        assertEquals(0.45f, ((LinearLayout.LayoutParams) list.getLayoutParams()).weight, 1e-6);
    }

    @Test
    public void noStoreNearOrAServerErrorLeaveTheListEmpty() {
        // With no store around the position, the list's adapter stays unset rather than holding an
        // empty list.
        locatedAt(43.0, -9.5, 20);
        until(() -> view(R.id.near_me_progressbar).getVisibility() == View.GONE);
        assertNull(this.<android.support.v7.widget.RecyclerView>view(R.id.near_me_recyclerview).getAdapter());

        // After server.reset() the same search is refused; the server's message is shown as a
        // toast, and the progress bar is hidden.
        server.reset();
        open(NearMeActivity.class, new Intent());
        locatedAt(40.4168, -3.7038, 20);
        untilToast("No tienes permiso para hacer esto");
        assertEquals(View.GONE, view(R.id.near_me_progressbar).getVisibility());
    }

    @Test
    public void storeProfileShowsTheStoreAndStartsItsActions() {
        openStore("Café del Sol");

        assertEquals("Café del Sol", text(R.id.store_name_textview));
        assertEquals("Bar", text(R.id.store_type_textview));
        assertEquals("915550101", text(R.id.store_phone_textview));
        assertEquals("Calle Mayor 1, 28013 Madrid", text(R.id.store_address_textview));
        // Day fields show opening hours, or "cerrado" for a day the store is closed.
        assertEquals("08:00-23:00", text(R.id.store_friday_textview));
        assertEquals("cerrado", text(R.id.store_sunday_textview));
        // The image arrives separately, so the test waits for a bitmap before checking its 120 px
        // width.
        until(() -> this.<ImageView>view(R.id.store_image_imageview).getDrawable() instanceof BitmapDrawable);
        assertEquals(120, ((BitmapDrawable) this.<ImageView>view(R.id.store_image_imageview).getDrawable()).getBitmap().getWidth());

        // The phone and web icons start outside activities with tel: and http: data, which are
        // collected in outside in click order.
        click(R.id.phone_icon);
        click(R.id.web_icon);
        follow();
        assertEquals("tel:915550101", outside.get(0).getDataString());
        assertEquals("http://www.cafedelsol.example", outside.get(1).getDataString());
        // With activity checking on, no installed app handles the address intent, so the
        // not-installed toast is shown.
        shadowOf(app).checkActivities(true);
        click(R.id.address_icon);
        assertEquals(ToastsMessages.NOTINSTALLED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeWithoutScheduleOrAddressHidesThoseSections() {
        openStore("Galería Lumen");

        // A store with no schedule or address hides the time indicator, the day rows, the address
        // and the like icon, but its bio is still shown.
        assertEquals(View.GONE, view(R.id.time_indicator_imageview).getVisibility());
        assertEquals(View.GONE, view(R.id.store_monday_textview).getVisibility());
        assertEquals(View.GONE, view(R.id.store_address_textview).getVisibility());
        assertEquals(View.GONE, view(R.id.like_imageview).getVisibility());
        assertEquals("Arte contemporáneo", text(R.id.store_bio_textview));
    }

    @Test
    public void storeProfileTakesOneReview() {
        openStore("Hotel Prado");

        // An empty opinion is refused before anything is sent. Once one opinion is accepted, any
        // further one is refused on the phone.
        click(R.id.store_review_button);
        assertEquals(ToastsMessages.REVIEWNOTMESSAGE, ShadowToast.getTextOfLatestToast());
        type(R.id.store_review_edittext, "Habitaciones muy tranquilas");
        click(R.id.store_review_button);
        untilToast("¡Gracias por tu opinión!");
        click(R.id.store_review_button);
        assertEquals(ToastsMessages.REVIEWALREADYSENT, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routeShowsTheWalkToTheStore() {
        openStore("Hotel Prado");
        click(R.id.store_route_button);
        follow();
        current(FullMapActivity.class);

        // The route is drawn some time after the map opens, so the test waits for the first
        // polyline.
        until(() -> !map(R.id.full_map).getPolylines().isEmpty());
        assertEquals("Hotel Prado", map(R.id.full_map).getMarkers().get(0).getTitle());
        List<LatLng> route = map(R.id.full_map).getPolylines().get(0).getPoints();
        // The walk has three points: it starts at the user's position, ends at the hotel, and its
        // middle point keeps the start latitude and the end longitude, making an L-shaped path.
        assertEquals(3, route.size());
        assertEquals(40.4168, route.get(0).latitude, 1e-5);
        assertEquals(-3.7038, route.get(0).longitude, 1e-5);
        assertEquals(40.4147, route.get(2).latitude, 1e-5);
        assertEquals(-3.6990, route.get(2).longitude, 1e-5);
        assertTrue(route.get(1).latitude == route.get(0).latitude && route.get(1).longitude == route.get(2).longitude);
    }
}

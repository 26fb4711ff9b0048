/*
 * Tests the stations tab against the server: the nearby list sorted and measured from the device's
 * position, reserving, favouriting, navigating, the refusals without location or sign-in, and
 * cancelling favourites. Location lives in Util's static latitude and longitude, which the app
 * fills from the GPS fix, and the tests reset it around each run. placeDevice must come before
 * launch or signIn so that the fix and permission already exist when the app starts; open then
 * waits for the list, and click drains the main Looper so each step's results land before the next
 * check.
 */
package com.torrerex.hnem.electric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.torrerex.hnem.electric.activity.AboutStopActivity;
import com.torrerex.hnem.electric.activity.MainActivity;
import com.torrerex.hnem.electric.adapter.PileAdapter;
import com.torrerex.hnem.electric.adapter.SearchAdapter;
import com.torrerex.hnem.electric.utils.Util;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A ListView only makes child views for rows that fit on screen, so on a shorter screen
 * getChildCount would stay below 4 and open would never see the row count it waits for.
 */
@Config(qualifiers = "h1000dp") // tall enough for every station row
public class StationsTest extends AppTest {

    /** 岳麓山大学城充电站 (station 4, slow piles only); 长沙火车站充电站 is about 7.3 km from it. */
    private static final double LAT = 28.1730, LON = 112.9430;

    /**
     * Resetting before each test as well stops a fix left by an earlier test from making the later
     * asserts on LAT pass without the app reading a location.
     */
    @Before
    @After // the location is static: leave none behind for other test classes
    public void noLocation() {
        Util.currentlatitude = 0;
        Util.currentlongitude = 0;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /**
     * Grants the permission and sets the last known GPS fix; tests that skip it take the path
     * where the app has no position and asks for permission.
     */
    private static void placeDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LAT, LON));
    }

    /** Opens the stations tab (or its favourites) and waits for rows from the given adapter. */
    private static ListView open(MainActivity main, int tab, Class<?> adapter, int rows) {
        // The wait checks both adapter type and exact child count because the tab switch can leave
        // the previous adapter's rows in place: the favourites test waits for 4 PileAdapter rows
        // and then for 3 SearchAdapter rows in the same list.
        main.findViewById(tab).performClick();
        ListView list = main.findViewById(R.id.station_list);
        await("rows", () -> {
            // Advancing the main Looper's clock between polls runs posted layout passes and
            // delayed tasks, without which the child count would not change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // lets the list lay out
            return adapter.isInstance(list.getAdapter()) && list.getChildCount() == rows;
        });
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the tap runs whatever the click posts to the main thread, such as toasts,
     * dialogs or activity starts, before the caller checks for them.
     */
    private static void click(View row, int id) {
        row.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nearbyListSortedAndMeasuredFromDeviceLocation() {
        placeDevice();
        MainActivity main = launch().get();
        ListView list = open(main, R.id.tab_station, PileAdapter.class, 4);
        assertEquals(LAT, Util.currentlatitude, 1e-9);
        assertEquals(LON, Util.currentlongitude, 1e-9);
        assertEquals("岳麓山大学城充电站", text(list.getChildAt(0), R.id.pile_title));
        // Row 0 is the station at the device's own coordinates, so its distance is 0.0km; row 3
        // only has to start with 7.3 because the digits after that are not fixed here.
        assertEquals("0.0km", text(list.getChildAt(0), R.id.pile_distance));
        assertEquals("长沙火车站充电站", text(list.getChildAt(3), R.id.pile_title));
        assertTrue(text(list.getChildAt(3), R.id.pile_distance).matches("7\\.3\\d*km"));
        // A second fix delivered to listeners must move Util's latitude too, which shows the app
        // keeps listening after reading the first one.
        shadowOf(locationManager()).simulateLocation(at(28.1941, 113.0137));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(28.1941, Util.currentlatitude, 1e-9);
    }

    @Test
    public void reserveFromNearbyListOpensStopPage() throws Exception {
        registerUser("13930000001", "secret1");
        placeDevice();
        MainActivity main = signIn("13930000001", "secret1");
        View row = open(main, R.id.tab_station, PileAdapter.class, 4).getChildAt(0);
        // Station 4 has slow piles only, so the quick button refuses while the slow one opens the
        // stop page and records the station in Util.synchronizationBean.
        click(row, R.id.pile_quick);
        awaitToast("没有可用的快充电桩，无法预约");
        click(row, R.id.pile_slow);
        await("stop page", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(AboutStopActivity.class);
        assertEquals("岳麓山大学城充电站", Util.synchronizationBean.getStationName());
    }

    @Test
    public void favouriteOnceThenAlreadyFavourite() throws Exception {
        registerUser("13930000002", "secret2");
        MainActivity main = signIn("13930000002", "secret2");
        View row = open(main, R.id.tab_station, PileAdapter.class, 4).getChildAt(0);
        click(row, R.id.pile_item_collection);
        awaitToast("收藏成功");
        // The second tap on the same row must be refused rather than add the station twice.
        click(row, R.id.pile_item_collection);
        awaitToast("您已经收藏过啦");
    }

    @Test
    public void navigateClosesWaitDialogWhenRouteIsReported() {
        placeDevice();
        MainActivity main = launch().get();
        View row = open(main, R.id.tab_station, PileAdapter.class, 4).getChildAt(3);
        // The wait dialog shows at once, while AMapNavi posts its route result to the main Looper,
        // so the dialog only closes once that post runs on idle.
        row.findViewById(R.id.pile_item_navigation).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wait.isShowing());
        // The route length is the straight line from the device to row 3's station: about 2.35 km
        // north and 6.94 km east give about 7.3 km, matching row 3's distance.
        float[] metres = new float[1];
        Location.distanceBetween(LAT, LON, 28.1941, 113.0137, metres);
        assertEquals(metres[0], AMapNavi.getInstance(main).getLastRouteLength(), 1);
    }

    @Test
    public void withoutLocationOrSignInTheStationJobsRefuse() {
        MainActivity main = launch().get();
        View row = open(main, R.id.tab_station, PileAdapter.class, 4).getChildAt(0);
        // With no permission granted the app asks for fine location as soon as it launches.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        click(row, R.id.pile_item_navigation);
        awaitToast("定位失败，无法导航");
        click(row, R.id.pile_slow);
        awaitToast("您尚未登录，无法使用服务");
        // The slow-pile tap already showed the same sign-in toast, so without this reset the
        // favourites check below would pass even if that tab showed nothing.
        ShadowToast.reset();
        main.findViewById(R.id.station_txt_collection).performClick();
        assertEquals("您尚未登录，无法使用服务", ShadowToast.getTextOfLatestToast());
        placeDevice();
        // Feeding the grant back after placeDevice must make the app read the fix at that point,
        // not only at launch.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(LAT, Util.currentlatitude, 1e-9);
    }

    @Test
    public void favouritesListTapCancelsThatFavourite() throws Exception {
        registerUser("13930000003", "secret3");
        MainActivity main = signIn("13930000003", "secret3");
        // Favourites are added straight on the server with the signed-in token, so the list shows
        // stations 1 to 3 in that order and 橘子洲停车场充电站, added last, is row 2.
        String add = "/api/app/user/favorite/add?token=" + Util.configBean.getToken();
        post(add, "stationId", "1");
        post(add, "stationId", "2");
        post(add, "stationId", "3");
        // The favourites button sits on the stations tab, so that tab is opened first.
        open(main, R.id.tab_station, PileAdapter.class, 4);
        ListView list = open(main, R.id.station_txt_collection, SearchAdapter.class, 3);
        assertEquals("橘子洲停车场充电站", text(list.getChildAt(2), R.id.collection_item_content));
        list.getChildAt(0).findViewById(R.id.rl_collection_item_bg).performClick();
        list.getChildAt(1).findViewById(R.id.rl_collection_item_bg).performClick();   // before the first answer
        awaitToast("取消成功");
        // Both quick taps must each cancel their own station, leaving only the third row on screen
        // and one favourite on the server.
        await("rows gone", () -> list.getChildCount() == 1);
        assertEquals("橘子洲停车场充电站", text(list.getChildAt(0), R.id.collection_item_content));
        assertEquals(1, post("/api/app/user/favorite/list?token=" + Util.configBean.getToken())
                .getJSONArray("content").size());
    }
}

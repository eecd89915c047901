/*
 * Builds a tiny offline graph with the GraphHopper importer in a temporary folder and hands it to
 * GraphHopperRoutingService through setMapsforgeFile. It then checks an asynchronous route request
 * and a road-name lookup against the two named ways. The service must be set up in order: Init,
 * then sharedInstance, then setMapsforgeFile, before any request. A second test gives a new
 * instance an empty folder for a map marked separate and expects a not-loaded failure.
 */
package routing.graphhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EncodingManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import map.models.GraphHopperMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import routing.ManeuverTurnType;
import routing.OnRoutingCompletedListener;
import routing.RoutingService;
import routing.mapquest.models.ManeuverIQ;
import routing.mapquest.models.RouteIQ;

/**
 * A graph built from a small map: Odos A runs east, then Odos B north.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphHopperRoutingServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Nodes 1 to 3 lie on latitude 40.630 and form Odos A eastwards; nodes 3 to 5 lie on longitude
     * 22.940 and form Odos B northwards. The file is imported for car and the importer is closed,
     * so the service can then open the same directory.
     */
    private File buildGraph() throws Exception {
        File osm = folder.newFile("small.osm");
        try (FileWriter writer = new FileWriter(osm)) {
            writer.write("<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
                    + "<node id='1' lat='40.630' lon='22.930'/><node id='2' lat='40.630' lon='22.935'/>"
                    + "<node id='3' lat='40.630' lon='22.940'/><node id='4' lat='40.635' lon='22.940'/>"
                    + "<node id='5' lat='40.639' lon='22.940'/>\n"
                    + "<way id='10'><nd ref='1'/><nd ref='2'/><nd ref='3'/><tag k='highway' v='residential'/><tag k='name' v='Odos A'/></way>\n"
                    + "<way id='11'><nd ref='3'/><nd ref='4'/><nd ref='5'/><tag k='highway' v='residential'/><tag k='name' v='Odos B'/></way>\n"
                    + "</osm>\n");
        }
        File graph = new File(folder.getRoot(), "graph");
        GraphHopper importer = new GraphHopper().forDesktop();
        importer.setOSMFile(osm.getAbsolutePath());
        importer.setGraphHopperLocation(graph.getAbsolutePath());
        importer.setEncodingManager(new EncodingManager("car"));
        // CH preparation is turned off, so the import builds only the base graph.
        importer.setCHEnable(false);
        importer.importOrLoad();
        importer.close();
        return graph;
    }

    @Test
    public void offlineRouteAndRoadName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File graph = buildGraph();
        GraphHopperRoutingService.Init(context);
        GraphHopperRoutingService service = GraphHopperRoutingService.sharedInstance();
        service.setMapsforgeFile(new GraphHopperMap(), graph);

        final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        // The start lies just off node 1 and the end just short of node 5; credentials are empty
        // and every avoid flag is false, since routing runs on the local graph.
        service.requestRoute("", new LatLng(40.6301, 22.9302), new LatLng(40.6388, 22.9401), null, false, false, false,
                RoutingService.RoutingLanguage.en, RoutingService.RoutingUnitSystem.metric, RoutingService.RoutingMode.fastest,
                new OnRoutingCompletedListener<GHResponse>() {
                    public void onRoutingSucceeded(GHResponse response, String credentials, RoutingService<GHResponse> routingService) {
                        answers.add(response);
                    }

                    public void onRoutingFailed(String error) {
                        answers.add(error);
                    }
                });
        // The route answers on another thread; a 20-second poll waits for it, and a null or an
        // error String fails the instanceof check with the value as the message.
        Object answer = answers.poll(20, TimeUnit.SECONDS);
        assertTrue(String.valueOf(answer), answer instanceof GHResponse);

        RouteIQ route = service.convertToBaseRouteResponse((GHResponse) answer).route;
        // about 830 m east, then 970 m north
        assertEquals(1.8, route.distance, 0.05);
        List<ManeuverTurnType> turns = new ArrayList<>();
        for (ManeuverIQ maneuver : route.legs.get(0).maneuvers)
            turns.add(maneuver.turnType);
        // Heading east on Odos A and then north on Odos B is a left turn at node 3.
        assertEquals(ManeuverTurnType.STRAIGHT, turns.get(0));
        assertEquals(ManeuverTurnType.LEFT, turns.get(1));
        // The turn's narrative must end with the road name wrapped in strong tags.
        assertTrue(route.legs.get(0).maneuvers.get(1).narrative, route.legs.get(0).maneuvers.get(1).narrative.endsWith("<strong>Odos B</strong>"));
        // The route's last location matches the requested end latitude to 0.0005 degrees, about 55
        // m.
        assertEquals(40.6388, route.locations.get(1).latLng.getLatitude(), 0.0005);

        final BlockingQueue<String> names = new ArrayBlockingQueue<>(1);
        // The point lies on Odos B, between nodes 3 and 4.
        service.showRoadName(context, new LatLng(40.6351, 22.9401), new GraphHopperRoutingService.OnRoadNameAcquiredListener() {
            public void onRoadNameAcquisitionSuccess(String name) {
                names.add(name);
            }

            public void onRoadNameAcquisitionFailure(GraphHopperRoutingService.RoadNameAcquisitionResult err) {
                names.add(err.name());
            }
        });
        // The loop idles the main looper between short polls, so a result posted there is
        // delivered; 500 rounds of 10 ms cap the wait at about five seconds.
        String name = null;
        for (int i = 0; i < 500 && name == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            name = names.poll(10, TimeUnit.MILLISECONDS);
        }
        assertEquals("Odos B", name);
    }

    @Test
    public void separateMapWithoutItsModeFilesIsNotLoaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A new instance, not the shared one, so the graph loaded by the other test has no effect
        // here.
        GraphHopperRoutingService service = new GraphHopperRoutingService(context);
        GraphHopperMap map = new GraphHopperMap();
        map.setSeparate(true);
        // The folder is empty, so a separate map finds none of its files and stays unloaded;
        // results is read with no waiting, so the failure must arrive on the calling thread.
        service.setMapsforgeFile(map, folder.newFolder("graph"));

        final List<String> results = new ArrayList<>();
        service.showRoadName(context, new LatLng(40.6351, 22.9401), new GraphHopperRoutingService.OnRoadNameAcquiredListener() {
            public void onRoadNameAcquisitionSuccess(String name) {
                results.add(name);
            }

            public void onRoadNameAcquisitionFailure(GraphHopperRoutingService.RoadNameAcquisitionResult err) {
                results.add(err.name());
            }
        });
        assertEquals("[FAILURE_MAP_FILE_NOT_LOADED]", results.toString());
    }
}

/*
 * Stand-in for the venues service (FollowClient.venuesBaseUrl):
 *   GET /api/venues/nearby?lat=&lng=&radius=   venues within radius metres, nearest first
 */
package standin

import org.json.JSONArray
import org.json.JSONObject

class VenuesServer(data: JSONObject) : StandInServer() {
    private val catalog = Catalog(data)

    init {
        route("GET", "/api/venues/nearby") { req ->
            val lat = req.query["lat"]?.toDoubleOrNull()
            val lng = req.query["lng"]?.toDoubleOrNull()
            if (lat == null || lng == null) return@route Reply(400, fail("lat/lng required"))
            val radius = req.query["radius"]?.toDoubleOrNull() ?: 5000.0
            val near = catalog.venues
                .map { it to distanceM(lat, lng, it.lat, it.lng) }
                .filter { it.second <= radius }
                .sortedBy { it.second }
            Reply(200, ok { put("venues", JSONArray(near.map { (v, d) -> catalog.venueJson(v, d) })) })
        }
    }
}

/*
 * Stand-in for the referee service (CourtsClient, ScoreClient, FollowClient.refereeBaseUrl):
 *   GET  /api/courts?code=                    courts of a tournament
 *   GET  /api/current-matchup?code=&court=    the court's matchup and score
 *   GET  /api/venues?limit=&q=&having=1&lat=&lng=   venues by name, live ones, by distance
 *   POST /api/recorder/discover {lat,lng,court}     the nearest venue with a live match within
 *                                                    DISCOVER_RADIUS_M, and that match
 */
package standin

import org.json.JSONArray
import org.json.JSONObject

class RefereeServer(data: JSONObject) : StandInServer() {
    private val catalog = Catalog(data)

    init {
        route("GET", "/api/courts") { req ->
            val t = catalog.tournament(req.query["code"])
                ?: return@route Reply(404, fail("没有比赛码 ${req.query["code"]}"))
            Reply(200, ok {
                put("courts", JSONArray(t.courts))
                put("tournament", JSONObject().put("name", t.name).put("access_code", t.code))
            })
        }
        route("GET", "/api/current-matchup") { req ->
            val t = catalog.tournament(req.query["code"])
                ?: return@route Reply(404, fail("没有比赛码 ${req.query["code"]}"))
            val court = req.query["court"]?.toIntOrNull()
            val m = t.matchups.firstOrNull { it.court == court }
                ?: return@route Reply(200, fail("场地 $court 暂无对阵"))
            Reply(200, ok { put("matchup", matchupJson(m)) })
        }
        route("GET", "/api/venues") { req ->
            val q = req.query["q"].orEmpty().trim()
            val lat = req.query["lat"]?.toDoubleOrNull()
            val lng = req.query["lng"]?.toDoubleOrNull()
            val limit = req.query["limit"]?.toIntOrNull() ?: 50
            val found = catalog.venues
                .filter { q.isEmpty() || it.name.contains(q) || it.address.contains(q) }
                .filter { req.query["having"] != "1" || catalog.liveCount(it.id) > 0 }
                .map { v -> v to if (lat != null && lng != null) distanceM(lat, lng, v.lat, v.lng) else null }
                .sortedBy { it.second ?: 0.0 }
                .take(limit)
            Reply(200, ok {
                put("venues", JSONArray(found.map { (v, d) -> catalog.venueJson(v, d).put("live_count", catalog.liveCount(v.id)) }))
            })
        }
        route("POST", "/api/recorder/discover") { req ->
            val body = req.json()
            val lat = body.getDouble("lat")
            val lng = body.getDouble("lng")
            val court = body.optInt("court", 0)
            val near = catalog.venues
                .filter { catalog.liveCount(it.id) > 0 }
                .map { it to distanceM(lat, lng, it.lat, it.lng) }
                .filter { it.second <= DISCOVER_RADIUS_M }
                .minByOrNull { it.second }?.first
                ?: return@route Reply(200, fail("附近没有进行中的比赛"))
            val t = catalog.tournaments.first { t -> t.venueId == near.id && t.matchups.any { it.live } }
            val live = t.matchups.filter { it.live }
            val m = live.firstOrNull { it.court == court } ?: live.first()
            Reply(200, ok {
                put("venue", catalog.venueJson(near, distanceM(lat, lng, near.lat, near.lng)))
                put("tournament", JSONObject().put("access_code", t.code).put("name", t.name))
                put("matchup", JSONObject().put("id", m.json.optString("id")).put("match_no", m.json.optInt("match_no"))
                    .put("court", m.court).put("status", m.json.optString("status")))
                put("courts", JSONArray(t.courts))
            })
        }
    }

    private fun matchupJson(m: Catalog.Matchup): JSONObject = JSONObject(m.json.toString())
        .put("court", m.court)
        .put("server", JSONObject().put("name", m.json.optString("server")))

    companion object {
        const val DISCOVER_RADIUS_M = 500.0
    }
}

/*
 * The stand-in servers' view of their data file: venues with coordinates, tournaments with an
 * access code, a venue and per court the current matchup. A matchup whose status is "playing"
 * is a live match.
 */
package standin

import org.json.JSONObject

class Catalog(private val data: JSONObject) {
    class Venue(val id: Int, val name: String, val address: String, val lat: Double, val lng: Double)
    class Matchup(val court: Int, val json: JSONObject) {
        val live: Boolean get() = json.optString("status") == "playing"
    }
    class Tournament(val code: String, val name: String, val venueId: Int, val matchups: List<Matchup>) {
        val courts: List<Int> get() = matchups.map { it.court }.sorted()
    }

    val venues: List<Venue> = data.optJSONArray("venues").objects().map {
        Venue(it.getInt("id"), it.getString("name"), it.optString("address"), it.getDouble("lat"), it.getDouble("lng"))
    }

    val tournaments: List<Tournament> = data.optJSONArray("tournaments").objects().map { t ->
        val courts = t.optJSONObject("courts") ?: JSONObject()
        Tournament(t.getString("access_code"), t.optString("name"), t.optInt("venue_id"),
            courts.keys().asSequence().map { Matchup(it.toInt(), courts.getJSONObject(it)) }.sortedBy { it.court }.toList())
    }

    fun tournament(code: String?): Tournament? = tournaments.firstOrNull { it.code == code }

    fun liveCount(venueId: Int): Int =
        tournaments.filter { it.venueId == venueId }.sumOf { t -> t.matchups.count { it.live } }

    fun venueJson(v: Venue, distanceM: Double?): JSONObject = JSONObject()
        .put("id", v.id).put("name", v.name).put("address", v.address)
        .put("lat", v.lat).put("lng", v.lng)
        .put("distance", distanceM?.let { Math.round(it) } ?: JSONObject.NULL)
}

fun org.json.JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

package com.belnolio.mycloudplayer.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Find in the queue and in lists: a cyclic search that starts after the last hit. */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    private static JSONObject track(String title, String genre, String username) throws Exception {
        return new JSONObject().put("title", title).put("genre", genre)
                .put("user", new JSONObject().put("username", username).put("full_name", ""));
    }

    @Test
    public void trackSearchStartsAfterTheLastHitAndWraps() throws Exception {
        ArrayList<JSONObject> queue = new ArrayList<>();
        queue.add(track("Night Drive", "House", "mira"));
        queue.add(track("Morning", "Ambient", "ole"));
        queue.add(track("Noon", "House", "NIGHTOWL"));
        queue.add(track("Dusk", "Techno", "ana"));

        // A start of -1 searches from index 0.
        assertEquals(0, JsonUtils.FindTrackPosition("night", queue, -1));
        // the next search goes on from the hit: the username matches, case-insensitively
        assertEquals(2, JsonUtils.FindTrackPosition("night", queue, 0));
        // and wraps around to the start
        assertEquals(0, JsonUtils.FindTrackPosition("night", queue, 2));
        // the genre counts too
        assertEquals(3, JsonUtils.FindTrackPosition("techno", queue, 0));
        // With no match anywhere the result is -1.
        assertEquals(-1, JsonUtils.FindTrackPosition("jazz", queue, 0));

        // the list form skips entries without a user and goes on
        JSONArray list = new JSONArray().put(new JSONObject().put("title", "x")).put(track("Y", "", "night"));
        assertEquals(1, JsonUtils.FindTrackPosition("night", list, -1));
    }

    @Test
    public void userSearchTriesTheNamesThenCityAndCountry() throws Exception {
        JSONArray users = new JSONArray()
                .put(new JSONObject().put("username", "mira").put("city", "Oslo").put("country", "Norway"))
                .put(new JSONObject().put("username", "ole").put("permalink", "ole-oslo").put("country", "Denmark"));
        // Starting after index 1 wraps to index 0, where the city matches.
        assertEquals(0, JsonUtils.FindUserPosition("oslo", users, 1));
        // The permalink "ole-oslo" counts as a name.
        assertEquals(1, JsonUtils.FindUserPosition("oslo", users, 0));
        assertEquals(1, JsonUtils.FindUserPosition("denmark", users, 1));
        assertEquals(-1, JsonUtils.FindUserPosition("rome", users, 0));
    }
}

/*
 * Checks that chained puts of a string and a long come out as one JSON object typed
 * application/json, by parsing the produced bytes back with Gson rather than inspecting the
 * builder.
 */
package org.valmenix.app;

import static org.junit.Assert.assertEquals;

import java.io.InputStreamReader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.valmenix.app.retrofit.BodyGenerator;

import retrofit.mime.TypedInput;

/**
 * Job 13: BodyGenerator builds one JSON object from its puts.
 */
public class BodyGeneratorTest {

    @Test
    public void putsBecomeOneJsonObject() throws Exception {
        TypedInput input = new BodyGenerator()
                .put("name", "Asha")
                .put("DeviceType", 1L)
                .toTypedInput();

        assertEquals("application/json", input.mimeType());
        // The body is read back from the TypedInput's stream as UTF-8, so the assertions test the
        // serialized bytes the request would send.
        JsonObject body = new JsonParser().parse(new InputStreamReader(input.in(), "UTF-8")).getAsJsonObject();
        // Exactly two entries shows each put added one property and nothing was lost or
        // duplicated.
        assertEquals(2, body.entrySet().size());
        assertEquals("Asha", body.get("name").getAsString());
        assertEquals(1L, body.get("DeviceType").getAsLong());
    }

}

/*
 * Tests ParseFunctions through the lines the Parse stub logs: installation fields must show up in
 * the JSON logged on save, and a channel subscription names the activity it opens.
 */
package com.dorrinex.library.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.dorrinex.Device;
import com.dorrinex.library.DorrinexActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParseFunctionsTest {
    private final ParseFunctions functions = new ParseFunctions();

    @Test
    public void installationFieldsAreSavedWithTheInstallation() throws Exception {
        functions.setString("playerName", "Laika");
        functions.setInt("level", 7);
        functions.setDate("lastPlayed", "2026-12-15");
        functions.save();
        List<String> parse = Device.logs("Parse");
        String saved = parse.get(parse.size() - 1);
        // The last Parse line is the saved installation as JSON behind a fixed prefix, which is
        // cut off before parsing.
        JSONObject installation = new JSONObject(saved.substring("saveInBackground: installation ".length()));
        assertEquals("Laika", installation.getString("playerName"));
        // The level must be stored as the number 7, not as the string "7".
        assertEquals(7, installation.get("level"));
        assertEquals("2026-12-15", installation.getString("lastPlayed"));
    }

    @Test
    public void channelIsSubscribedWithTheLauncherActivityOrSkipped() {
        functions.setChannel("news");
        Application app = RuntimeEnvironment.getApplication();
        // With DorrinexActivity removed from the package manager there is no activity to open, so
        // the "sports" subscription logs nothing and the last line stays the "news" one.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, DorrinexActivity.class));
        functions.setChannel("sports");
        List<String> parse = Device.logs("Parse");
        assertEquals(Collections.singletonList("subscribe: channel news opens " + DorrinexActivity.class.getName()),
                parse.subList(parse.size() - 1, parse.size()));
    }
}

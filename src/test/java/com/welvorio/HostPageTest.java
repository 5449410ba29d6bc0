package com.welvorio;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostPageTest extends AppHarness {

    @Test
    public void appVersionsAnswersTheManifestVersion() throws Exception {
        WebPageModule page = openPage();
        listen(page, "aVersions");
        request(page, "appVersions", new JSONObject());
        assertEquals("1.0.0", awaitEvent(page, "aVersions").getString("Version"));
    }
}

package il.co.galvonia.isrclient;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SmokeTest extends AppTestBase {
    @Test
    public void savedUserSeesVehicles() {
        launchSignedIn("North");
        assertEquals("Map (6)", title());
    }

    @Test
    public void loginSectionFirst() {
        launch();
        assertEquals("login_section", section());
    }
}

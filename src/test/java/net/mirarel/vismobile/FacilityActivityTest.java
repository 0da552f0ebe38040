/*
 * Checks FacilityActivity for each of the three type extras. With two facilities in the global
 * list, tapping the second row must store its name and start the screen that the type names.
 */
package net.mirarel.vismobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacilityActivityTest {
    @Test
    public void tapStoresTheNameAndReturnsByType() {
        GlobalSetting setting = (GlobalSetting) RuntimeEnvironment.getApplication();
        setting.m_list.add("Lakeside County Jail");
        setting.m_list.add("Riverview Detention Center");
        Object[][] cases = {{"login", HomeActivity.class}, {"register", RegisterActivity.class},
                {"resetpassword", ResetPasswordActivity.class}};
        for (Object[] c : cases) {
            // Cleared each round, so the name checked below comes from this round's tap.
            setting.setFacilityName(null);
            Intent intent = new Intent(setting, FacilityActivity.class).putExtra("type", (String) c[0]);
            FacilityActivity screen = Robolectric.buildActivity(FacilityActivity.class, intent).setup().get();
            ListView list = screen.findViewById(R.id.facility_list);
            // The adapter holds exactly the two entries of m_list.
            assertEquals(2, list.getAdapter().getCount());

            // Position 1 is the second row, counting from zero, here given id 1 as well.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(((Class<?>) c[1]).getName(), next.getComponent().getClassName());
            assertEquals("Riverview Detention Center", setting.getFacilityName());
        }
    }
}

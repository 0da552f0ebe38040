/*
 * Shows the activity_facilities layout edge to edge and passes its label view to
 * setViewInsetsDrawer; FacilityActivity reuses this layout for each facility row.
 */
package net.mirarel.vismobile;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import net.mirarel.vismobile.util.ViewExtensionsKt;

public class FacilitiesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_facilities);

        ViewExtensionsKt.setViewInsetsDrawer(this, findViewById(R.id.label));

    }
}

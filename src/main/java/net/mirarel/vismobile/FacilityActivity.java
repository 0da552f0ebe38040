/*
 * Lists the facility names held in the GlobalSetting m_list. Tapping a name stores it with
 * setFacilityName and opens HomeActivity, RegisterActivity or ResetPasswordActivity, chosen by the
 * intent's "type" extra. The Exit and Home controls and the back button all return to
 * HomeActivity, and About opens ContctInfoActivity. onStop finishes the activity, so each visit
 * rebuilds the list.
 */
package net.mirarel.vismobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;

import java.util.ArrayList;

import net.mirarel.vismobile.util.ViewExtensionsKt;

public class FacilityActivity extends AppCompatActivity {

	/**
	 * Shared list from the application object, shown by the adapter as it is.
	 */
	private ArrayList<String> m_list;
	RequestQueue m_queue;
	private LinearLayout m_homeLayout, m_exitFacility, m_aboutLayout;


	/**
	 * Names the flow that opened this screen; it is read from the "type" extra in onCreate and
	 * decides where a tap leads.
	 */
	String type = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EdgeToEdge.enable(this);
		setContentView(R.layout.activity_facility);

		m_exitFacility = findViewById(R.id.exitFacility);
		m_homeLayout = findViewById(R.id.linearFacilityHome);
		m_aboutLayout = findViewById(R.id.linearFacilityAbout);

		GlobalSetting globalSetting = (GlobalSetting) getApplicationContext();
		if (globalSetting != null)
			m_list = globalSetting.m_list;

		Intent intent = getIntent();
		type = intent.getStringExtra("type");

		// An ArrayAdapter given only a layout resource needs that layout's root to be a TextView,
		// which is why each tapped row is cast to TextView below.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.activity_facilities,
				m_list);

		ListView listView = this.findViewById(R.id.facility_list);
		listView.setAdapter(adapter);
		listView.setClickable(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Matching ignores case, so "Login" and "login" both take this branch. Only this
				// branch also passes the name as the "facility" extra; the Register and
				// ResetPassword screens get it from GlobalSetting alone.
				if (type != null && type.equalsIgnoreCase("login")) {
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// Send the Facility Name to the Home Activity
					TextView textView = (TextView) view;
					intent.putExtra("facility", textView.getText());

					globalSetting.setFacilityName((String) textView.getText());
					startActivity(intent);
				} else if (type.equalsIgnoreCase("register")) {

					Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// Send the Facility Name to the Register Activity
					TextView textView = (TextView) view;
					globalSetting.setFacilityName((String) textView.getText());
					startActivity(intent);

				} else if (type.equalsIgnoreCase("resetpassword")) {

					Intent intent = new Intent(getApplicationContext(), ResetPasswordActivity.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// Send the Facility Name to the Reset Password Activity
					TextView textView = (TextView) view;
					globalSetting.setFacilityName((String) textView.getText());

					startActivity(intent);

				}
			}
		});

		// Exit does the same as Home here and returns to HomeActivity.
		m_exitFacility.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				FacilityActivity.this.goHome();
			}
		});

		m_homeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				FacilityActivity.this.goHome();
			}
		});
		m_aboutLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				FacilityActivity.this.contactInfo();
			}
		});

		setBackCallback();
		ViewExtensionsKt.setViewInsetsDrawer(this, findViewById(R.id.layout_facility_list));
	}

	/**
	 * Back returns to HomeActivity rather than to whatever screen came before.
	 */
	private void setBackCallback() {
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				goHome();
			}
		});
	}

	private void goHome() {

		Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}


	private void contactInfo() {
		Intent intent = new Intent(getApplicationContext(), ContctInfoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	@Override
	public void onStop() {
		super.onStop();
		finish();
	}

}

/*
 * Main screen showing 24 advent doors in a grid, in an order shuffled with the day of the year as
 * the seed. The inner adapter writes each door's number and looks in shared preferences for a
 * thumbnail URL that ShowVideo stores under DOOR_NUMBER plus the day. If the image is cached it is
 * shown; if not, a fetch is started, and its handler message refreshes the whole grid. Tapping a
 * door calls that Door's execute, and onResume refreshes the grid so newly saved thumbnails
 * appear.
 */
package de.weldenex.journeyman.adventcalendar.generic.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.crittercism.app.Crittercism;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selsavik.androidstdlib.utils.StringUtils;

import de.weldenex.journeyman.adventcalendar.generic.model.Door;
import de.weldenex.journeyman.adventcalendar.penguin.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import net.selsavik.android.lib.datadownloading.imagedownloading.ImageCache;

public class AdventCalendarActivity extends SherlockActivity {

	public class AdventDoorAdapter extends ArrayAdapter<Door> {

		private LayoutInflater inflater;
		private ImageCache imageCache;
		private Handler handler;
		private SharedPreferences prefs;

		public AdventDoorAdapter() {
			// Binds to the activity's doors list, so generateDoors must run before this
			// constructor. The resource ids are 0 because getView inflates the cells itself.
			super(getApplicationContext(), 0, 0, doors);

			inflater = getLayoutInflater();
			imageCache = new ImageCache(getApplicationContext());

			// Created in the constructor on the thread that builds the adapter. Any message it
			// receives runs notifyDataSetChanged, so every cell runs getView and checks the cache
			// again.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					adventDoorAdapter.notifyDataSetChanged();
				}
			};

			prefs = getSharedPreferences(ShowVideo.ADVENTCALENDAR_PREFS, MODE_PRIVATE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View returnView;
			if (convertView == null) {
				returnView = inflater.inflate(R.layout.door_cell, parent, false);
			} else {
				returnView = convertView;
			}

			ImageView doorImage = (ImageView) returnView.findViewById(R.id.door_image);
			// Hidden first so that a recycled cell never keeps the previous door's image while
			// this door has none.
			doorImage.setVisibility(View.INVISIBLE);
			setDoorNumber(position, returnView);
			setDoorImage(position, doorImage);
			return returnView;
		}

		private void setDoorImage(int position, ImageView doorImage) {
			Door currentDoor = doors.get(position);
			// The key is the prefix plus the day, so door 7 reads "DOOR_NUMBER7". The empty
			// default means no thumbnail has been stored yet.
			String imageUrl = prefs.getString(ShowVideo.DOOR_NUMBER + currentDoor.getDayInt(), "");
			if (!StringUtils.isEmpty(imageUrl)) {
				Bitmap image = imageCache.getImageFromCache(imageUrl);
				if (image == null) {
					// The image stays invisible until the handler refresh runs getView again.
					imageCache.fetchImage(imageUrl, AdventCalendarActivity.this, handler);
				} else {
					doorImage.setImageBitmap(image);
					doorImage.setVisibility(View.VISIBLE);
				}
			}
		}

		private void setDoorNumber(int position, View returnView) {
			Door currentDoor = doors.get(position);
			TextView tv = (TextView) returnView.findViewById(R.id.door_number);
			tv.setText(Integer.toString(currentDoor.getDayInt()));
		}
	}

	public ArrayList<Door> doors;

	private AdventDoorAdapter adventDoorAdapter;

	private AdView adView;

	/*
	 * generate doors and shuffle them, seeded with the current day of the year
	 */
	private void generateDoors() {
		doors = new ArrayList<Door>(24);
		ArrayList<Door> tmpDoors = new ArrayList<Door>(24);

		// add all doors
		for (int i = 1; i < 25; i++) {
			tmpDoors.add(new Door(i));
		}

		Date today = new Date();
		Calendar todayCal = Calendar.getInstance();
		todayCal.setTime(today);

		// Each launch on the same day gives the same order, and the seed changes the next day; in
		// a non-leap year, 1 December gives seed 335.
		Random generateRandom = new Random(todayCal.get(Calendar.DAY_OF_YEAR));

		// shuffle doors
		int index;
		// Each of the 24 passes removes a random door from those left, so every door appears
		// exactly once.
		for (int i = 1; i < 25; i++) {
			index = generateRandom.nextInt(tmpDoors.size());
			doors.add(tmpDoors.remove(index));
		}
	}

	private void initAds() {
		adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		LinearLayout layout = (LinearLayout) findViewById(R.id.admob_target_layout);
		layout.addView(adView);

		AdRequest adRequest = new AdRequest();

		adRequest.addKeyword("Penguin");
		adRequest.addKeyword("Video");
		adRequest.addKeyword("Youtube");
		adRequest.addKeyword("funny vid");
		adRequest.addKeyword("lustige Videos");

		adRequest.addKeyword("Christmas");
		adRequest.addKeyword("Advent");
		adRequest.addKeyword("Animals");
		adRequest.addKeyword("Fun");

		adRequest.addKeyword("Weihnachten");
		adRequest.addKeyword("Adventskalender");
		adRequest.addKeyword("Pinguine");
		adRequest.addKeyword("Videos");
		adRequest.addKeyword("Tiervideos");

		adView.loadAd(adRequest);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

		// The layout must be set before initAds, which looks up admob_target_layout in it.
		setContentView(R.layout.main);

		initAds();

		// The doors must exist before the adapter is built, because its constructor passes the
		// doors list to ArrayAdapter.
		generateDoors();

		GridView doorGrid = (GridView) findViewById(R.id.doorgrid);
		adventDoorAdapter = new AdventDoorAdapter();
		doorGrid.setAdapter(adventDoorAdapter);

		doorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The position indexes the shuffled list, so the tapped cell and the door match
				// the numbers shown by getView.
				Door clickedDoor = doors.get(position);
				clickedDoor.execute(AdventCalendarActivity.this);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bool;
		switch (item.getItemId()) {
		case R.id.about:
			startActivity(new Intent(getApplicationContext(), About.class));
			bool = true;
			break;
		default:
			bool = super.onOptionsItemSelected(item);
			break;
		}
		return bool;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows thumbnails that ShowVideo saved while this screen was hidden; onCreate has always
		// set the adapter before this runs.
		adventDoorAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

}

/*
 * Scales the music stream volume with GPS speed. Each location fix is converted to km/h and, if
 * the check box is on, smoothed by a moving average. While the countdown runs and speed is at or
 * above the current mode's threshold, the volume is set to a base level plus one step for every
 * coefficient km/h above the threshold. A volume-key press sets a flag, so the next fix turns the
 * user's manual change into a new coefficient or a new base level and saves the coefficients under
 * "DR" and "CY". onResume reloads thresholds, averaging width and GPS settings from preferences
 * and re-registers the listener.
 */
package eu.ixsarex.src_speedo_demo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale") 
public class MainActivity extends AppCompatActivity implements LocationListener {
	private LocationManager locationManager;
	/**
	 * Width of the moving average. Values below 1 turn averaging off.
	 */
	private int N=5;
	private float[] speeds = new float[25];
	private int max;
	/**
	 * Minimum time in ms and distance in metres between GPS updates. onCreate registers with these
	 * defaults before onResume reads preferences.
	 */
	private long lGpsTimeout = 1000;
	private long lGpsDistance = 15;
	/**
	 * Speed thresholds in km/h for driver mode (speed1) and cyclist mode (speed2).
	 */
	private int speed1 = 60;
	private int speed2 = 11;
	private CheckBox intgr;
	/**
	 * Seconds left on the countdown. Each tick decrements it, so a timer created on resume starts
	 * from what remains.
	 */
	long time = 600; //10 min
	/**
	 * Cleared when the first requested permission is denied. onLocationChanged then ignores every
	 * fix.
	 */
	boolean bAllowed	= true;
	/**
	 * True while the countdown runs. Volume is only driven in that state.
	 */
	boolean bStart	= false;
	Button btnStart;
	TextView txtSpeed,txtVolume,txtStatus,txtTimer;
	RadioGroup rGroup;
	RadioButton Radio1;
	RadioButton Radio2;
	CountDownTimer timer;
	private long backPressedTime = 0l;
	private AudioManager audioManager = null;
	String[] permissions= new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.MODIFY_AUDIO_SETTINGS,
			Manifest.permission.VIBRATE};

	private static final int MY_PERMISSION_CODE = 70;
	/**
	 * Base volume at threshold speed, counted up from. It is read at startup and replaced by a
	 * manual change made below the threshold or while paused.
	 */
	private int iVolume;
	/**
	 * Set by the volume keys and consumed by the next location fix.
	 */
	private boolean correction=false;
	/**
	 * Speed of the previous fix, taken as the speed at which a manual volume change was made.
	 */
	private float speedWas=0;
	SharedPreferences sp;
	private int iMode=0; //0-driver;1-cyclo

	/**
	 * Km/h per volume step for driver (dXDr) and cyclist (dXCy) mode. A value of zero stops the
	 * scaling.
	 */
	private float dXDr=10;
	private float dXCy=6;

	@Override
	protected void onResume() {

		// sp is created in onCreate, which runs before onResume. The onLocationChanged guard N>0
		// also covers the N<1 case.
		N=Integer.valueOf(sp.getString("coeffs", "5"));
		if (N<1)
		{
			intgr.setChecked(false);
			intgr.setEnabled(false);
		} else if (N>25)
		{
			// speeds holds 25 samples, so the averaging window cannot be wider.
			N=25;
			intgr.setEnabled(true);
		} else {
			intgr.setEnabled(true);
		}
		lGpsTimeout=Integer.valueOf(sp.getString("timeout", "1000"));
		lGpsDistance=Integer.valueOf(sp.getString("range", "15"));
		try {
			// The listener from onCreate is dropped and registered again with the interval and
			// distance just read.
			locationManager.removeUpdates(this);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, lGpsTimeout, lGpsDistance, this);

		} catch (SecurityException exc) {
			Toast.makeText(getBaseContext(), exc.getMessage(), Toast.LENGTH_SHORT).show();
		}
		speed1=Integer.valueOf(sp.getString("speed1", "60"));
		speed2=Integer.valueOf(sp.getString("speed2", "11"));
		// Reloading picks up coefficients saved by earlier corrections.
		dXDr=sp.getFloat("DR", 10);
		dXCy=sp.getFloat("CY", 6);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// GPS stays on while paused, so the volume still follows the speed behind other apps.
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "Preferences")
		.setIntent(new Intent(this, PrefActivity.class));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// btns
		btnStart = findViewById(R.id.start);
		// txts
		txtSpeed = findViewById(R.id.spd);
		txtVolume = findViewById(R.id.vol);
		txtStatus = findViewById(R.id.status);
		txtTimer=findViewById(R.id.timer);

		rGroup=findViewById(R.id.radioGroup1);
		Radio1 =rGroup.findViewById(R.id.radio1);
		Radio2=rGroup.findViewById(R.id.radio2);
		intgr=findViewById(R.id.integration);
		// This only asks for permissions. The registration below runs at once, and a
		// SecurityException is shown as a toast.
		checkPermissions();

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {

			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, lGpsTimeout, lGpsDistance, this);

		} catch (SecurityException exc) {

			Toast.makeText(this, exc.getMessage(), Toast.LENGTH_SHORT).show();
		}

		// Current music volume becomes the first base level. max is only displayed.
		iVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
		max  	= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		dXDr=sp.getFloat("DR", 10);
		txtVolume.setText(String.format("%d of %d (%.1f)",iVolume,max,dXDr));
		//OnClick
		btnStart.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("DefaultLocale")
			public void onClick(View v) {
				if (bStart==false) {
					btnStart.setText("Pause");
					bStart=true;
					// countdown continues from the remaining time after a pause
					timer = new CountDownTimer(1000*time,1000) {
						public void onTick(long millisUntilFinished) {
							// For example, 125000 ms gives 125 s and "00:02:05". Hours stay "00"
							// because time starts at 600.
							String tm = String.format("00:%02d:%02d", (millisUntilFinished / 1000) / 60, (millisUntilFinished / 1000) % 60);
							time--;
							txtTimer.setText(tm);
						}
						public void onFinish() {
							// The button is disabled here, so the countdown cannot be restarted.
							btnStart.setText("Thank you!");
							txtTimer.setText("If you like this program, please buy full version for only €1");
							bStart=false;
							btnStart.setEnabled(false);
						}
					}.start();

				} else {
					btnStart.setText("Resume");
					bStart=false;
					// timer is set whenever bStart is true, because the start branch assigns it.
					timer.cancel();
				}

				Vibrator vib = (Vibrator) MainActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(300); // 300 is time in ms
			}	
		});

		rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// iMode picks which threshold and coefficient onLocationChanged uses. Other ids
				// leave it unchanged.
				switch (checkedId)
				{
					case R.id.radio1:
						iMode=0;
						break;
					case R.id.radio2:
						iMode=1;
						break;
					default:
						break;			
				}

				if (iMode==0)
					Toast.makeText(getBaseContext(), "You are cool driver", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getBaseContext(), "You are fast cyclist", Toast.LENGTH_SHORT).show();
			}			  
		});

		intgr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Only a toast. onLocationChanged reads isChecked on every fix.
				if (isChecked==true)
					Toast.makeText(getBaseContext(), "Speed average is on", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getBaseContext(), "Speed average is off", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Returns false after requesting the missing permissions. onCreate ignores the result.
	 */
	private boolean checkPermissions() {
		List<String> listPermissionsNeeded = new ArrayList<>();
		for (String p:permissions) {
			if (ContextCompat.checkSelfPermission(this,p) != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(p);
			}
		}
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),MY_PERMISSION_CODE);
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSION_CODE: {
				// Only grantResults[0] decides bAllowed. That entry is the first permission in the
				// list of missing ones that was requested.
				if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "Thank you!", Toast.LENGTH_LONG).show();
					bAllowed=true;
				} else {
					Toast.makeText(this,"Oops you just denied the permission",Toast.LENGTH_LONG).show();
					bAllowed=false;
				}
				return;
			}
		}
	}
	

	public void onLocationChanged(Location loc)
	{
		int iMaxCorr;
		int iNew;
		float speed=0;
		
		if (bAllowed==false)
			return;

		// For example, 20 m/s gives 20*3600/1000 = 72 km/h.
		speed=(loc.getSpeed()*3600)/1000;	//m/s -> km/h
		if ((intgr.isChecked())&&(N>0))
		  speed=averageSpeed(speed);
		// Shows the speed and the active threshold, for example "72.0 (60.0) km/h".
		String t=String.format("%.1f (%d.0) km/h",speed,(iMode==0)?speed1:speed2);
		txtSpeed.setText(t);

		// after a manual volume change, recalculate the km/h-per-step coefficient
		if (correction)
		{
			iNew=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (iMode==0)
			{
				// For example, speedWas 80, speed1 60, iVolume 5 and a new level of 9 give dXDr =
				// 20/4 = 5. An unchanged level gives 0x10000, which adds no step until speed is
				// 0x10000 km/h above the threshold. Below the threshold or while paused, the new
				// level becomes the base instead.
				if ((bStart==true)&&(speedWas>=speed1))
				{
					if ((iNew-iVolume)!=0)
						dXDr=(speedWas-speed1)/(iNew-iVolume);
					else
						dXDr=0x10000;
				} else 				  
					iVolume=iNew;			  
			} else {
				if ((bStart==true)&&(speedWas>=speed2))
				{
					if ((iNew-iVolume)!=0)
						dXCy=(speedWas-speed2)/(iNew-iVolume);
					else
						dXCy=0x10000;			  
				} else
					iVolume=iNew;
			}
			correction=false;

			// Turning the volume down above the threshold gives a negative value. It is clamped to
			// 0, which stops scaling through the dX>0 checks below.
			if (dXDr<0)
				dXDr=0;
			if (dXCy<0)
				dXCy=0;			

			// Both coefficients are written on every correction, so onResume and onCreate read
			// them back.
			sp.edit().putFloat("DR", dXDr).commit();
			sp.edit().putFloat("CY", dXCy).commit();
		}

		if (iMode==0)
		{
			if ((bStart==true)&&(speed>=speed1)&&(dXDr>0))
			{
				// For example, speed 75, speed1 60, iVolume 5 and dXDr 5 give 5+15/5 = 8. The cast
				// truncates fractional steps.
				iMaxCorr=(int)(iVolume+((speed-speed1)/dXDr));
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iMaxCorr, 0);
			}
		} else {
			if ((bStart==true)&&(speed>=speed2)&&(dXCy>0))
			{
				iMaxCorr=(int)(iVolume+((speed-speed2)/dXCy));
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iMaxCorr, 0);
			}
		}
		// Reads the level back so the display shows what the stream actually has.
		int i = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); /* Get Player volume */
		if (iMode==0)
			t=String.format("%d of %d (%.1f)",i,max,dXDr);
		else
			t=String.format("%d of %d (%.1f)",i,max,dXCy);
		txtVolume.setText(t);

		// Kept for the next correction, which measures the manual change against this speed.
		speedWas=speed;

	}
	
	// moving average over the last N speed samples
	float averageSpeed(float speed)
	{
		float dRes=0.0f;
		
		// Shifts the window left by one so speeds[N-1] can take the newest sample. Needs 1 <= N <=
		// 25, which onResume and the N>0 guard in onLocationChanged keep.
		for (int i=0;i<(N-1);i++)
		{
			// For example, with N=3 and speeds [a,b,c], the new sample d gives [b,c,d].
			speeds[i]=speeds[i+1];
			dRes+=speeds[i];
		}
		// Slots start at zero, so early results are low. With N=5, a first fix of 50 averages to
		// 10.
		speeds[N-1]=speed;
		dRes=(dRes+speeds[N-1])/N;
		return dRes;
	}
	

	public void onProviderDisabled(String provider)
	{
		Toast.makeText(getBaseContext(), "Geo data is turned off " , Toast.LENGTH_LONG).show();
	}

	public void onProviderEnabled(String provider)
	{
		Toast.makeText(getBaseContext(), "Geo data is turned on " , Toast.LENGTH_LONG).show();
	}

	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		String providerStatus = "";
		// The provider status only updates txtStatus and does not affect volume control.
		switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				providerStatus = "Out of Service";
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				providerStatus = "Temporary Unavailable";
				break;
			case LocationProvider.AVAILABLE:
				providerStatus = "Available";
				break;
			default:
				providerStatus = "Unknown";
		}
		txtStatus.setText(providerStatus);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
		// The key still goes to super, so the system changes the volume. The flag makes the next
		// fix read the new level.
		case KeyEvent.KEYCODE_VOLUME_UP:
			Toast.makeText(this, "You press volume button <Up>", Toast.LENGTH_SHORT).show();
			correction=true;
			break;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			Toast.makeText(this, "You press volume button <Dn>", Toast.LENGTH_SHORT).show();
			correction=true;
			break;

		}
		return super.onKeyDown(keyCode, event);
	}	
	
	@Override 
	public void onBackPressed()
	{
		long now = System.currentTimeMillis();
		// A second press within 2000 ms of the first exits.
		if(now - backPressedTime > 2000) 
		{
		backPressedTime = now;
		Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
		} else { 
		finish();
		System.exit(1);
		super.onBackPressed();
		}
	}
}

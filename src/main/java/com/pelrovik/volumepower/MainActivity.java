/*
 * Shows the app's main preference screen, walks the user through a series of full-screen welcome
 * overlays to turn on the accessibility service and exempt the app from battery optimisation, and
 * sells one in-app "premium" product through Play Billing. The screenState field records which
 * overlay is showing, and onResume uses it to re-check progress after the user comes back from a
 * system settings screen. The activity talks to the accessibility service only through broadcasts:
 * commands go out on the ACC_LISTENER_SERVICE action, and replies come back on
 * ACT_LISTENER_SERVICE to MessageReceiver. For billing, onCreate connects and
 * onBillingSetupFinished then asks for product details and owned purchases. The purchase callbacks
 * store the "paid" preference, disable the upgrade entry and acknowledge the purchase.
 */
package com.pelrovik.volumepower;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.pelrovik.volumepowerbutton.R;

import java.util.List;

@SuppressWarnings("deprecation")
public class MainActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener,
		AcknowledgePurchaseResponseListener, PurchasesResponseListener {

	/**
	 * Which welcome overlay is up: 0 for none, and 1 to 4 for welcomeView1 to welcomeView4.
	 * onResume and onQueryPurchasesResponse branch on this value.
	 */
	private int screenState = 0;

	private SharedPreferences prefs;
	/**
	 * Reassigned from prefs.edit() before each group of writes; every write ends with apply(), so
	 * changes are saved asynchronously.
	 */
	SharedPreferences.Editor prefsEditor;

	private MessageReceiver messageReceiver;

	/**
	 * Each view is added over the preference list with addContentView and is never removed. Only
	 * its visibility is switched to move between steps.
	 */
	private View welcomeView1, welcomeView2, welcomeView3, welcomeView4, welcomeView5;

	// Service running flag
	private boolean serviceRunning = false;

	// Upgrade flag
	private boolean paid = false, acknowledging = false, upgradeSuccessPending = false;
	/**
	 * Set by onBillingServiceDisconnected and cleared again in onResume; the activity does not
	 * start a new connection here.
	 */
	private boolean billingDisconnected = false;

	// Billing client
	BillingClient billingClient = null;
	/**
	 * Stays null until onProductDetailsResponse gets a non-empty list. While it is null,
	 * launchBillingFlow shows an error dialog instead of starting a purchase.
	 */
	ProductDetails productDetails;

	// Handler object
	private Handler handler = new Handler();
	/**
	 * The delayed "service not running" toast that onResume posts. MessageReceiver removes it when
	 * the service replies "ready", so the toast only appears if no reply arrives first.
	 */
	private Runnable pendingServiceCheck;

	/**
	 * MainActivity onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// A transparent divider with height 0 removes the separator lines between preference rows.
		ListView lv = this.getListView();
		ColorDrawable drawable = new ColorDrawable(Color.TRANSPARENT);
		  lv.setDivider(drawable);
		  lv.setDividerHeight(0);
		  
		// Check for Intent params
		Intent intent = getIntent();

		if (intent != null) {
			intent.getBooleanExtra("popup", false);
		}

		// Writes default values only for keys that have no value yet. With readAgain true on the
		// second call, the behaviour defaults are re-read on every create, but existing values are
		// still not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		PreferenceManager.setDefaultValues(this, R.xml.preferences_behavior,
				true);

		// Save prefs data
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// When true, the app is treated as already paid: the upgrade entry is removed and no
		// billing client is created.
		boolean free_pro = prefs.getBoolean("pref_free_pro", false);

		// Check whether acc service is running
		String enabledServices = Settings.Secure.getString(
				getContentResolver(),
				Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		// The system setting is a list of flattened component names. This does a substring match
		// for this app's package name, "/", and the full AccService class name; a null setting
		// counts as not running.
		serviceRunning = enabledServices != null
				&& enabledServices.contains(getPackageName() + "/"
						+ AccService.class.getName());

		prefsEditor = prefs.edit();
		// Written as true on every create, whatever the purchase state.
		prefsEditor.putBoolean("pref_exceptions_music_and_call_paid", true);
		prefsEditor.apply();

		// Header buttons
		findPreference("pref_info").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(MainActivity.this,
								SettingsActivity.class);
						// SettingsActivity picks which page to show from the "menu" extra; the
						// pref_lock handler passes 8 and pref_settings passes 4.
						intent.putExtra("menu", 7);
						startActivity(intent);

						// Returning false leaves the click unconsumed, so any default preference
						// handling still runs after the activity starts.
						return false;
					}

				});

		findPreference("pref_lock").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(MainActivity.this,
								SettingsActivity.class);
						intent.putExtra("menu", 8);
						startActivity(intent);

						return false;
					}

				});
		
		PreferenceScreen screen=getPreferenceScreen();
		// The lock entry is removed from the screen right after its listener is attached, so it
		// never appears in this list.
		screen.removePreference(getPreferenceManager().findPreference("pref_lock"));

		Preference upgradePref = findPreference("pref_upgrade");
		upgradePref.setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						launchBillingFlow();

						return false;
					}

				});
		// Removes the upgrade entry from the screen. upgradePref still points at it, so the else
		// branch below can still disable it.
		if (free_pro)
			screen.removePreference(getPreferenceManager().findPreference("pref_upgrade"));

		findPreference("pref_settings").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(MainActivity.this,
								SettingsActivity.class);
						intent.putExtra("menu", 4);
						startActivity(intent);

						return false;
					}

				});

		findPreference("pref_about").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(MainActivity.this,
								InfoActivity.class);
						startActivity(intent);

						return false;
					}

				});

		// Disable button
		findPreference("pref_disable").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@SuppressWarnings("unused")
					@Override
					public boolean onPreferenceClick(Preference preference) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainActivity.this);
						builder.setTitle(R.string.disable_popup_title);
						builder.setCancelable(true);
						builder.setMessage(R.string.disable_popup_text);

						// Ok
						builder.setPositiveButton(R.string.popup_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {

										// call the Accessibility Service
										// service here and disable it
										Intent intent = new Intent(
												"com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
										// Tells the accessibility service to disable itself, then
										// resets local state and the saved flags. It also returns
										// the user to the first welcome screen with the action bar
										// hidden, as on a first run.
										intent.putExtra("command", "disable");
										sendBroadcast(intent);

										serviceRunning = false;

										prefsEditor = prefs.edit();
										prefsEditor.putBoolean("pref_running",
												serviceRunning);
										prefsEditor.putBoolean("inventory_granted",
												false);
										prefsEditor.apply();

										((SwitchPreference) findPreference("pref_live"))
												.setChecked(false);

										welcomeView1
												.setVisibility(View.VISIBLE);
										getActionBar().hide();
										screenState = 1;
										// Scrolls the preference list back to the top behind the
										// welcome overlay.
										getListView().setSelection(0);
									}
								});

						// Cancel
						builder.setNegativeButton(R.string.popup_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});

						// create alert dialog
						AlertDialog alertDialog = builder.create();
						// show it
						alertDialog.show();

						return false;
					}

				});

		// Register for messages from the service
		messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelrovik.volumepower.ACT_LISTENER_SERVICE");
		// Runtime receivers must declare whether they are exported on recent Android targets. The
		// service's replies arrive as plain action broadcasts, which is why this one is exported.
		registerReceiver(messageReceiver, filter, Context.RECEIVER_EXPORTED);

		// If not pro then set up for in-app purchase
		if (free_pro == false) {
			// Initialise billing client
			BillingClient.Builder builder = BillingClient.newBuilder(
					getApplicationContext());
			builder.setListener(this);
			// Play Billing requires pending purchases to be enabled before build().
			builder.enablePendingPurchases();
			billingClient = builder.build();

			// Start service setup
			if (billingClient.isReady() == false) {
				// Connects asynchronously; the result comes back through onBillingSetupFinished
				// because this activity is the state listener.
				billingClient.startConnection(this);
			}
		} else {
			// For free pro, paid is set and also persisted, so code that reads the "paid"
			// preference sees the same state as a real purchase.
			paid = true;
			prefsEditor = prefs.edit();
			prefsEditor.putBoolean("paid", true);
			prefsEditor.apply();
			upgradePref.setEnabled(false);
		}

		// Welcome first screen
		ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		LayoutInflater inflater = getLayoutInflater();
		welcomeView1 = inflater.inflate(R.layout.activity_welcome, null);
		// Views added later are drawn above earlier ones. Each overlay is made invisible right
		// after it is added, and the last block of onCreate decides what shows first.
		addContentView(welcomeView1, layout);
		welcomeView1.setVisibility(View.INVISIBLE);

		// Welcome user second screen
		welcomeView2 = inflater.inflate(R.layout.activity_welcome2, null);
		addContentView(welcomeView2, layout);
		Intent samsungIntent = new Intent(
				"com.samsung.accessibility.installed_service");
		// If a Samsung installed-services screen can be resolved, the second screen uses alternate
		// instructions. findViewById searches the whole window, so it finds text2 inside
		// welcomeView2.
		if (samsungIntent.resolveActivity(getPackageManager()) != null) {
			TextView textView2 = findViewById(R.id.text2);
			textView2.setText(R.string.welcome_text2a);
		}
		welcomeView2.setVisibility(View.INVISIBLE);

		// Third welcome screen
		welcomeView3 = inflater.inflate(R.layout.activity_welcome3, null);
		addContentView(welcomeView3, layout);
		welcomeView3.setVisibility(View.INVISIBLE);

		// Fourth welcome screen
		welcomeView4 = inflater.inflate(R.layout.activity_welcome4, null);
		addContentView(welcomeView4, layout);
		// Alternate battery text is used only on Android 10 (API 29), exactly and not above.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			TextView textView4 = findViewById(R.id.text4);
			textView4.setText(R.string.welcome_text4a);
		}
		welcomeView4.setVisibility(View.INVISIBLE);

		// Fifth welcome screen
		welcomeView5 = inflater.inflate(R.layout.activity_welcome5, null);
		addContentView(welcomeView5, layout);
		welcomeView5.setVisibility(View.INVISIBLE);

		// Ok button listener first welcome screen
		Button button = findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				welcomeView1.setVisibility(View.INVISIBLE);
				welcomeView2.setVisibility(View.VISIBLE);
				// Moves from step 1 to step 2. From here onResume checks for the service each time
				// the user returns from settings.
				screenState = 2;
			}
		});

		// Exit button listener first welcome screen
		button = findViewById(R.id.button1a);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Button listener
		button = findViewById(R.id.button2);
		// Opens Samsung's installed-services screen when it resolves, passing this service's
		// component as the fragment argument key so that entry can be shown. Otherwise it opens
		// the standard accessibility settings. The step only advances when the service broadcasts
		// "ready" to MessageReceiver.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Accessibility intent
				Intent accIntent = new Intent(
						"com.samsung.accessibility.installed_service");
				if (accIntent.resolveActivity(getPackageManager()) == null) {
					accIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				} else {
					String value = getPackageName()
							+ "/" + AccService.class.getName();
					Bundle bundle = new Bundle();
					bundle.putString(":settings:fragment_args_key", value);
					accIntent.putExtra(":settings:fragment_args_key", value);
					accIntent.putExtra(":settings:show_fragment_args", bundle);
				}
				startActivity(accIntent);
			}
		});

		// Ok button listener third welcome screen
		button = findViewById(R.id.button3);
		button.setOnClickListener(new View.OnClickListener() {
			// Closes the last step. showPendingUpgradeDialog sets screenState back to 0 and shows
			// any success dialog that was held back during the welcome flow.
			public void onClick(View v) {
				welcomeView3.setVisibility(View.INVISIBLE);
				ActionBar bar = getActionBar();
				bar.show();

				// Show pending upgrade message
				showPendingUpgradeDialog();
			}
		});

		// Button listener
		button = findViewById(R.id.button4);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Sends the user to the system prompt that exempts this package from battery
				// optimisation. When they return, onResume closes step 4 whatever they chose.
				Intent intent = new Intent(
						Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivity(intent);
			}
		});

		// Show welcome screen if not running
		if (!serviceRunning) {
			// First run, or service off: start at step 1 with the action bar hidden so the overlay
			// fills the screen.
			welcomeView1.setVisibility(View.VISIBLE);
			ActionBar bar = getActionBar();
			bar.hide();
			screenState = 1;
		}
	}

	/**
	 * Always resets screenState to 0. It shows the upgrade success dialog at most once, only when
	 * onQueryPurchasesResponse deferred it because a welcome overlay was up.
	 */
	private void showPendingUpgradeDialog() {
		screenState = 0;
		if (upgradeSuccessPending) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.this);
			builder.setTitle(R.string.upgrade_popup_title);
			builder.setCancelable(true);
			builder.setMessage(R.string.upgrade_success_popup_text);

			// OK
			builder.setPositiveButton(R.string.upgrade_popup_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			// create alert dialog
			AlertDialog alertDialog = builder.create();
			// show it
			alertDialog.show();
			upgradeSuccessPending = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister broadcast listener
		unregisterReceiver(messageReceiver);

		// Billing connection teardown
		if (billingClient != null && billingClient.isReady()) {
			// The client is non-null only when free_pro was false, and the connection is closed
			// only if it is still ready.
			billingClient.endConnection();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The change listener is attached only between onResume and onPause, so edits made
		// elsewhere while paused are caught by the re-read in onResume.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// querySharedPreferences
		boolean active = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean("pref_live",
						false);

		SwitchPreference sp = (SwitchPreference) findPreference("pref_live");
		sp.setChecked(active);

		// The mapping is inverted. An unchecked switch shows the "on" drawable and the
		// pref_live_on title, and a checked switch shows "off". onSharedPreferenceChanged uses the
		// same mapping.
		if (!sp.isChecked()) {
			sp.setIcon(R.drawable.on);
			sp.setTitle(R.string.pref_live_on);
		} else {
			sp.setIcon(R.drawable.off);
			sp.setTitle(R.string.pref_live_off);
		}

		// Check for service running if 2nd screen active
		if (screenState == 2 && !serviceRunning) {
			Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "report");
			sendBroadcast(intent);

			pendingServiceCheck = new Runnable() {
				public void run() {
					if (!serviceRunning) {

						// Display toast
						Toast toast = Toast.makeText(getApplicationContext(),
								R.string.toast_service_not_running2,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			};
			handler.postDelayed(pendingServiceCheck, 100);
		}

		// Close battery screen if 4th screen active
		if (screenState == 4) {
			// Coming back from the battery prompt at step 4 always ends the welcome flow, even if
			// the exemption was not granted.
			welcomeView4.setVisibility(View.INVISIBLE);
			ActionBar bar = getActionBar();
			bar.show();

			// Show pending upgrade message
			showPendingUpgradeDialog();
		}

		// Check for purchase
		if (!paid && billingClient != null && billingClient.isReady()) {
			Log.d("MotionScroll", "queryPurchasesAsync");
			QueryPurchasesParams.Builder paramsBuilder = QueryPurchasesParams.newBuilder();
			paramsBuilder.setProductType("inapp");
			QueryPurchasesParams queryParams = paramsBuilder.build();
			billingClient.queryPurchasesAsync(queryParams, this);
		}
		
		// Reset billing disconnect flag
		if (billingDisconnected) {
			billingDisconnected = false;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the live switch matters here: it updates the icon and title, then asks the service
		// to reload its values.
		if (key.equals("pref_live")) {
			SwitchPreference sp = (SwitchPreference) findPreference(key);

			// Update icon and title
			if (!sp.isChecked()) {
				sp.setIcon(R.drawable.on);
				sp.setTitle(R.string.pref_live_on);
			} else {
				sp.setIcon(R.drawable.off);
				sp.setTitle(R.string.pref_live_off);
			}

			// Refresh values
			Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);
		}
	}

	/**
	 * Handles replies from the accessibility service. "ready" advances the welcome flow, and
	 * "launch_purchase" starts the billing flow. Other messages are ignored.
	 */
	class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String message = intent.getStringExtra("message");
			if (message.equals("ready")) {
				serviceRunning = true;

				prefsEditor = prefs.edit();
				prefsEditor.putBoolean("pref_running", serviceRunning);
				prefsEditor.apply();

				// Cancel service check
				handler.removeCallbacks(pendingServiceCheck);

				// Hide second welcome screen
				welcomeView2.setVisibility(View.INVISIBLE);

				// check battery optimisation
				String packageName = getPackageName();
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				// True means the package is already exempt. Example: if exempt, go straight to
				// step 3 (screenState 3); if not, show the battery step (screenState 4).
				boolean optimised = pm.isIgnoringBatteryOptimizations(packageName);
				if (!optimised) {
					welcomeView4.setVisibility(View.VISIBLE);
					screenState = 4;
				} else {
					welcomeView3.setVisibility(View.VISIBLE);
					screenState = 3;
				}
			} else if (message.equals("launch_purchase")) {
				launchBillingFlow();
			}
		}
	}

	/**
	 * Needs productDetails from a finished setup and product query; before that, or if the query
	 * returned nothing, it shows an error dialog and returns. Otherwise it builds a one-product
	 * flow for the stored product. The purchase result arrives later in onPurchasesUpdated.
	 */
	private void launchBillingFlow() {
		// Check product is set OK
		if (productDetails == null) {
			Log.e("MotionScroll",
					"launchBillingFlow: productDetails not set");

			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.this);
			builder.setTitle(R.string.upgrade_popup_error_title);
			builder.setCancelable(true);
			builder.setMessage(R.string.upgrade_popup_error);

			// Ok
			builder.setPositiveButton(R.string.upgrade_popup_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			// create alert dialog
			AlertDialog alertDialog = builder.create();
			// show it
			alertDialog.show();
			return;
		}

		// Build the billing params
		BillingFlowParams.ProductDetailsParams.Builder productParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
		productParamsBuilder.setProductDetails(productDetails);

		// Create a list of products you want to purchase
		ImmutableList<BillingFlowParams.ProductDetailsParams> list = ImmutableList.of(productParamsBuilder.build());

		// Initialize the Flow
		BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();

		builder.setProductDetailsParamsList(list);

		BillingFlowParams params = builder.build();

		// Launch our Billing flow
		BillingResult response = billingClient.launchBillingFlow(this, params);
		Log.d("MotionScroll", "launchBillingFlow: BillingResponse "
				+ response.getResponseCode() + " " + response.getDebugMessage());
	}

	@Override
	public void onProductDetailsResponse(BillingResult billingResult,
			List<ProductDetails> productDetailsList) {
		// The query asks for the single id "premium", so only the first entry is kept. An empty
		// list leaves productDetails as it was.
		if (productDetailsList.size() != 0) {
			productDetails = productDetailsList.get(0);
		}
		Log.d("MotionScroll", "productDetails set: " + productDetailsList.size());
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult,
			List<Purchase> purchasesList) {
		// Only OK results with a non-null list are handled, and only the first purchase is looked
		// at. An empty list means nothing is owned, so pref_swipe_len is reset to "4". A purchase
		// that is not yet PURCHASED is only logged.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if (purchasesList != null) {
				Log.d("MotionScroll", "onQueryPurchasesResponse: OK");
				if (purchasesList.size() == 0) {
					Log.d("MotionScroll", "No purchase made");

					prefsEditor = prefs.edit();
					// Reset swipe length to 4
					prefsEditor.putString("pref_swipe_len", "4");
					prefsEditor.apply();
				} else {
					Purchase purchase = purchasesList.get(0);
					if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
						Log.d("MotionScroll", "Purchase not yet processed");
					} else {
						Log.d("MotionScroll", "User has purchase");
						paid = true;
						prefsEditor = prefs.edit();
						prefsEditor.putBoolean("paid", paid);
						prefsEditor.apply();
						findPreference("pref_upgrade").setEnabled(!paid);

						// If purchase not yet acknowledged
						if (!purchase.isAcknowledged()
								&& !acknowledging) {
							// screenState 0 means no welcome overlay is covering the screen, so
							// the dialog can show now. Otherwise showPendingUpgradeDialog shows it
							// when the flow ends.
							if (screenState == 0) {
								// Show upgrade success now
								AlertDialog.Builder builder = new AlertDialog.Builder(
										MainActivity.this);
								builder.setTitle(R.string.upgrade_popup_title);
								builder.setCancelable(true);
								builder.setMessage(R.string.upgrade_success_popup_text);

								// OK
								builder.setPositiveButton(
										R.string.upgrade_popup_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										});

								AlertDialog alertDialog = builder
										.create();
								// show alert
								alertDialog.show();
							} else {
								upgradeSuccessPending = true;
							}

							// Acknowledge the purchase
							AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams
									.newBuilder();
							params.setPurchaseToken(purchase.getPurchaseToken());
							AcknowledgePurchaseParams acknowledgeParams = params.build();
							// Play Billing refunds purchases that are never acknowledged. The
							// result is reported to onAcknowledgePurchaseResponse.
							billingClient.acknowledgePurchase(
									acknowledgeParams,
									this);
							Log.d("MotionScroll",
									"acknowledgePurchase");

						}
					}
				}
			}
		}

	}

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
		Log.d("MotionScroll", "acknowledgePurchase: "
				+ billingResult.getResponseCode() + " " + billingResult.getDebugMessage());

		// Check acknowledge response
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			Log.d("MotionScroll", "purchase acknowledged");
			acknowledging = false;
		}

	}

	@Override
	public void onBillingServiceDisconnected() {
		Log.e("MotionScroll",
				"onBillingServiceDisconnected");
		// Only records the disconnect; nothing here reconnects the client.
		billingDisconnected = true;
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		int responseCode = billingResult.getResponseCode();
		Log.d("MotionScroll", "onBillingSetupFinished: " + responseCode
				+ " " + billingResult.getDebugMessage());

		// After a successful connection it starts two async queries: product details for "premium"
		// and owned in-app purchases. Their callbacks may arrive in either order.
		if (responseCode == BillingClient.BillingResponseCode.OK) {
			// Check client is ready
			if (!billingClient.isReady()) {
				Log.e("MotionScroll",
						"queryPurchases: BillingClient is not ready");
			}

			Log.d("MotionScroll", "queryProductDetails");

			QueryProductDetailsParams.Builder queryProductDetailsBuilder = QueryProductDetailsParams.newBuilder();
			QueryProductDetailsParams.Product.Builder productList = QueryProductDetailsParams.Product.newBuilder();

			productList.setProductId("premium");
			productList.setProductType("inapp");
			queryProductDetailsBuilder.setProductList(ImmutableList.of(productList.build()));

			QueryProductDetailsParams queryProductDetailsParams = queryProductDetailsBuilder.build();
			billingClient.queryProductDetailsAsync(queryProductDetailsParams,
					this);

			Log.d("MotionScroll", "queryPurchasesAsync");
			QueryPurchasesParams.Builder paramsBuilder = QueryPurchasesParams.newBuilder();
			paramsBuilder.setProductType("inapp");
			QueryPurchasesParams queryParams = paramsBuilder.build();
			billingClient.queryPurchasesAsync(queryParams, this);
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

		// Handles results of the flow started by launchBillingFlow. Success needs OK and a
		// non-empty list, and only the first purchase is used. A pending purchase does nothing. A
		// cancel shows the failed dialog. Any other error is only logged.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() != 0) {
			Log.d("MotionScroll", "onPurchasesUpdated: OK");
			Purchase purchase = purchases.get(0);

			// Check if purchased
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				Log.d("MotionScroll", "PurchaseState.PURCHASED");
				paid = true;
				prefsEditor = prefs.edit();
				prefsEditor.putBoolean("paid", true);
				prefsEditor.apply();
				// Disable upgrade option
				findPreference("pref_upgrade").setEnabled(!paid);

				// Acknowledge if not yet acknowledged
				if (!purchase.isAcknowledged()) {
			        AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
			        params.setPurchaseToken(purchase.getPurchaseToken());
			        AcknowledgePurchaseParams acknowledgeParams = params.build();
					billingClient.acknowledgePurchase(
				acknowledgeParams, this);
			        Log.d("MotionScroll", "acknowledgePurchase");
					// Set right after sending the request, so a purchase query answering in the
					// meantime does not send a second acknowledgement or show a second dialog.
					acknowledging = true;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setTitle(R.string.upgrade_popup_title);
				builder.setCancelable(true);
				builder.setMessage(R.string.upgrade_success_popup_text);

				// OK
				builder.setPositiveButton(R.string.upgrade_popup_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});

				// create alert dialog
				AlertDialog alertDialog = builder.create();
				// show it
				alertDialog.show();
			}
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			Log.d("MotionScroll", "onPurchasesUpdated: USER_CANCELED");

			// Show popup
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.this);
			builder.setTitle(R.string.upgrade_popup_title);
			builder.setCancelable(true);
			builder.setMessage(R.string.upgrade_failed_popup_text);

			// OK
			builder.setPositiveButton(R.string.upgrade_popup_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			// create alert dialog
			AlertDialog alertDialog = builder.create();
			// show it
			alertDialog.show();
		} else {
			Log.e("MotionScroll", "onPurchasesUpdated: ERROR");
		}
	}
}

/*
 * Builds and runs the app's settings screen. It loads the preference hierarchy from XML and
 * removes entries the device cannot use, such as unsupported camera sizes, video stabilization,
 * the gravity sensor, storage location and the navigation bar option. It then attaches click and
 * change listeners for calibration, purchases, library rebuild and links. While the fragment is
 * resumed, preference edits arrive through the shared-preferences listener and purchase events
 * through an event bus. Activity results come back through onActivityResult: request code 1 is
 * calibration, request code 2 is the custom storage folder picker, and billing results are offered
 * to the billing helper first.
 */
package com.garmevel.horizon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.provider.DocumentFile;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.garmevel.horizon.events.purchaseCompletedSuccessfullyEvent;
import com.garmevel.horizon.helpers.BillingCompletedListener;
import com.garmevel.horizon.helpers.BillingCompletedListener.TransactionType;
import com.garmevel.horizon.helpers.BillingHelper;
import com.garmevel.horizon.helpers.GAhelper;
import com.garmevel.horizon.helpers.GAhelper.TrackerName;
import com.garmevel.horizon.helpers.SettingsHelper;
import com.garmevel.horizon.helpers.StorageHelper;
import com.garmevel.horizon.helpers.StorageHelper.StorageLocation;
import com.garmevel.horizon.sqlite.SqliteUtils;
import com.garmevel.horizon.utils.CameraUtils;
import com.garmevel.horizon.utils.FileUtiles;
import com.garmevel.horizon.utils.SystemBarTintManager.SystemBarConfig;
import com.garmevel.horizon.utils.UIUtils;
import com.garmevel.horizon.utils.UIUtils.UIFlags;
import com.garmevel.horizon.utils.Utils;
import com.garmevel.horizon.view.ACheckBoxPreference;
import com.garmevel.horizon.view.AListPreference;
import com.garmevel.horizon.view.CustomDividerListPref;

import java.io.File;
import java.io.FileWriter;

/**
 * Acts as its own shared-preferences listener, so onSharedPreferenceChanged receives every edit
 * made while the fragment is registered, which is between onResume and onPause.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private Preference pPurchase;
	private Preference pRestore;
	private ACheckBoxPreference pShowLogo;
	private PreferenceCategory pGenCateg;

	/**
	 * Set to true by setUIWhenPurchased; onResume reads it so the purchased layout is applied
	 * there only if it was not applied already.
	 */
	private boolean isProMode = false;

	/**
	 * Set when the calibration activity returns RESULT_OK, then consumed and reset in onResume,
	 * where the device is marked as calibrated and the switch is turned on.
	 */
	private boolean calibrationCompleted = false;

	private AListPreference pStorage;
	private Preference pCalibrationTool;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every findPreference lookup in this class depends on keys defined in this resource;
		// onCreateView runs after onCreate, so the hierarchy already exists.
		addPreferencesFromResource(R.xml.settings);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = super.onCreateView(inflater, container, savedInstanceState);

		// If the list is not found, the footer, the selector and the footer buttons are all
		// skipped.
		ListView list = (ListView) root.findViewById(android.R.id.list);

		if (list != null) {
			View footerView = inflater.inflate(R.layout.settings_footer_layout, null);
			list.addFooterView(footerView);

			// SetDemo list selector
			list.setSelector(this.getResources().getDrawable(R.drawable.demo_line_selection));

			// FooterView buttons
			initializeFooterButtons(footerView);
		}

		// set camera values
		Camera.Parameters frontParams = CameraUtils.getFrontCameraParams(getActivity());
		// A null result for a camera removes that camera's resolution list instead of filling it,
		// and counts as no stabilization support.
		Camera.Parameters backParams = CameraUtils.getBackCameraParams(getActivity());

		boolean backStabilizationSupport = false;
		boolean frontStabilizationSupport = false;

		// Hide resolution settings entries if no supported camera params
		PreferenceScreen pScreen = (PreferenceScreen) findPreference("pref_resolutions_screen");
		if (backParams != null) {
			// Sizes are sorted before they become labels, and setListPreferenceData makes the
			// stored value a position in this sorted list rather than the size text.
			setCameraEntries("pref_back_cam_size",
					SettingsHelper.sizesListToCharSeqArray(
							SettingsHelper.sortCamSizes(CameraUtils.getSupportedVideoSizes(backParams))),
					getString(R.string.back_cam_default_resolution));

			// Support from either camera is enough to keep the single shared stabilization
			// checkbox.
			backStabilizationSupport = backParams.isVideoStabilizationSupported();

		} else {
			CustomDividerListPref pref = (CustomDividerListPref) findPreference("pref_back_cam_size");
			pScreen.removePreference(pref);
		}

		if (frontParams != null) {
			setCameraEntries("pref_front_cam_size",
					SettingsHelper.sizesListToCharSeqArray(
							SettingsHelper.sortCamSizes(CameraUtils.getSupportedVideoSizes(frontParams))),
					getString(R.string.front_cam_default_resoution));

			frontStabilizationSupport = frontParams.isVideoStabilizationSupported();
		} else {
			CustomDividerListPref pref = (CustomDividerListPref) findPreference("pref_front_cam_size");
			pScreen.removePreference(pref);
		}

		// Hide stabilization checkbox if no supported in any camera
		PreferenceCategory pGroup = (PreferenceCategory) findPreference("pref_video_settings");
		// The checkbox is removed only when neither camera reports support.
		if (!frontStabilizationSupport && !backStabilizationSupport) {
			CheckBoxPreference pStab = (CheckBoxPreference)findPreference("pref_stabilization");
			pGroup.removePreference(pStab);
		}


		// Camera focus adjustment compatibility mode
		CustomDividerListPref prefCompatibilityMode = (CustomDividerListPref) findPreference("pref_compatibility_mode");
		// With no stored value, the list is seeded with the ordinal of the mode SettingsHelper
		// reports, so the list entries must follow that enum's order.
		if(prefCompatibilityMode.getValue() == null){
			prefCompatibilityMode.setValueIndex(SettingsHelper.getCompatibilityMode(getActivity()).ordinal());
		}

		// Hide gravity based selection if not available
		pGroup = (PreferenceCategory) findPreference("pref_orientation_settings");
		if (!SettingsHelper.isGravitySensorAvailable(getActivity().getApplicationContext())) {

			CustomDividerListPref pref = (CustomDividerListPref) findPreference("pref_sensor_type");
			pGroup.removePreference(pref);
		}

		pCalibrationTool = findPreference("pref_calibration_tool");
		pCalibrationTool.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				launchCalibrationActivity();
				return true;
			}
		});

		// Assigned here even though the field is declared further down, so that this listener and
		// onResume can reach the switch.
		pEnableCal = (SwitchPreference) findPreference("pref_enable_calibration");
		pEnableCal.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// On an uncalibrated device the change is rejected by returning false, the switch
				// stays off and calibration is launched; onResume turns the switch on after
				// calibration returns RESULT_OK. Only a calibrated device accepts the change
				// directly.
				if (!SettingsHelper.isDeviceCalibrated(getActivity())) {
					launchCalibrationActivity();
					pEnableCal.setChecked(false);

				} else
					return true;

				return false;
			}
		});

		// Hide storage location below KitKat and auto hiding nav bar if not available
		pGenCateg = (PreferenceCategory) findPreference("pref_general_settings");
		pStorage = (AListPreference) findPreference("pref_strg_location");
		// Below KitKat the storage list is removed; otherwise it gets the activity instance it
		// needs.
		if (!Utils.isKitKat())
			pGenCateg.removePreference(pStorage);
		else
			pStorage.setActivityInstance(getActivity());
		SystemBarConfig config = new SystemBarConfig(getActivity(), false, true);
		// The auto-hide checkbox is kept only on KitKat or later when a navigation bar is present.
		if (!UIUtils.isKitKat() || !config.hasNavigtionBar()) {
			CheckBoxPreference pCB = (CheckBoxPreference) findPreference("pref_autohide_navbar");
			pGenCateg.removePreference(pCB);
		}

		// Runs after the pruning above, so it works on the final hierarchy and sets up the
		// purchase, logo and rebuild entries.
		initializeButtons();

		// Set preferences click listeners
		Preference p = findPreference("pref_tell_a_friend");
		p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// A mailto URI with an empty address leaves the recipient to the user; the chooser
				// lets them pick an email app.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
				emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body));
				startActivity(Intent.createChooser(emailIntent, "Send email"));

				return true;
			}
		});

		p = findPreference("pref_faq");
		p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				UIUtils.openUrl(getActivity(), getString(R.string.faq_url));

				return true;
			}
		});

		p = findPreference("pref_contact_us");
		p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				final String dialogTitle = getString(R.string.settings_contact_us_title);
				final String dialogMessage = getString(R.string.settings_contact_us_message);
				final String positiveBtnText = getString(R.string.settings_contact_us_btn_neutral);
				// The positive button opens the FAQ page and the negative button composes a
				// contact email.
				OnClickListener positiveClickListener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						UIUtils.openUrl(getActivity(), getString(R.string.faq_url));
					}
				};

				final String negativeBtnText = getString(R.string.settings_contact_us_title);
				OnClickListener negativeClickListener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						UIUtils.openContactUsAsEmail(getActivity());
					}
				};

				float dimAmount = 0;
				UIFlags flags = UIFlags.DEFAULT;

				UIUtils.showDialog(getActivity(), dialogTitle, dialogMessage, positiveBtnText, positiveClickListener, negativeBtnText, negativeClickListener, dimAmount, flags);

				return true;
			}
		});

		p = findPreference("pref_tutorial");
		p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent i = new Intent(getActivity(), TutorialActivity.class);
				startActivity(i);

				return true;
			}
		});

		p = findPreference("pref_privacy_policy");
		p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				UIUtils.openUrl(getActivity(), getString(R.string.privacy_policy_url));
				return true;
			}
		});

		return root;
	}

	SwitchPreference pEnableCal;

	/**
	 * Package-private and final so the anonymous listeners can call it; request code 1 is matched
	 * in onActivityResult.
	 */
	final void launchCalibrationActivity() {
		GAhelper.sendCalibrationStartedEvent(getAppTracker());
		Intent i = new Intent(getActivity().getApplicationContext(), CalibrationActivity.class);
		// Started from the fragment, so the result is delivered to this fragment's
		// onActivityResult.
		startActivityForResult(i, 1);
	}

	final Tracker getAppTracker() {
		// Looks up the app tracker from the GAhelper instance on each call rather than caching it.
		return GAhelper.getInstance(getActivity().getApplication()).getTracker(TrackerName.APP_TRACKER);
	}

	Preference pRebuiltLibray;

	private void initializeButtons() {

		// IAP buttons logic
		pPurchase = findPreference("pref_purchase");
		pRestore = findPreference("pref_restore");
		pRebuiltLibray = findPreference("pref_rebuilt_library");
		// Rebuilding is offered only when the media database has content.
		pRebuiltLibray.setEnabled(!SqliteUtils.isDatabaseEmpty());
		pShowLogo = (ACheckBoxPreference) findPreference("pref_show_logo");

		// init pref
		pGenCateg = (PreferenceCategory) findPreference("pref_general_settings");
		// A purchased app gets the pro layout at once; otherwise purchase, restore and logo
		// listeners are attached below.
		if (SettingsHelper.isPurchased(getActivity().getApplicationContext())) {
			setUIWhenPurchased();
		} else {

			pPurchase.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The tag is set on the shared listener before the dialog opens, so the
					// purchase analytics report which entry point was used; the most recent tap
					// overwrites it.
					mPurchaseFinishedListener.userTAG = "Settings purchase button";
					float dim = 0;
					UIFlags flags = UIFlags.DEFAULT;
					UIUtils.showIAPDialog(getActivity(), mPurchaseFinishedListener, dim, flags);
					GAhelper.sendDisplayedIAP(getAppTracker(), mPurchaseFinishedListener.userTAG);
					return true;
				}
			});

			pRestore.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Restore reports through the same listener as a new purchase.
					BillingHelper.my().checkFullPurchase(mPurchaseFinishedListener);
					return true;
				}
			});

			// set show logo to disable while not purchased
			pShowLogo.setEnabledAppearance(false);
			// Returning false rejects every toggle, so the logo checkbox cannot change until
			// setUIWhenPurchased replaces this listener.
			pShowLogo.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					return false;
				}
			});

			pShowLogo.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					// The click listener stays attached after a purchase, because
					// setUIWhenPurchased replaces only the change listener; this check stops the
					// dialog from appearing once the app is bought.
					if (!SettingsHelper.isPurchased(getActivity().getApplicationContext())) {
						mPurchaseFinishedListener.userTAG = "Tapped Show logo";
						float dim = 0;
						UIFlags flags = UIFlags.DEFAULT;
						UIUtils.showIAPDialog(getActivity(), mPurchaseFinishedListener, dim, flags);
						GAhelper.sendDisplayedIAP(getAppTracker(), mPurchaseFinishedListener.userTAG);
						return true;
					}
					return false;
				}
			});
		}

		pRebuiltLibray.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clears the media rows and the thumbnail folder, disables the entry, and commits
				// a flag that asks for videos to be imported into the database again.
				SqliteUtils.dropMediaItems();

				// clears the thumb folder contents
				FileUtiles.deleteFolder(FileUtiles.getThumbsFolderPath(getActivity().getApplicationContext()));

				pRebuiltLibray.setEnabled(false);
				// commit writes synchronously, so the flag is stored before the click returns.
				SettingsHelper.getPrefsEditor(getActivity().getApplicationContext()).putBoolean("pref_import_videos_to_db", true).commit();

				return false;
			}
		});

	}

	/**
	 * Can run from initializeButtons, onResume or a purchase event; isProMode lets onResume avoid
	 * calling it again.
	 */
	private void setUIWhenPurchased() {
		isProMode = true;

		pShowLogo.setEnabledAppearance(true);
		// remove purchase and restore options from pGenCateg
		pGenCateg.removePreference(pPurchase);
		pGenCateg.removePreference(pRestore);

		pShowLogo.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				return true;
			}
		});
	}

	/**
	 * Records analytics only for a successful transaction of type PURCHASE_SUCCESSSFUL, using the
	 * entry-point tag; the UI switch to pro mode arrives separately through the event bus.
	 */
	protected final BillingCompletedListener mPurchaseFinishedListener = new BillingCompletedListener() {

		@Override
		public void purchaseCompleted(boolean success, int reason, TransactionType type, Object data) {
			if (success)
				if (type == TransactionType.PURCHASE_SUCCESSSFUL) {
					GAhelper.sendPurchasedIAP(getAppTracker(), userTAG, (b.a.a.a.b.m) data);
				}
		}
	};

	private void initializeFooterButtons(View root) {

		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = null;
				// The listener is attached only to the four buttons below, so each click resolves
				// to one link resource.
				switch (view.getId()) {
				case R.id.btnFB:

					url = getString(R.string.linkFb);
					break;

				case R.id.btnTwt:
					url = getString(R.string.linkTwitter);
					break;

				case R.id.btnGP:
					url = getString(R.string.linkGooglePlus);
					break;

				case R.id.btnAmz:
					url = getString(R.string.linkAmazon);
					break;
				default:
					break;
				}
				UIUtils.openUrl(getActivity(), url);
			}
		};

		((ImageButton) root.findViewById(R.id.btnFB)).setOnClickListener(listener);
		((ImageButton) root.findViewById(R.id.btnTwt)).setOnClickListener(listener);
		((ImageButton) root.findViewById(R.id.btnGP)).setOnClickListener(listener);
		((ImageButton) root.findViewById(R.id.btnAmz)).setOnClickListener(listener);

		TextView version = (TextView) root.findViewById(R.id.txtVersionNum);

		// Application name
		String text = getString(R.string.app_name);

		// Application version
		String versionName = UIUtils.getAppVersion(getActivity());
		// With version name 1.2 the footer reads the app name followed by " v.1.2"; an empty
		// version name leaves only the app name.
		text = text + ((versionName.isEmpty()) ? "" : " v.") + versionName;

		version.setText(text);
	}

	/**
	 * Sets camera entries in list preference
	 * 
	 * @param key
	 *            - preference key
	 * @param sequences
	 *            - preference entries to be set
	 * @param defValue
	 *            - preference default value
	 */
	private void setCameraEntries(String key, CharSequence[] sequences, String defValue) {
		// Fills the list once now, and again on every click so the entries are in place before the
		// dialog opens.
		final CustomDividerListPref pref = (CustomDividerListPref) findPreference(key);

		final CharSequence[] cSeq = sequences;
		final String defVal = defValue;

		setListPreferenceData(pref, cSeq, defVal);

		pref.setOnPreferenceClickListener(new CustomDividerListPref.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The entries are reapplied before super shows the dialog.
				setListPreferenceData(pref, cSeq, defVal);

				super.onPreferenceClick(preference);
				return false;
			}
		});

	}

	protected void setListPreferenceData(CustomDividerListPref pref, CharSequence[] cSeq, String defVal) {

		// Entry values are position strings: three sizes give the values "0", "1" and "2",
		// matching the labels in order.
		CharSequence[] arr = new CharSequence[cSeq.length];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = "" + i;
		}

		pref.setEntries(cSeq);
		pref.setEntryValues(arr);
		pref.setDefaultValue(defVal);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only edits made while the fragment is registered reach this method.
		if (key.equals("pref_show_logo")) {
			((ACheckBoxPreference) findPreference(key)).setChecked(prefs.getBoolean(key, getActivity().getResources().getBoolean(R.bool.pref_show_logo_default)));
		}
		else if (key.equals("pref_enable_ga")) {
			// The analytics opt-out is the inverse of the enabled setting.
			boolean val = prefs.getBoolean(key, getActivity().getResources().getBoolean(R.bool.pref_enable_ga_default));

			GAhelper.getInstance(getActivity().getApplication()).setOptOut(!val);
		}
		else if (key.equals("pref_enable_calibration")) {
			@SuppressWarnings("unused")
			boolean val = prefs.getBoolean(key, getActivity().getResources().getBoolean(R.bool.pref_enable_calibration_default));

		}else if (key.equals("pref_strg_location")) {

			// Uses the second app-private external directory; without an SD card the choice falls
			// back to internal. The value index is the enum ordinal, so the list order must match
			// StorageLocation.
			if (SettingsHelper.getStorageLocation(getActivity()).equals(StorageLocation.EXTERNAL_SD_PRV) && StorageHelper.isSdCardAvailable(getActivity())) {

				StorageHelper.setStorageLocation(StorageLocation.EXTERNAL_SD_PRV);
				StorageHelper.setStorageLocPath(StorageHelper.getExtPrvDirs(getActivity().getApplicationContext())[1].getAbsolutePath());
				pStorage.setValueIndex(StorageLocation.EXTERNAL_SD_PRV.ordinal());
				setStoragePrefSummary();
			} else if (SettingsHelper.getStorageLocation(getActivity()).equals(StorageLocation.CUSTOM)) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

				startActivityForResult(intent, 2);
			} else {
				// Any other choice, including the SD option with no card present, resets the
				// storage to internal and stores the internal ordinal in the list.
				StorageHelper.setStorageLocation(StorageLocation.INTERNAL);
				pStorage.setValueIndex(StorageLocation.INTERNAL.ordinal());
				setStoragePrefSummary();
			}
		} else if (!UIUtils.isKitKat()) {
			// Below KitKat, any other key refreshes the list summaries to show the currently
			// chosen entries.
			updateSummaries(prefs);
		}
	}

	private void updateSummaries(SharedPreferences prefs) {
		// The camera lists may have been removed in onCreateView, so only they are null-checked.
		CustomDividerListPref pref = (CustomDividerListPref) findPreference("pref_back_cam_size");
		if (pref != null) {
			pref.setSummary(pref.getEntry());
		}

		pref = (CustomDividerListPref) findPreference("pref_front_cam_size");
		if (pref != null) {
			pref.setSummary(pref.getEntry());
		}

		pref = (CustomDividerListPref) findPreference("pref_video_quality");
		pref.setSummary(pref.getEntry());

		pref = (CustomDividerListPref) findPreference("pref_locked_mode");
		pref.setSummary(pref.getEntry());

		pref = (CustomDividerListPref) findPreference("pref_flex_speed");
		pref.setSummary(pref.getEntry());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registration here is paired with unregistration in onPause, so events and preference
		// edits are received only while the fragment is visible.
		BillingHelper.my().getEventBus().register(this);
		SettingsHelper.getPrefs(getActivity()).registerOnSharedPreferenceChangeListener(this);
		// Applies a purchase that completed while the fragment was paused.
		if (SettingsHelper.isPurchased(getActivity().getApplicationContext()) && !isProMode) {
			setUIWhenPurchased();
		}

		if (calibrationCompleted) {
			SettingsHelper.setDeviceCalibrated(getActivity());
			pEnableCal.setChecked(true);
			calibrationCompleted = false;
		}

		// If the selected path is not mounted, storage falls back to internal and the user is
		// told; otherwise the summary shows the current path.
		if (!StorageHelper.isSelectedPathMounted(getActivity())) {
			StorageHelper.fallbackToInternalStorage(getActivity());
			UIUtils.showDialog(getActivity(), getResources().getString(R.string.dialog_default_title),
					getResources().getString(R.string.no_ext_sdcard_dialog), getResources().getString(android.R.string.ok), new OnClickListener() {

						@Override
						public void onClick(View view) {

						}
					}, null, null, 0.0f, UIFlags.DEFAULT);
		} else
			setStoragePrefSummary();

	}

	public void setStoragePrefSummary() {
		// The storage entry exists only on KitKat or later, because it is removed on older
		// versions.
		if (UIUtils.isKitKat())
			((AListPreference) findPreference("pref_strg_location")).setSummary(StorageHelper.getStorageLocPath(getActivity().getApplicationContext()));


	}

	@Override
	public void onPause() {
		BillingHelper.my().getEventBus().unregister(this);

		SettingsHelper.getPrefs(getActivity()).unregisterOnSharedPreferenceChangeListener(this);

		super.onPause();
	}

	/**
	 * Delivered by the billing event bus only while the fragment is registered.
	 */
	@com.google.common.eventbus.Subscribe
	public void onPurchaseCompletedSuccessfully(purchaseCompletedSuccessfullyEvent e) {
		setUIWhenPurchased();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// onPause unregistered the listener when the launched activity covered the fragment;
		// re-registering here lets the storage changes below reach onSharedPreferenceChanged
		// before onResume runs.
		SettingsHelper.getPrefs(getActivity()).registerOnSharedPreferenceChangeListener(this);

		// If the billing helper consumes the result, nothing else in this method runs, including
		// the call to super.
		if (BillingHelper.my().handleActivityResult(requestCode, resultCode, intent)) {
			return;
		}
		else if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			calibrationCompleted = true;
			GAhelper.sendCalibrationFinishedEvent(getAppTracker());
		}
		// Request code 2 is the folder picker launched from onSharedPreferenceChanged.
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				// Get Uri from Storage Access Framework.
				Uri treeUri = intent.getData();
				// Keep persistent permissions to the Storage Access Framework
				// file.
				int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				getActivity().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

				DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity().getApplicationContext(), treeUri);

				try {
					// Check that the picked path is writable with a temporary file
					File file = new File(StorageHelper.getAbsPathForUri(getActivity(), pickedDir.getUri()), "HorizonFakeFile");

					FileWriter fWriter = new FileWriter(file);
					fWriter.append("FakeContent");
					fWriter.flush();
					fWriter.close();
					file.delete();

					StorageHelper.setStorageLocation(StorageLocation.CUSTOM);
					StorageHelper.setStorageLocPath(StorageHelper.getAbsPathForUri(getActivity(), pickedDir.getUri()));
					SettingsHelper.saveStorageLocationPath(getActivity(), StorageHelper.getAbsPathForUri(getActivity(), pickedDir.getUri()));

					// Clears the remembered previous location once the custom path has been
					// accepted.
					StorageHelper.setLastStrgLocation(null);
				} catch (Exception e) {
					Toast.makeText(getActivity().getApplicationContext(), "Cannot write to specified path", Toast.LENGTH_LONG).show();
					StorageHelper.FallBackToLastStrgSelection(getActivity());
				}

			} else if (resultCode == Activity.RESULT_CANCELED) {
				StorageHelper.FallBackToLastStrgSelection(getActivity());
			}

			// Refreshes the summary after success, failure or cancel.
			setStoragePrefSummary();
		}

		// Super runs after this fragment's own handling, except when the billing helper consumed
		// the result.
		super.onActivityResult(requestCode, resultCode, intent);
	}
}

/*
 * Builds one tutorial page and runs its page-specific behaviour between resume and pause.
 * onCreateView picks an initializer by pageNum, and each initializer keeps the views that onResume
 * and onPause later use. Page 1 loops an animator set with a one-second gap. Page 2 listens on the
 * billing event bus while resumed and shows its OK button once a purchase event arrives. Page 3
 * reports the offer to analytics, shows the price from an inventory query, and moves the
 * TutorialActivity on when the user declines or the purchase succeeds.
 */
package com.garmevel.horizon;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.analytics.Tracker;
import com.garmevel.horizon.events.purchaseCompletedSuccessfullyEvent;
import com.garmevel.horizon.helpers.BillingCompletedListener;
import com.garmevel.horizon.helpers.BillingCompletedListener.TransactionType;
import com.garmevel.horizon.helpers.BillingHelper;
import com.garmevel.horizon.helpers.GAhelper;
import com.garmevel.horizon.helpers.GAhelper.TrackerName;
import com.garmevel.horizon.helpers.SettingsHelper;
import com.garmevel.horizon.view.shimmer.Shimmer;
import com.garmevel.horizon.view.shimmer.ShimmerTextView;

import b.a.a.a.b.j;
import b.a.a.a.b.k;
import b.a.a.a.b.l;
import b.a.a.a.b.o;

/**
 * One page of the four-page tutorial. pageNum, from 0 to 3, picks the layout and what is started
 * in onResume and released in onPause. The constructor takes an argument, so the lint check is
 * suppressed; it keeps pageNum in the arguments too, so the page can be re-created.
 */
@SuppressLint("ValidFragment")
public class TutorialPageFragm extends Fragment {
	private static final String TAG = "TutorialFragment";

	private Shimmer mShimmer;

	/** View holding the Shimmer text. */
	private ShimmerTextView mShimmerTextView;

	private ImageView mTutorialDeviceView;

	/**
	 * Set by the constructor and then read again from the arguments in onCreate, so a re-created
	 * page keeps its number.
	 */
	private int pageNum = 0;
	/**
	 * Matches the cases 0 to 3 used by the switches below.
	 */
	public static final int TUTORIAL_NUM_PAGES = 4;

	/**
	 * Loaded only by initializeSecondPage, so it stays null on the other pages.
	 */
	AnimatorSet animate;

	/**
	 * Captured in onResume and cast to TutorialActivity by the purchase listener.
	 */
	Activity activity;

	private Button okButton = null;

	Button buyButton;

	/**
	 * On success it moves the tutorial on; only a PURCHASE_SUCCESSSFUL transaction is also
	 * reported to analytics, with data cast for that report.
	 */
	protected final BillingCompletedListener mPurchaseFinishedListener = new BillingCompletedListener() {

		@Override
		public void purchaseCompleted(boolean success, int errorCodeID, TransactionType transType, Object data) {

			if (success) {
				if (transType == TransactionType.PURCHASE_SUCCESSSFUL) {
					GAhelper.sendPurchasedIAP(getAppTracker(), userTAG, (b.a.a.a.b.m) data);
				}
				((TutorialActivity) activity).startNextActivity();
			}

		};
	};

	@SuppressLint("ValidFragment")
	public TutorialPageFragm(int pageNum) {
		super();
		this.pageNum = pageNum;
		Bundle args = new Bundle();
		args.putInt("pageNum", pageNum);
		setArguments(args);
	}

	/** Used when the page is re-created after a configuration change; onCreate reads pageNum back. */
	public TutorialPageFragm() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the no-argument constructor pageNum starts at 0, and this line restores the number
		// from the arguments the framework keeps across re-creation.
		pageNum = getArguments().getInt("pageNum");
	}

	/**
	 * Uses getActivity, so it works only while the fragment is attached.
	 */
	final Tracker getAppTracker() {
		GAhelper appConfig = GAhelper.getInstance(getActivity().getApplication());
		return appConfig.getTracker(TrackerName.APP_TRACKER);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View ret = null;
		// Any number outside 0 to 3 leaves ret null.
		switch (pageNum) {
			case 0:
				ret = initializeFirstPage(inflater, container);
				break;
			case 1:
				ret = initializeSecondPage(inflater, container);
				break;
			case 2:
				ret = initializeThirdPage(inflater, container);
				break;
			case 3:
				ret = initializeFourthPage(inflater, container);
				break;
		}
		return ret;
	}

	@Override
	public void onResume() {
		switch (pageNum) {
			case 0:
				if (mShimmer != null) {
					mShimmer.start(mShimmerTextView);
				}
				break;
			case 1:
				if (mTutorialDeviceView != null) {
					// Each time the set ends it waits 1000 ms and starts again, giving an endless
					// loop with a one-second pause.
					AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);

							// The Handler binds to the looper of the thread running
							// onAnimationEnd, here the UI thread, so the restart runs there.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// A page paused during the gap stays still until it resumes.
									if (isResumed()) {
										animate.start();
									}
								}
							}, 1000);

						}
					};

					// Run the animation
					animate.setTarget(mTutorialDeviceView);
					// onPause removes all listeners, so resuming again does not stack a second
					// restart listener.
					animate.addListener(animatorListenerAdapter);
					animate.start();
				}
				break;
			// Registering here is paired with unregistering in onPause, so purchase events reach
			// this page only while it is resumed.
			case 2:
				// register for events in google in app purchase class
				BillingHelper.my().getEventBus().register(this);
				break;
			case 3:

				break;
		}

		activity = getActivity();

		super.onResume();
	}

	private ViewGroup initializeFirstPage(LayoutInflater inflater, ViewGroup container) {

		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_page_tutorial_1, container, false);

		mShimmerTextView = (ShimmerTextView) viewGroup.findViewById(R.id.shimmer_tv);

		// Setup the animation
		int textViewDelay = viewGroup.getContext().getResources().getInteger(R.integer.fade_out_time);

		// Shimmer Here
		this.mShimmer = new Shimmer();
		// The duration comes from R.integer.fade_out_time; the shimmer only runs once onResume
		// starts it on the text view.
		this.mShimmer.setDirection(1).setDuration(textViewDelay);

		return viewGroup;
	}

	private View initializeSecondPage(LayoutInflater inflater, ViewGroup container) {
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_page_tutorial_2, container, false);

		animate = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.animate_mobile);

		mTutorialDeviceView = (ImageView) viewGroup.findViewById(R.id.imgDeviceForTut);
		return viewGroup;
	}

	private View initializeThirdPage(LayoutInflater inflater, ViewGroup container) {
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_page_tutorial_3, container, false);

		okButton = (Button) viewGroup.findViewById(R.id.btn_tutorial_ok);

		// When not yet purchased the OK button stays hidden until onPurchaseCompletedSuccessfully
		// shows it.
		if (!SettingsHelper.isPurchased(getActivity())) {
			okButton.setVisibility(View.GONE);
		}
		else {
			setUIWhenPurchased();
		}

		return viewGroup;
	}

	/**
	 * Called both at view creation when the purchase already exists and from the event subscriber
	 * when it arrives later.
	 */
	private void setUIWhenPurchased() {
		okButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((TutorialActivity) getActivity()).startNextActivity();
			}
		});
	}

	private View initializeFourthPage(LayoutInflater inflater, ViewGroup container) {
		
		// userTAG is set before the display event and is read again when the purchase is reported,
		// so both analytics events carry "Tutorial".
		mPurchaseFinishedListener.userTAG = "Tutorial";
		GAhelper.sendDisplayedIAP(getAppTracker(), mPurchaseFinishedListener.userTAG);

		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_page_tutorial_4, container, false);

		Button dontButton = (Button) viewGroup.findViewById(R.id.btn_tutorial_dont);
		dontButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((TutorialActivity) getActivity()).startNextActivity();
			}
		});

		buyButton = (Button) viewGroup.findViewById(R.id.btn_tutorial_buy);
		buyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// launch the purchase UI flow.
				// We will be notified of completion via mPurchaseFinishedListener
				BillingHelper.my().startFullPurchase(getActivity(), mPurchaseFinishedListener);
			}
		});

		// The answer can arrive after the page is gone, so the price is only written while isAdded
		// holds, since getString needs an attached fragment.
		BillingHelper.my().checkItemInventory(new j() {
			@Override
			public void onQueryInventoryFinished(k result, l inventory) {
				if (result.d()) {
					Log.d(TAG, "Problem retrieving product price: " + result);
				} else {
					o symbol = inventory.a("full_version");

					if (symbol != null && isAdded()) { // Fragment.isAdded()
						// ===> True if the Fragment is currently added to its Activity.
						buyButton.setText(getString(R.string.button_buy) + " (" + symbol.b() + ")");
					}
				}
			}
		});

		return viewGroup;
	}

	@Override
	public void onPause() {
		switch (pageNum) {
			case 0:
				// Page 0 always builds the Shimmer in onCreateView, so it is set here.
				mShimmer.cancel();
				break;
			case 1:
				if (animate != null) {
					// Listeners are removed before end so the end callback cannot post another
					// restart after the page pauses.
					animate.removeAllListeners();
					animate.end();
				}
				break;
			case 2:
				// Un-register events in google in app purchase class
				BillingHelper.my().getEventBus().unregister(this);
				break;
			case 3:

				break;

		}
		super.onPause();
	}

	/**
	 * Pages 0, 1 and 2 each get their own gradient; any other number, page 3 included, gets
	 * background_gradient_3.
	 */
	public static int getGradientBackgroundId(int pageNum) {
		int gradientId = R.drawable.background_gradient_3;
		if (pageNum == 0) {
			gradientId = R.drawable.background_gradient_tut_hvt;
		}
		else if (pageNum == 1) {
			gradientId = R.drawable.background_gradient_tut_how;
		}
		else if (pageNum == 2) {
			gradientId = R.drawable.background_gradient_tut_benefits;
		}

		return gradientId;
	}

	/**
	 * Guava EventBus delivers this only while page 2 is registered, between onResume and onPause,
	 * and it shows and wires the OK button.
	 */
	@com.google.common.eventbus.Subscribe
	public void onPurchaseCompletedSuccessfully(purchaseCompletedSuccessfullyEvent event) {
		Log.d(TAG, "Event published: " + event);
		setUIWhenPurchased();
	}

}

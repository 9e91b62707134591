/*
 * Shows the details of one track and drives the seek bar, time labels and waveform views that
 * belong to the hosting activity. onCreateView takes the track either from the current playback
 * state or from a JSON string argument and wires the click and touch handlers. onResume then fills
 * the text through setupTrackInfo and loads the artwork. setupUI and colorizeUI turn the artwork
 * into an accent color that tints tags, buttons and, for the playing track, the seek bar and
 * waveform. Progress arrives through updateUI and updateSeekbar, while user seeks go out through
 * onProgressChanged; the shared pressed flag keeps incoming progress from overwriting a drag in
 * progress.
 */
package com.belnolio.mycloudplayer.fragmentsinfo;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.graphics.Palette;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.dlna.DlnaMediaController;
import com.belnolio.mycloudplayer.fragmentpagers.SearchFragment;
import com.belnolio.mycloudplayer.fragmentsdata.AddToPlaylistFragment;
import com.belnolio.mycloudplayer.fragmentsdata.AddToSetFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.ScrollViewFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.XbmcHelper;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.CoveredImageView;
import com.belnolio.mycloudplayer.views.CoveredParallaxImageView;
import com.belnolio.mycloudplayer.views.FlowLayout;
import com.belnolio.mycloudplayer.views.MenuItemView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackInfoFragment extends ScrollViewFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Action of the service intent that onProgressChanged sends with the new position in the
	 * "seekpos" extra.
	 */
	public static final String BROADCAST_SEEKBAR = "com.belnolio.mycloudplayer.action.sendseekbar";
	/**
	 * Track JSON this screen shows. It is replaced by the current track whenever isCurrentTrack
	 * holds, and by GetTrack after a fetch. A "type" key marks entries, such as "local" ones, that
	 * skip the online fetch and the account-only buttons.
	 */
	public JSONObject track;
	public AdView adViewBanner;

	public static final int paletteColors = 16;
	/**
	 * Set on waveform touch-down and cleared once the finger has moved more than 100 px
	 * horizontally from where it went down.
	 */
	public boolean isOnClick;
	public Handler hScrollWaveForm;
	public final int loadedTrackIdW = -1;
	/**
	 * Id of the track whose title gradient was last applied. setTitleDetailsBackgrounds compares
	 * it with loadedTrackId so the gradient is set once per track, and onResume clears it to allow
	 * a redraw.
	 */
	public String loadedTrackIdTitle = "";
	/**
	 * Id of the track whose artwork was last requested. loadArtwork and onResume compare it with
	 * the track id to avoid reloading, and colorizeUI reads a non-empty value as "artwork has been
	 * requested".
	 */
	public String artworkLoaded = "";
	/**
	 * Id whose fields setupTrackInfo last filled; it stays empty until the first fill and is set
	 * before the early return for local tracks.
	 */
	public String loadedTrackId = "";
	/**
	 * The three waveform views are looked up in the activity layout, not in this fragment's view.
	 * The first two serve the older style; the parallax view is used when mcpVars.newWaveform is
	 * set.
	 */
	public CoveredImageView ivWaveform;
	public CoveredImageView ivWaveformLoaded;
	public CoveredParallaxImageView ivWaveformParallaxLoaded;

	/**
	 * Activity-level seek bar. Its max comes from the track duration, so progress and max are in
	 * milliseconds.
	 */
	public DiscreteSeekBar seekBar;
	public TextView songTotalDurationLabel;
	public TextView songCurrentPositionLabel;
	/**
	 * pressed is true while the user drags the seek bar or waveform, and updateSeekbar then leaves
	 * progress alone. loadingTrackAsync is set when GetTrack starts and cleared at the end of a
	 * successful setupTrackInfo, so getDataAsync does not start a second fetch.
	 */
	public boolean pressed = false, loadingTrackAsync = false;
	public float mDownY;
	public float mDownX;
	/**
	 * Seek bar progress captured at touch-down; on release it tells a tap from a drag.
	 */
	public int prevProgress = 0;

	public ImageView paraVisImg;
	/**
	 * Last color handed to setTitleGradient; onResume resets it to 0 so the next color counts as a
	 * change.
	 */
	public int currentThemeColor = 0;

	/**
	 * Buffer level as a percentage from 0 to 100, divided by 100 before it is passed to the
	 * waveform views.
	 */
	public int buffered = 0;
	/**
	 * Translation used to place the uploader image above the author line; computed in
	 * animateUserImage.
	 */
	public int ivUserTop = 0;
	public ImageView ivUser;

	/**
	 * Rebuilt by each addTags call in this order: genre, extra, quoted tags, then space-separated
	 * tags.
	 */
	public ArrayList<String> complextags;
	public FlowLayout tagsWrapper;
	/**
	 * Position from the "currentPos" argument, or -1 when that argument is absent.
	 */
	public int currentPlaylistPos = -1;
	/**
	 * Makes loadAd run at most once for each fragment instance, however often setAdView is called.
	 */
	public boolean adSet = false;
	/**
	 * Blocks a second loadArtwork call until onArtworkLoaded or setupUI clears it.
	 */
	public boolean artworkLoading = false;
	/**
	 * Picasso holds Target instances weakly, so these fields keep the waveform and visual targets
	 * alive until their bitmaps arrive.
	 */
	private Target waveformTarget;
	private Target visualTarget;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the fragment take part in the options menu callbacks.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.activity_track_info, container, false);
		onCreateViewMine(v);
		hScrollWaveForm = new Handler();

		setTitle(R.string.menu_item_track_description);
		// Every argument read here goes through getArguments(), so the fragment must be created
		// with an arguments bundle.
		if (getArguments().containsKey("currentPos"))
			currentPlaylistPos = getArguments().getInt("currentPos");

		// With "current" set the fragment follows the playing track, and the play buttons are
		// hidden because that track is already playing.
		if (getArguments().containsKey("current") && getArguments().getBoolean("current")) {
			track = mcpVars.getCurrentTrack();
			isCurrentTrack = true;
			v.findViewById(R.id.llPlayButtons).setVisibility(View.GONE);
		} else {
			// Play-next is hidden when this entry already sits right after the current track. For
			// example, with currentTrackNo 4 and currentPos 5 the button is GONE, and with
			// currentPos 7 it is VISIBLE.
			v.findViewById(R.id.btnPlayNext).setVisibility(currentPlaylistPos != mcpVars.currentTrackNo + 1 ? View.VISIBLE : View.GONE);
			if (getArguments().containsKey("track"))
				try {
					track = new JSONObject(getArguments().getString("track"));
					// Whether the passed track is the one playing is decided by comparing ids.
					isCurrentTrack = track.optInt("id") == mcpVars.getCurrentTrack().optInt("id");
				} catch (JSONException e) {
				}
		}
		mcpVars.setShadowTrans(v.findViewById(R.id.shadowTitle));

		paraVisImg = (ImageView) v.findViewById(R.id.paraVisImg);
		// These lookups go through the activity, so the listeners set below replace any that other
		// screens attached to the same views; a view keeps only one touch listener.
		ivWaveform = (CoveredImageView) SlidingFragment.activity.findViewById(R.id.imgWaveform);
		ivWaveformLoaded = (CoveredImageView) SlidingFragment.activity.findViewById(R.id.imgWaveformLoaded);
		ivWaveformParallaxLoaded = (CoveredParallaxImageView) SlidingFragment.activity.findViewById(R.id.ivWaveformParallaxLoaded);
		ivWaveform.setInterpolator(new AccelerateDecelerateInterpolator());
		ivWaveformParallaxLoaded.setInterpolator(new AccelerateDecelerateInterpolator());

		songCurrentPositionLabel = (TextView) SlidingFragment.activity.findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) SlidingFragment.activity.findViewById(R.id.songTotalDurationLabel);
		seekBar = (DiscreteSeekBar) SlidingFragment.activity.findViewById(R.id.seekBar);
		// DiscreteSeekBar reports through its own listener, so this callback is the one actually
		// used; the SeekBar.OnSeekBarChangeListener methods on the class are not registered here.
		seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
			@Override
			public void onProgressChanged(final DiscreteSeekBar seekBar, final int progress, final boolean fromUser) {
				// Only user drags move the parallax waveform directly; programmatic progress
				// reaches it through updateSeekbar.
				if (fromUser)
					ivWaveformParallaxLoaded.setValue((float) seekBar.getProgress() / seekBar.getMax(), false);
			}

			@Override
			public void onStartTrackingTouch(final DiscreteSeekBar seekBar) {
				// A short 10 ms parallax duration lets the waveform follow the finger closely
				// while the bar is held.
				pressed = true;
				scaleWaveform(null, true);
				ivWaveformParallaxLoaded.setDuration(10);
			}

			@Override
			public void onStopTrackingTouch(final DiscreteSeekBar seekBar, MotionEvent event) {
				// Restores the normal 1000 ms parallax easing and the waveform height once the
				// finger is lifted.
				pressed = false;
				scaleWaveform(null, false);
				ivWaveformParallaxLoaded.setDuration(1000);

				// A release whose progress lies within 1000 ms of the touch-down value counts as a
				// tap. The event is shifted 16 dp to the left and handed to ivWaveform, so the
				// waveform listener seeks to the tapped spot. For example, 30000 at touch-down and
				// 30400 at release gives a difference of 400, so the event is forwarded; a larger
				// jump seeks directly to the bar's progress.
				if (Math.abs(seekBar.getProgress() - prevProgress) < 1000) {
					mDownX = event.getX();
					event = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getX() - Utils.dpToPixel(16, SlidingFragment.activity), event.getY(), event.getMetaState());
					ivWaveform.dispatchTouchEvent(event);
				} else
					TrackInfoFragment.this.onProgressChanged(seekBar.getMax(), seekBar.getProgress(), false);
			}
		});

		seekBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View arg0, final MotionEvent arg1) {
				// Records where the bar stood at touch-down for the tap test above. Returning
				// false leaves normal handling to the seek bar.
				switch (arg1.getAction()) {
					case MotionEvent.ACTION_DOWN:
						prevProgress = seekBar.getProgress();
						break;
				}
				return false;
			}
		});
		// Shared by both waveform views. It maps the touch x to a fraction of the view width,
		// clamped to the range 0 to 1, then scales it by the seek bar max. For example, a width of
		// 1000 px, x of 250 and max of 200000 give 0.25 and a position of 50000 ms. A negative x
		// gives 0, and an x past the right edge gives the max.
		View.OnTouchListener onWaveformTouch = new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				final int width = v.getWidth();
				final float percentComplete = Math.min(1f, Math.max(event.getX(), 0) / width);
				final int position = (int) (seekBar.getMax() * percentComplete);
				// ACTION_MASK strips the pointer-index bits so multi-touch actions compare
				// correctly.
				int action = (event.getAction() & MotionEvent.ACTION_MASK);
				final float x = event.getX();
				switch (action) {
					// Touch-down only starts the gesture: it shows the floater and enlarges the
					// waveform, but does not seek.
					case MotionEvent.ACTION_DOWN:
						mDownX = event.getX();
						mDownY = event.getY();

						isOnClick = true;
						pressed = true;
						seekBar.showFloater();
						scaleWaveform(null, true);
						break;
					// Lifting the finger or cancelling the gesture commits the seek to the
					// position under the finger.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						pressed = false;
						seekBar.hideFloater();
						scaleWaveform(null, false);
						onProgressChanged(seekBar.getMax(), position, true);
						break;
					// Moving only previews: the bar, waveform and labels follow the finger with
					// the buffer drawn full, and no seek is sent until the finger lifts.
					case MotionEvent.ACTION_MOVE:
						Utils.l("move:" + percentComplete);
						seekBar.setProgress(position);
						ivWaveformParallaxLoaded.setValue(percentComplete, false);
						updateSeekbar(position, seekBar.getMax(), 100);
						if (isOnClick) {
							if (Math.abs(mDownX - x) > 100)
								isOnClick = false;
						}
						break;
				}
				// Consuming every event keeps the move and up events of the gesture coming to this
				// listener.
				return true;
			}
		};

		// ivWaveform is checked for null here but the parallax view is not, so the parallax view
		// must exist in the activity layout.
		if (ivWaveform != null)
			ivWaveform.setOnTouchListener(onWaveformTouch);
		ivWaveformParallaxLoaded.setOnTouchListener(onWaveformTouch);
		// Favorite and repost are handled by the activity; the views are passed on so it can
		// update them.
		v.findViewById(R.id.btnFavorite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				SlidingFragment.activity.onBtnFavoriteClick(v);
			}
		});

		v.findViewById(R.id.btnRepost).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				SlidingFragment.activity.onBtnRepostClick(v);
			}
		});
		// The remaining clickable views all go through this fragment's onClick switch.
		v.findViewById(R.id.llUserInfo).setOnClickListener(this);
		v.findViewById(R.id.btnCopy).setOnClickListener(this);
		v.findViewById(R.id.llFavoriters).setOnClickListener(this);
		v.findViewById(R.id.llReposters).setOnClickListener(this);
		v.findViewById(R.id.btnStation).setOnClickListener(this);
		v.findViewById(R.id.llRelated).setOnClickListener(this);
		v.findViewById(R.id.llSetsTrack).setOnClickListener(this);
		v.findViewById(R.id.llAddToPlaylistLocal).setOnClickListener(this);
		v.findViewById(R.id.llAddToSetLocal).setOnClickListener(this);
		v.findViewById(R.id.btnCache_local).setOnClickListener(this);
		v.findViewById(R.id.btnDownload_local).setOnClickListener(this);
		v.findViewById(R.id.btnDownload_original_local).setOnClickListener(this);
		v.findViewById(R.id.llDetailsTitleBtn).setOnClickListener(this);
		v.findViewById(R.id.visImg).setOnClickListener(this);
		v.findViewById(R.id.btnShare).setOnClickListener(this);
		v.findViewById(R.id.llComments).setOnClickListener(this);
		v.findViewById(R.id.llCommentsCount).setOnClickListener(this);
		v.findViewById(R.id.llLikesCount).setOnClickListener(this);
		v.findViewById(R.id.llRepostsCount).setOnClickListener(this);
		v.findViewById(R.id.tvTrackUrl).setOnClickListener(this);
		v.findViewById(R.id.btnPlayNow).setOnClickListener(this);
		v.findViewById(R.id.btnPlayNext).setOnClickListener(this);
		v.findViewById(R.id.btnEnqueue).setOnClickListener(this);
		v.findViewById(R.id.btnShop).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				SlidingFragment.activity.shopTrack(track);
			}
		});

		// Gives the share button a context menu in addition to its click action.
		if (v.findViewById(R.id.btnShare) != null)
			registerForContextMenu(v.findViewById(R.id.btnShare));
		hideAllChildren((ViewGroup) v.findViewById(R.id.llDetailsTitleBtn));
		// Playback control buttons are shown, for the current track only, on any screen other than
		// the first.
		if (!SlidingFragment.activity.isFirstScreen())
			SlidingFragment.activity.showPlaybackControlBtns(isCurrentTrack);
		// The artwork height is read from its layout params once; 0 means it has not been read
		// yet.
		if (scHeight == 0)
			scHeight = paraImg.getLayoutParams().height;
		ivUser = (ImageView) v.findViewById(R.id.ivUser);
		// The uploader image starts hidden at alpha 0 and scale 0.8, the state that
		// toggleUserImage(true) later animates from.
		toggleUserImage(false);
		return v;
	}

	@Override public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Utils.stopTrace();
	}

	@Override
	public void onClick(final View v) {
		// Routes clicks by view id. Tag views built in addTags have no id, so they fall through to
		// the default case.
		int i = v.getId();
		switch (i) {
			case R.id.llAddToPlaylistLocal:
				onAddToPlaylistClick(v);
				break;
			case R.id.llAddToSetLocal:
				onAddToSetClick(v);
				break;
			// Opens search on its first tab.
			case R.id.ibFind:
				Fragment search = SlidingFragment.activity.getFragmentWithTitle(new SearchFragment(), R.string.search);
				Bundle args = new Bundle();
				args.putInt("tab", 0);
				search.setArguments(args);
				SlidingFragment.activity.showFragment(search);
				break;
			case R.id.btnShare:
				btnShareonClick(v);
				break;
			case R.id.tvTrackUrl:
				btnShareScClick(v);
				break;
			case R.id.btnEnqueue:
				SlidingFragment.activity.playLast(track);
				break;
			case R.id.btnPlayNext:
				SlidingFragment.activity.playNext(track);
				break;
			case R.id.btnPlayNow:
				// Play-now makes this fragment follow the playing track and hides the play
				// buttons, the same state as opening with "current".
				isCurrentTrack = true;
				SlidingFragment.activity.PlayNow(track);
				this.v.findViewById(R.id.llPlayButtons).setVisibility(View.GONE);
				break;
			case R.id.btnStation:
				onStationClick(v);
				break;
			case R.id.btnCopy:
				copyToClipboard();
				break;
			case R.id.btnCache_local:
				onPutInCacheClick(v);
				break;
			case R.id.btnDownload_local:
				onDownloadClick(v);
				break;
			case R.id.btnDownload_original_local:
				onDownloadOriginalClick(v);
				break;
			case R.id.llComments:
			case R.id.llCommentsCount:
				onBtnCommentsClick(v);
				break;
			case R.id.llFavoriters:
			case R.id.llLikesCount:
				onBtnFavoritersClick(v);
				break;
			case R.id.llReposters:
			case R.id.llRepostsCount:
				onBtnRepostersClick(v);
				break;
			case R.id.llSetsTrack:
				onBtnSetsTrackClick(v);
				break;
			// The user row, the title block and the visual image all open the uploader's page.
			case R.id.llUserInfo:
			case R.id.llDetailsTitleBtn:
			case R.id.visImg:
				onAuthorClick(v);
				break;
			case R.id.llRelated:
				onBtnRelatedClick(v);
				break;
			default:
				// A tag view carrying any tag object is a genre or extra entry; one without a tag
				// object is a plain tag.
				if (v instanceof TextView)
					if (v.getTag() != null)
						handleGenreClick((TextView) v);
					else
						handleTagClick((TextView) v);
		}
	}

	private void onAuthorClick(final View v) {
		// Online tracks only: entries with a "type" key, or without a "user" object, do nothing.
		// ivUser is passed along with the name "artwork".
		if (!track.has("type") && track.has("user"))
			SlidingFragment.activity.showFragment(SlidingFragment.activity.getUserInfoFragment(track.optJSONObject("user").optString("permalink"), track.optJSONObject("user")), ivUser, "artwork");
	}

	private void onAddToPlaylistClick(final View view) {
		Bundle args = new Bundle();
		// The playlist screen receives a JSON array text holding just this track, while the set
		// screen below receives only the id.
		args.putString("id", "[" + track.toString() + "]");
		args.putString("title", track.optString("title"));
		args.putString("img", track.optString("artwork_url"));
		Fragment fragment = new AddToPlaylistFragment();
		fragment.setArguments(args);
		SlidingFragment.activity.showFragment(fragment);
	}

	private void onAddToSetClick(final View view) {
		Bundle args = new Bundle();
		args.putString("id", track.optString("id"));
		args.putString("title", track.optString("title"));
		args.putString("img", track.optString("artwork_url"));
		Fragment fragment = new AddToSetFragment();
		fragment.setArguments(args);
		SlidingFragment.activity.showFragment(fragment);
	}

	private void copyToClipboard() {
		try {
			ClipboardManager clipboard = (ClipboardManager) SlidingFragment.activity.getSystemService(Context.CLIPBOARD_SERVICE);
			// The clip holds the title, " - ", the user display text, a newline, then the
			// permalink.
			ClipData clip = ClipData.newPlainText("ScUrl", Sc.getTrackTitleText(track) + " - " + Sc.getUserDisplayText(track) + "\n" + track.optString("permalink_url"));
			clipboard.setPrimaryClip(clip);
			Toast.makeText(SlidingFragment.activity, R.string.url_copied_to_clipboard, Toast.LENGTH_SHORT).show();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	private void onBtnRepostersClick(final View v) {
		SlidingFragment.activity.showFragment(SlidingFragment.activity.getUsersFragment(v, "reposters", track.optString("id"), track.optString("permalink")));
	}

	private void onBtnRelatedClick(final View v) {
		SlidingFragment.activity.showFragment(SlidingFragment.activity.getTracksFragment(v, getString(R.string.menu_item_related_tracks), "related", track.optString("id"), ""));
	}

	private void btnShareonClick(final View v) {
		// If the "gPlusAuth" preference is not set and the activity holds a pending connection
		// result, that result's resolution is started with request code 2. If the resolution
		// intent cannot be sent, the client reconnects instead; in every other case the track is
		// shared normally.
		if ((!mcpVars.getPrefsSettings(SlidingFragment.activity).getBoolean("gPlusAuth", false)) && SlidingFragment.activity.gPlusResult != null)
			try {
				SlidingFragment.activity.gPlusResult.startResolutionForResult(SlidingFragment.activity, 2);
			} catch (IntentSender.SendIntentException e) {
				SlidingFragment.activity.mGoogleApiClient.connect();
			}
		else
			SlidingFragment.activity.shareTrack(v, track);
	}

	private void btnShareScClick(final View v) {
		try {
			// Opens the track permalink with ACTION_VIEW, so any installed browser or matching app
			// can handle it.
			String url = track.optString("permalink_url");
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);

			// The analytics event uses category "shared", the track id as action and the user id
			// as label, with genre, duration and uploader id in custom dimensions 1 to 3.
			if (mcpVars.enableGoogleAnalytics) {
				Tracker mTracker = ((mcpVars) SlidingFragment.activity.getApplication()).getTracker();
				mTracker.setScreenName(getClass().getSimpleName());
				mTracker.send(new HitBuilders.EventBuilder().setCategory("shared").setAction(track.optString("id")).setLabel(Luser.getId()).setCustomDimension(1, track.optString("genre")).setCustomDimension(2, track.optString("duration")).setCustomDimension(3, track.has("user") ? track.optJSONObject("user").optString("id") : "").build());
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	private void onBtnSetsTrackClick(final View v) {
		SlidingFragment.activity.showFragment(SlidingFragment.activity.getSetsFragment(v, "insets", track.optString("id"), "", ""));
	}

	private void onBtnFavoritersClick(final View v) {
		SlidingFragment.activity.showFragment(SlidingFragment.activity.getUsersFragment(v, "favoriters", track.optString("id"), track.optString("permalink")));
	}

	private void onBtnCommentsClick(final View v) {
		SlidingFragment.activity.showFragment(SlidingFragment.activity.getCommentsFragment(track.optString("title"), track.optString("id"), track.optString("comment_count")));
	}

	private void onStationClick(final View v) {
		// The station id is built from the track id; for example, track id 123 gives
		// "soundcloud:track-stations:123".
		String guid = "soundcloud:track-stations:" + track.optString("id");
		SlidingFragment.activity.showFragment(SlidingFragment.activity.getStationInfoFragment(v, SlidingFragment.activity.getResources().getString(R.string.station), track.optString("title"), "station", guid, Sc.GetArtworkUrl(track, "t500x500"), "", makeStationFromUser(track, guid)));
	}

	private void onPutInCacheClick(final View v) {
		// Tries the download manager first, then calls CacheTrack with the negated result. The
		// button is then hidden for the rest of this view's life.
		boolean downloaded = SlidingFragment.activity.trackLoader.saveTrackWithDownloadManager(track, false);
		SlidingFragment.activity.trackLoader.CacheTrack(track, !downloaded);
		v.setVisibility(View.GONE);
	}

	private void onDownloadClick(final View v) {
		// Same pattern as caching, but with true as the second argument to
		// saveTrackWithDownloadManager, followed by DownloadTrack.
		boolean downloaded = SlidingFragment.activity.trackLoader.saveTrackWithDownloadManager(track, true);
		SlidingFragment.activity.trackLoader.DownloadTrack(track, !downloaded);
		v.setVisibility(View.GONE);
	}

	private void onDownloadOriginalClick(final View v) {
		SlidingFragment.activity.trackLoader.DownloadOriginalAsync(track);
		v.setVisibility(View.GONE);
	}

	/**
	 * Builds a station entry from the track in which the guid doubles as the id and track_count is
	 * left empty.
	 */
	private JSONObject makeStationFromUser(final JSONObject track, final String guid) {
		JSONObject json = new JSONObject();
		try {
			json.put("artwork", Sc.GetArtworkUrl(track, "t500x500"));
			json.put("title", track.optString("title"));
			json.put("guid", guid);
			json.put("id", guid);
			json.put("track_count", "");
			json.put("kind", "station");
			json.put("user", track.optJSONObject("user"));
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private void handleTagClick(final TextView v) {
		// The tag text serves both as the screen title suffix and as the query value for the "tag"
		// list.
		SlidingFragment.activity.showFragment(SlidingFragment.activity.getTracksFragment(v, getResources().getString(R.string.tag) + ": " + v.getText().toString(), "tag", v.getText().toString(), ""));
	}

	private void handleGenreClick(final TextView v) {
		// A tag object starting with ":" (the extra entry) opens a search prefilled with the text;
		// "genre" opens the genre track list instead.
		if (v.getTag().toString().indexOf(":") == 0) {
			Fragment search = new SearchFragment();
			Bundle args = new Bundle();
			args.putString("title", getString(R.string.search));
			args.putString("extra", v.getText().toString());
			search.setArguments(args);
			SlidingFragment.activity.showFragment(search);
		} else
			SlidingFragment.activity.showFragment(SlidingFragment.activity.getTracksFragment(v, getResources().getString(R.string.genre) + ": " + v.getText().toString(), "genre", v.getText().toString(), ""));
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		// Entry point for the SeekBar interface; it forwards the bar's max so that both listener
		// styles share one code path.
		onProgressChanged(seekBar.getMax(), progress, fromUser);
	}

	/**
	 * Applies a seek. While a cast session is connected, only the remote player seeks, and labels
	 * and waveform wait for later progress updates. Otherwise it updates the labels and waveform
	 * and starts the service with the position; setPackage keeps the intent inside this app.
	 */
	private void onProgressChanged(final int max, final int progress, final boolean fromUser) {
		if (SlidingFragment.activity.mCastManager != null && SlidingFragment.activity.mCastManager.isConnected()) {
			try {
				SlidingFragment.activity.mCastManager.seek(progress);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else {
			songCurrentPositionLabel.setText(Utils.milliSecondsToTimer(progress));
			songTotalDurationLabel.setText(Utils.milliSecondsToTimer(max));
			if (mcpVars.newWaveform) {
				// buffered holds 0 to 100, so 45 becomes 0.45 of the waveform shown as loaded.
				ivWaveformParallaxLoaded.setLoaded(buffered / 100.0f);
				ivWaveformParallaxLoaded.updateScrollPerc((float) progress / max, fromUser);
			} else {
				ivWaveform.reveal(buffered / 100.0f);
				ivWaveformLoaded.updatePercent((float) progress / max);
			}

			Intent intent = new Intent(BROADCAST_SEEKBAR);
			intent.putExtra("seekpos", progress);
			intent.setPackage(SlidingFragment.activity.getPackageName());
			SlidingFragment.activity.startService(intent);
		}
	}

	public void updateUI(final Intent serviceIntent) {
		try {
			// Progress broadcasts belong to the playing track, so other track screens ignore them.
			if (!isCurrentTrack)
				return;
			int counter = serviceIntent.getIntExtra("counter", 0);
			// With DLNA or a cast device connected nothing buffers locally, so the buffer is drawn
			// full at 100.
			int buffered = (DlnaMediaController.isConnected || (mcpVars.getCastManager(SlidingFragment.activity) != null && mcpVars.getCastManager(SlidingFragment.activity).isConnected())) ? 100 : serviceIntent.getIntExtra("buffered", 0);
			int mediamax = serviceIntent.getIntExtra("mediamax", 0);
			// A zero max would give a division by zero in updateSeekbar's percent, so such updates
			// are dropped.
			if (mediamax == 0)
				return;
			updateSeekbar(counter, mediamax, buffered);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void updateSeekbar(final int counter, final int max, final int buffered) {
		// The global position is stored even while dragging, but bar progress and max are left
		// alone so the bar does not fight the finger.
		mcpVars.currentTrackPosition = counter;
		this.buffered = buffered;
		if (!pressed) {
			seekBar.setProgress(counter);
			seekBar.setMax(max);
		}
		Utils.l(counter + ":" + max);
		// The parallax view also holds still during a drag; the older views always follow the
		// position.
		if (mcpVars.newWaveform) {
			if (!pressed)
				ivWaveformParallaxLoaded.updateScrollPerc((float) counter / max, false);
		} else {
			ivWaveform.reveal(this.buffered / 100.0f);
			ivWaveformLoaded.updatePercent((float) counter / max);
		}
		songCurrentPositionLabel.setText(Utils.milliSecondsToTimer(counter));
		// The total label uses the stored track duration rather than the max passed in.
		songTotalDurationLabel.setText(Utils.milliSecondsToTimer(mcpVars.currentTrackDuration));
	}

	/**
	 * Every call in this file passes a null album, so only the waveform animates. It grows to 1.7
	 * times its height anchored at its bottom edge, after a 200 ms delay, and shrinks back to 1
	 * with no delay. Each direction takes 500 ms with an overshoot.
	 */
	private void scaleWaveform(final View album, final boolean scale) {
		RelativeLayout par = (RelativeLayout) ivWaveformParallaxLoaded.getParent();
		final float scaleAmountV = scale ? 1.7f : 1;
		ObjectAnimator animWaveformV = ObjectAnimator.ofFloat(ivWaveformParallaxLoaded, "scaleY", scaleAmountV);
		ivWaveformParallaxLoaded.setPivotY(ivWaveformParallaxLoaded.getMeasuredHeight());
		ivWaveformParallaxLoaded.setDuration(scale ? 10 : 1000);
		animWaveformV.setDuration(500);
		animWaveformV.setStartDelay(scale ? 200 : 0);
		animWaveformV.setInterpolator(new OvershootInterpolator());
		animWaveformV.start();
		if (album != null) {
			ObjectAnimator animAlbumAlpha = ObjectAnimator.ofFloat(album, "alpha", scale ? 0 : 1);
			// The album fade would take 250 ms out and 500 ms back in.
			animAlbumAlpha.setDuration(1000 / (scale ? 4 : 2));
			animAlbumAlpha.start();
		}
	}

	private void setupUI(final Bitmap img) {
		// Cleared here as well so a recolor without onArtworkLoaded still allows the next artwork
		// load.
		artworkLoading = false;
		try {
			// Color choice: with auto color off, the theme color is used. With no bitmap, a random
			// holo color is used. Otherwise the bitmap's palette is computed asynchronously. For
			// the playing track the color goes through Utils.getPalette and the activity-level
			// vibrant color; for other tracks it comes from this palette alone.
			if (mcpVars.AutoColorEnabled) {
				if (img == null) {
					int color = Utils.holoColors[new Random().nextInt(Utils.holoColors.length)];
					if (isCurrentTrack)
						setFavRepostResources();
					else
						setFavRepostResources(color);
					colorizeUI(color, null);
				} else
					Palette.from(img).generate(new Palette.PaletteAsyncListener() {
						@Override
						public void onGenerated(final Palette p) {
							int vibrantColor;
							if (isCurrentTrack) {
								Utils.getPalette(img);
								vibrantColor = Utils.getVibrantColor(SlidingFragment.activity);
								setFavRepostResources();
							} else {
								vibrantColor = Utils.getVibrantColor(SlidingFragment.activity, SlidingFragment.activity.isHoloDark || mcpVars.isFlat, p);
								setFavRepostResources(p);
							}
							colorizeUI(vibrantColor, img);
						}
					});
			} else
				colorizeUI(mcpVars.ColorTheme, img);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void setTitleDetailsBackgrounds(final int color) {
		// Applies the gradient only when the color changed and the current track has not had it
		// yet. onResume clears loadedTrackIdTitle so the second condition passes again.
		if (color != currentThemeColor && !loadedTrackIdTitle.equals(loadedTrackId)) {
			if (v != null)
				setTitleGradient((ViewGroup) v.findViewById(R.id.llDetailsTitleBtn), color);
			currentThemeColor = color;
			loadedTrackIdTitle = loadedTrackId;
		}
	}

	private void loadVisuals() {

		// Fetches the track record by its urn. If its "visuals" object holds a "visuals" array,
		// the first visual_url is shown in both the header image and the parallax visual image.
		String url = "https://api-v2.soundcloud.com/tracks?urns=soundcloud%3Atracks%3A" + track.optInt("id") + "&client_id=" + "YOUR_SOUNDCLOUD_CLIENT_ID" + "&app_version=07a58eb";
		// The loopj constructor arguments are the no-response fix flag and the HTTP and HTTPS
		// ports.
		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		Utils.l(url);
		client.get(Sc.formatScUrl(url), null, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}

			@Override
			public void onSuccess(final int statusCode, final Header[] headers, final JSONArray response) {
				try {
					JSONObject json = response.optJSONObject(0);
					JSONObject visuals = json.optJSONObject("visuals");
					// Tracks without a visuals object keep the visual images hidden, as
					// loadArtwork left them.
					if (visuals == null) {
						return;
					}
					if (visuals.has("visuals")) {

						JSONArray visu = visuals.optJSONArray("visuals");
						String visual = visu.optJSONObject(0).optString("visual_url");
						Utils.l("visuals" + visuals.toString());
						paraVisImg.setVisibility(View.VISIBLE);
						TrackInfoFragment.this.v.findViewById(R.id.visImg).setVisibility(View.VISIBLE);
						Picasso.with(getActivity()).load(visual).into(visualTarget = new Target() {
							@Override
							public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
								((ImageView) TrackInfoFragment.this.v.findViewById(R.id.visImg)).setImageBitmap(bitmap);
								// Cropping to a width equal to the height yields a square image
								// centered on the visual.
								paraVisImg.setImageBitmap(Utils.scaleCenterCrop(bitmap, (int) (bitmap.getHeight() * 1d), bitmap.getHeight()));
							}

							@Override
							public void onBitmapFailed(final Drawable errorDrawable) {

							}

							@Override
							public void onPrepareLoad(final Drawable placeHolderDrawable) {

							}
						});
					}
				} catch (final Exception ignored) {}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	public void getDataAsync(final String trackId) {
		// Clearing the flag lets the title gradient be applied again once new data arrives.
		isTitleGradientSet = false;
		setAdView();
		// Only online tracks, without a "type" key, are refetched, and not while a fetch is
		// already running; typed tracks only need their buttons set.
		if (!track.has("type")) {
			if (!loadingTrackAsync)
				new GetTrack().execute(track.optString("id"));
		} else
			setupTrackButtons();
	}

	private void setAdView() {
		// The banner is hidden when every one of these holds: no cast or DLNA connection, a screen
		// smaller than large, a current track that is not local and has no "waveform_data", and
		// Luser.showAds() false. Otherwise it is shown, and the ad is requested only the first
		// time.
		if (!mcpVars.showAds())
			return;
		Utils.l("setAdView");
		adViewBanner = (AdView) v.findViewById(R.id.adViewBanner);
		int xScreenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		if ((mcpVars.getCastManager(SlidingFragment.activity) == null || !mcpVars.getCastManager(SlidingFragment.activity).isConnected()) && !DlnaMediaController.isConnected && xScreenSize != Configuration.SCREENLAYOUT_SIZE_LARGE && xScreenSize != Configuration.SCREENLAYOUT_SIZE_XLARGE && !"local".equals(mcpVars.getCurrentTrack().optString("type")) && !mcpVars.getCurrentTrack().has("waveform_data") && !Luser.showAds()) {
			if (adViewBanner != null)
				adViewBanner.setVisibility(View.GONE);
		} else {
			AdRequest ad = new AdRequest.Builder().addTestDevice("BC5D9485A8E35855672A8F72C085119D").build();
			if (adViewBanner != null) {
				if (!adSet)
					adViewBanner.loadAd(ad);
				adSet = true;
				adViewBanner.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setupTrackButtons() {
		// Online tracks: comments follow "commentable", and the shop button shows only when
		// purchase_url contains "http". Typed tracks never get the shop button, and online actions
		// are hidden for local tracks, when offline, or when the id is "-1".
		if (!track.has("type")) {
			if (track.optString("commentable").equals("false"))
				v.findViewById(R.id.llComments).setVisibility(View.GONE);
			else
				v.findViewById(R.id.llComments).setVisibility(View.VISIBLE);
			if (track.has("purchase_url") && track.optString("purchase_url", "").contains("http"))
				v.findViewById(R.id.btnShop).setVisibility(View.VISIBLE);
			else
				v.findViewById(R.id.btnShop).setVisibility(View.GONE);
			v.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);
			v.findViewById(R.id.llOnlineActions).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.btnShop).setVisibility(View.GONE);
			if (track.optString("type").equals("local") || !mcpVars.isOnline || track.optString("id").equals("-1")) {
				Utils.l("type:" + track.optString("type"));
				v.findViewById(R.id.llOnlineActions).setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);
				v.findViewById(R.id.llComments).setVisibility(View.VISIBLE);
				v.findViewById(R.id.llOnlineActions).setVisibility(View.VISIBLE);
			}
		}
	}

	public void setupTrackInfo(final boolean force) {
		// The scroll back to the top runs before the early returns, so it happens even when
		// nothing is refilled.
		scrollView.smoothScrollTo(0, 0);
		// Skips the fill when the view is gone, when the fragment is detached, or when this id is
		// already filled and no force is given.
		if (v == null || isDetached() || paraImg == null || (loadedTrackId.equals(track.optString("id", "")) && !force))
			return;
		try {
			// Non-empty url and title fields also mean already filled, unless forced.
			if (((MenuItemView) v.findViewById(R.id.tvTrackUrl)).getText().length() > 0 && ((TextView) v.findViewById(R.id.tvTrackTitle_li_t)).getText().length() > 0 && !force)
				return;
			if (isCurrentTrack)
				track = mcpVars.getCurrentTrack();
			// Only the visible fragment fills itself, so hidden pages in a pager wait for their
			// turn.
			if (!getUserVisibleHint())
				return;
			Sc.setupExtraInfo(track);

			setupTrackButtons();
			String title = Sc.getTrackTitleText(track);
			setTitle(title, false);
			((TextView) v.findViewById(R.id.tvTrackTitle_li_t)).setText(title);

			String author = Sc.getUserDisplayText(track);

			((TextView) v.findViewById(R.id.tvTrackAuthor_li_t)).setText(author);
			v.findViewById(R.id.tvTrackAuthor_li_t).setVisibility(author.length() > 0 ? View.VISIBLE : View.GONE);

			if (isCurrentTrack) {
				// getInt throws when "duration" is missing, and the outer catch then skips the
				// rest of the fill.
				mcpVars.currentTrackDuration = track.getInt("duration");
				songTotalDurationLabel.setText(Utils.milliSecondsToTimer(mcpVars.currentTrackDuration));
				songCurrentPositionLabel.setText(Utils.milliSecondsToTimer(mcpVars.currentTrackPosition));
				seekBar.setMax((int) mcpVars.currentTrackDuration);
				seekBar.setProgress(mcpVars.currentTrackPosition);
				// Jumps the waveform to the saved position with a 10 ms animation, then restores
				// the 1000 ms easing.
				ivWaveformParallaxLoaded.setDuration(10);
				ivWaveformParallaxLoaded.updateScrollPerc((float) mcpVars.currentTrackPosition / mcpVars.currentTrackDuration, false);
				ivWaveformParallaxLoaded.setDuration(1000);
				seekBar.invalidate();
			}
			if (mcpVars.isFlat) {
				((TextView) v.findViewById(R.id.tvTrackTitle_li_t)).setTextColor(0xEEFFFFFF);
				((TextView) v.findViewById(R.id.tvTrackAuthor_li_t)).setTextColor(0xEEFFFFFF);
				songCurrentPositionLabel.setTextColor(0xEEFFFFFF);
				songTotalDurationLabel.setTextColor(0xEEFFFFFF);
			}

			// Set before the local-track return, so local tracks count as loaded even though only
			// the header was filled.
			this.loadedTrackId = track.optString("id", "");

			if (track.optString("type").equals("local"))
				return;

			TextView tvTrackDescr = (TextView) v.findViewById(R.id.tvTrackDescr);
			// optString returns the text "null" for a JSON null, so both an empty and a null
			// description hide the field.
			if (track.optString("description").length() > 0 && !"null".equals(track.optString("description"))) {
				// Newlines are turned into <br /> because HTML rendering would otherwise collapse
				// them.
				if (Utils.isHtml(track.optString("description")))
					tvTrackDescr.setText(Html.fromHtml(track.optString("description").replace("\n", "<br />")));
				else
					tvTrackDescr.setText(track.optString("description"));
				tvTrackDescr.setVisibility(View.VISIBLE);
				Linkify.addLinks(tvTrackDescr, Linkify.WEB_URLS);
				tvTrackDescr.setTextIsSelectable(true);
				tvTrackDescr.setMovementMethod(LinkMovementMethod.getInstance());
			} else
				v.findViewById(R.id.tvTrackDescr).setVisibility(View.GONE);

			Date createdAt = Utils.parseDate(track.optString("created_at"));
			if (createdAt != null)
				((TextView) v.findViewById(R.id.tvTrackCreated)).setText(Html.fromHtml("<small>" + getString(R.string.created_at) + " </small> " + DateUtils.getRelativeTimeSpanString(createdAt.getTime())));
			try {
				// Guarded on its own so a bad release date only hides that line. The date text is
				// built as year/month/day with midnight UTC appended.
				if (track.optString("release_day").length() > 0 && !track.optString("release_day").equals("null")) {
					Date date = Utils.parseDate(track.optInt("release_year") + "/" + track.optInt("release_month") + "/" + track.optInt("release_day") + " 00:00:00 +0000");
					((TextView) v.findViewById(R.id.tvTrackReleaseDate)).setText(Html.fromHtml("<small>" + getString(R.string.release_date) + "</small> " + DateUtils.getRelativeTimeSpanString(date.getTime())));
					v.findViewById(R.id.tvTrackReleaseDate).setVisibility(View.VISIBLE);
				} else
					v.findViewById(R.id.tvTrackReleaseDate).setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The label and release number lines follow the same rule: shown only when present and
			// not the text "null".
			if (track.optString("label_name").length() > 0 && !track.optString("label_name").equals("null")) {
				((TextView) v.findViewById(R.id.tvTrackLabel)).setText(Html.fromHtml("<small>" + getString(R.string.released_by) + "</small> " + track.optString("label_name")));
				v.findViewById(R.id.tvTrackLabel).setVisibility(View.VISIBLE);
			} else
				v.findViewById(R.id.tvTrackLabel).setVisibility(View.GONE);
			if (track.optString("release").length() > 0 && !track.optString("release").equals("null")) {
				((TextView) v.findViewById(R.id.tvTrackReleaseNo)).setText(Html.fromHtml("<small>" + getString(R.string.release_no) + "</small> " + track.optString("release")));
				v.findViewById(R.id.tvTrackReleaseNo).setVisibility(View.VISIBLE);
			} else
				v.findViewById(R.id.tvTrackReleaseNo).setVisibility(View.GONE);
			// The cache and download buttons appear only when caching is allowed; the
			// original-file button also needs downloadOriginal.
			if (mcpVars.allowCaching) {
				v.findViewById(R.id.btnCache_local).setVisibility(View.VISIBLE);
				v.findViewById(R.id.btnDownload_local).setVisibility(View.VISIBLE);
				if (mcpVars.downloadOriginal)
					v.findViewById(R.id.btnDownload_original_local).setVisibility(View.VISIBLE);
			}

			((TextView) v.findViewById(R.id.tvTrackPlays)).setText(Utils.formatFullNumber(track.optInt("playback_count")));
			// Likes come from likes_count when present, otherwise from favoritings_count,
			// defaulting to 0.
			if (track.has("likes_count"))
				((TextView) v.findViewById(R.id.tvTrackFavs)).setText(Utils.formatFullNumber(track.optInt("likes_count")));
			else
				((TextView) v.findViewById(R.id.tvTrackFavs)).setText(Utils.formatFullNumber(track.has("likes_count") ? track.optInt("likes_count", 0) : track.optInt("favoritings_count", 0)));

			((TextView) v.findViewById(R.id.tvTrackComments)).setText(Utils.formatFullNumber(track.optInt("comment_count")));
			// The comments row is hidden when the count is zero, even if setupTrackButtons showed
			// it for a commentable track.
			if (track.optInt("comment_count", 0) == 0)
				v.findViewById(R.id.llComments).setVisibility(View.GONE);

			((TextView) v.findViewById(R.id.tvTrackReposts)).setText(Utils.formatFullNumber(track.optInt("reposts_count")));

			((MenuItemView) v.findViewById(R.id.tvTrackUrl)).setText(getString(R.string.soundcloud_url));

			// Adding to a playlist or set needs a logged-in user.
			if (Luser.isLoggedIn()) {
				v.findViewById(R.id.llAddToPlaylistLocal).setVisibility(View.VISIBLE);
				v.findViewById(R.id.llAddToSetLocal).setVisibility(View.VISIBLE);
			}

			// Reached only when no step threw, so a fetch that ends in an error leaves
			// loadingTrackAsync set.
			loadingTrackAsync = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadArtwork() {
		// While an artwork load is running, repeat calls do nothing, not even the waveform reset
		// below.
		if (artworkLoading)
			return;
		// Each load starts with an empty buffer and a hidden uploader image. The new waveform is
		// set to the saved position as a fraction of the duration.
		buffered = 0;
		toggleUserImage(false);
		if (mcpVars.newWaveform) {
			ivWaveformParallaxLoaded.setLoaded(buffered);
			ivWaveformParallaxLoaded.setValue((float) mcpVars.currentTrackPosition / mcpVars.currentTrackDuration, false);
		} else {
			ivWaveform.reveal(buffered);
			ivWaveformLoaded.reveal(buffered);
		}

		// When the artwork for this id is already displayed, nothing is reloaded.
		if ((paraImg == null || artworkLoaded.equals(track.optString("id"))) && paraImg.getDrawable() != null)
			return;
		v.findViewById(R.id.visImg).setVisibility(View.GONE);
		artworkLoading = true;
		// The 500x500 artwork url is also kept in the inherited artworkUrl field.
		final String url = artworkUrl = Sc.GetArtworkUrl(track, "t500x500");
		artworkLoaded = track.optString("id");
		ImageViewAnimatedChange(SlidingFragment.activity, paraImg, url, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				onArtworkLoaded();
			}

			@Override
			public void onError() {
				// On error the default artwork is shown, and the flow continues through
				// onArtworkLoaded as if the load had succeeded.
				if (SlidingFragment.activity == null || SlidingFragment.activity.isFinishing())
					return;
				try {
					paraImg.setImageDrawable(SlidingFragment.activity.getResources().getDrawable(R.drawable.default_artwork));
					onArtworkLoaded();
				} catch (final Resources.NotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// Fades the image out, loads the new url into it and fades it back in before notifying the callback
	public static void ImageViewAnimatedChange(final Context context, final ImageView view, final String url, final com.squareup.picasso.Callback callback) {
		// The new image is loaded only after the fade-out ends. On success the fade-in runs before
		// the callback. A Picasso error calls onError without a fade-in, while a missing url fades
		// back in and then calls onError.
		Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		final Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_zoom_in_animation);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				if (SlidingFragment.activity != null && url != null && url.length() > 0) {
					Picasso.with(SlidingFragment.activity).load(url).into(view, new com.squareup.picasso.Callback.EmptyCallback() {
						@Override
						public void onError() {
							callback.onError();
						}

						@Override
						public void onSuccess() {
							view.startAnimation(fadeIn);
							callback.onSuccess();
						}
					});
					return;
				}
				view.startAnimation(fadeIn);
				callback.onError();
			}
		});
		view.startAnimation(fadeOut);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resetting the remembered color lets the title gradient be applied again on return.
		currentThemeColor = 0;
		if (isCurrentTrack)
			track = mcpVars.getCurrentTrack();
		Utils.l("resume: " + track.toString());
		// Online tracks are refetched on each resume.
		if (!track.has("type"))
			getDataAsync(isCurrentTrack ? mcpVars.getCurrentTrack().optString("id") : getArguments().getString("id"));

		// Connection buttons and the cleared title apply only while showing the playing track;
		// onPause hides them again.
		if (isCurrentTrack && SlidingFragment.activity != null) {
			SlidingFragment.activity.ibDlna.setVisibility(mcpVars.enableDlna ? View.VISIBLE : View.GONE);
			SlidingFragment.activity.ibXBMC.setVisibility(XbmcHelper.enabled ? View.VISIBLE : View.GONE);
			setTitle("");
			SlidingFragment.activity.ibXBMC.setTextColor(mcpVars.isFlat || mcpVars.isHoloDark ? 0xEEFFFFFF : SlidingFragment.activity.getTextColor());
		}
		SlidingFragment.activity.ibCurrent.setVisibility(View.VISIBLE);
		// The waveform scale setting is applied on each resume so changes made in settings take
		// effect.
		ivWaveformParallaxLoaded.setScale(mcpVars.waveformScale);

		if (track != null && track.has("id")) {
			loadedTrackIdTitle = "";
			// A stored activity color gives the title an immediate background before new artwork
			// is colored; the flag is then cleared so the gradient can be applied again.
			if (SlidingFragment.activity.oldColor != 0) {
				setTitleDetailsBackgrounds(SlidingFragment.activity.oldColor);
				isTitleGradientSet = false;
			}
			setupTrackInfo(true);
			// Recolors at once from the image already shown, working on an RGB_565 copy of its
			// bitmap; paraImg must hold a BitmapDrawable for this cast.
			if (paraImg.getDrawable() != null)
				setupUI(((BitmapDrawable) paraImg.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true));

			// When the shown artwork already belongs to this track it is reused; otherwise a fresh
			// load starts.
			if (loadedTrackId.length() != 0 && paraImg.getDrawable() != null && artworkLoaded.equals(track.optString("id", ""))) {
				onArtworkLoaded();
				paraImg.setVisibility(View.VISIBLE);
			} else
				loadArtwork();
		}

		if (SlidingFragment.activity != null) {
			SlidingFragment.activity.btnSort.setVisibility(View.GONE);
			if (mcpVars.showSearchInActionBar)
				SlidingFragment.activity.ibFind.setVisibility(View.VISIBLE);
			else
				SlidingFragment.activity.ibFind.setVisibility(View.GONE);
			if (mcpVars.enableChromeCast && SlidingFragment.activity.mMediaRouteButton != null)
				SlidingFragment.activity.mMediaRouteButton.setVisibility(View.VISIBLE);
		}
		// While playing with the new waveform, it jumps to the current spot with a 1 ms animation,
		// then the normal easing is restored.
		if (mcpVars.isPlaying && mcpVars.newWaveform) {
			ivWaveformParallaxLoaded.setDuration(1);
			updateSeekbar(mcpVars.currentTrackPosition, mcpVars.currentTrackDuration, 100);
			ivWaveformParallaxLoaded.setDuration(1000);
		}
	}

	@Override
	public void onPause() {
		// These buttons live in the activity, so leaving this screen must hide what onResume
		// showed.
		SlidingFragment.activity.ibDlna.setVisibility(View.GONE);
		SlidingFragment.activity.ibXBMC.setVisibility(View.GONE);
		SlidingFragment.activity.ibCurrent.setVisibility(View.GONE);
		if (mcpVars.enableChromeCast && SlidingFragment.activity.mMediaRouteButton != null)
			SlidingFragment.activity.mMediaRouteButton.setVisibility(View.GONE);
		super.onPause();
	}

	/**
	 * Empty because the DiscreteSeekBar listener set in onCreateView handles touch start and stop.
	 */
	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Releases the banner together with the view that holds it.
		if (adViewBanner != null)
			adViewBanner.destroy();
		super.onDestroyView();
	}

	/**
	 * Fetches the full track record off the main thread and replaces the track field with the
	 * first result. On success it refills the info with force, which also clears
	 * loadingTrackAsync.
	 */
	public class GetTrack extends AsyncTask<String, Void, Boolean> {
		@Override
		public Boolean doInBackground(final String... ids) {
			try {
				loadingTrackAsync = true;
				track = Sc.getTracksByIds(ids[0], false).getJSONObject(0);
				return true;
			} catch (final Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		public void onPostExecute(final Boolean success) {
			if (success)
				setupTrackInfo(true);
		}
	}

	private void colorizeUI(final int color, final Bitmap img) {
		// A detached fragment has no resources or views to color.
		if (this.isDetached())
			return;
		setTitleDetailsBackgrounds(color);
		loadVisuals();
		// The uploader image loads only once artwork has been requested, and only while that image
		// is hidden or empty.
		if (artworkLoaded.length() > 0 && (ivUser.getAlpha() < 1 || ivUser.getDrawable() == null))
			loadUserImage(track);
		boolean isFlat = mcpVars.isFlat;
		setFavRepostResources();
		// Only the playing track drives app-wide state: the loaded id (when visible), the artwork
		// bitmap, the app background, the waveform and the seek bar colors. Tags are built only in
		// this branch; other tracks just set the app color.
		if (isCurrentTrack) {
			if (getUserVisibleHint())
				mcpVars.loadedTrackId = track.optString("id", "");
			mcpVars.currentArtwork = img;
			SlidingFragment.activity.setupAppBackground(false);
			loadWaveForm();
			try {
				if (!this.isDetached()) {
					// The thumb takes the vibrant color, and the scrubber is white on dark or flat
					// themes and black otherwise.
					seekBar.setThumbColor(Utils.getFullVibrantColor(!mcpVars.isHoloDark && !mcpVars.isFlat), getResources().getColor(R.color.white));
					seekBar.setScrubberColor(isFlat || mcpVars.isHoloDark ? getResources().getColor(R.color.white) : getResources().getColor(R.color.black));
					seekBar.setPopupTextColor(0xFFFFFFFF);
					seekBar.refreshDrawableState();
					addTags(color);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else
			SlidingFragment.activity.setAppColor(color);
	}

	private void onArtworkLoaded() {
		// Marks the artwork as ready and releases the load guard before the recolor.
		mcpVars.isArtworkInit = true;
		artworkLoading = false;
		try {
			// A one-pixel scroll by offset is requested right after the artwork arrives.
			scrollView.smoothScrollTo(0, scrollView.getScrollY() + 1);
			setupUI(((BitmapDrawable) paraImg.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true));
			// The uploader image is loaded here only when the title gradient is already set;
			// otherwise colorizeUI handles it.
			if (isTitleGradientSet)
				loadUserImage(track);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private void loadWaveForm() {
		// Tracks with id -1 get no waveform.
		if (-1 == track.optInt("id", 0))
			return;
		SlidingFragment.activity.findViewById(R.id.incWaveform).setVisibility(View.VISIBLE);
		// Only the older style uses this url: "wis" is swapped for "w1" and ".json" for ".png". An
		// empty waveform_url therefore stays empty and nothing is loaded.
		String url = track.optString("waveform_url").replace("wis", "w1").replace(".json", ".png");
		if (mcpVars.newWaveform) {
			ivWaveform.setVisibility(View.INVISIBLE);
			ivWaveformLoaded.setVisibility(View.INVISIBLE);
			ivWaveformParallaxLoaded.setVisibility(View.VISIBLE);
			// The parallax view builds its waveform from the track JSON itself, using the vibrant
			// colors and the scale setting.
			ivWaveformParallaxLoaded.loadWaveform(track, Utils.getVibrantColor(SlidingFragment.activity), Utils.getFullVibrantColor(mcpVars.isHoloDark || mcpVars.isFlat), mcpVars.waveformScale);
		} else if (url.length() > 0) {
			Utils.l(url);
			ivWaveform.setVisibility(View.VISIBLE);
			ivWaveformLoaded.setVisibility(View.VISIBLE);
			ivWaveformParallaxLoaded.setVisibility(View.GONE);
			Picasso.with(SlidingFragment.activity).load(url).into(waveformTarget = new Target() {
				@Override
				public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
					// Recoloring a full waveform bitmap runs in the background, not in the Picasso
					// callback.
					new DrawWaveFormAsync(bitmap).execute();
				}

				@Override
				public void onBitmapFailed(final Drawable errorDrawable) {
				}

				@Override
				public void onPrepareLoad(final Drawable placeHolderDrawable) {
				}
			});
		}
	}

	/**
	 * Holds the source waveform, recolors it with Utils.doWaveform on a worker thread using the
	 * full vibrant color for the theme, and hands the result to drawWaveForm on the main thread.
	 */
	public class DrawWaveFormAsync extends AsyncTask<Void, Void, Bitmap> {
		public final Bitmap waveform;

		public DrawWaveFormAsync(final Bitmap waveform) {
			this.waveform = waveform;
		}

		@Override
		public Bitmap doInBackground(final Void... params) {
			return Utils.doWaveform(waveform, Utils.getFullVibrantColor(!SlidingFragment.activity.isHoloDark && !mcpVars.isFlat));
		}

		@Override
		public void onPostExecute(final Bitmap result) {
			drawWaveForm(result);
			super.onPostExecute(result);
		}
	}

	private void drawWaveForm(final Bitmap result) {
		// Both older views show the same bitmap: one reveals the buffered part, the other shows
		// the played percent.
		ivWaveform.setImageBitmap(result);
		ivWaveformLoaded.setImageBitmap(result);
		// When paused, no progress updates arrive, so 150 ms later the saved position is drawn
		// once. A zero duration is skipped to avoid dividing by zero.
		if (!mcpVars.isPlaying)
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mcpVars.currentTrackDuration > 0) {
						if (mcpVars.newWaveform)
							ivWaveformParallaxLoaded.updateScrollPerc((float) mcpVars.currentTrackPosition / mcpVars.currentTrackDuration, true);
						else {
							ivWaveform.reveal(1.0f);
							ivWaveformLoaded.updatePercent((float) mcpVars.currentTrackPosition / mcpVars.currentTrackDuration);
						}
					}
				}
			}, 150);
	}

	private void addTags(final int color) {
		// Example: a tag_list of rock "deep house" chill first yields "deep house" from the
		// quotes, leaving "rock  chill". Splitting on single spaces then gives "rock", "" and
		// "chill", and the blank entry is dropped in the loop below.
		String tag_list = track.optString("tag_list");
		boolean hasExtra = false, hasGenre = false;
		complextags = new ArrayList<>();
		if (track.optString("genre").length() > 0 && !track.optString("genre").equals("null")) {
			complextags.add(track.optString("genre"));
			hasGenre = true;
		}
		if (track.optString("genre").length() > 0 && !track.optString("genre").equals("null")) {
			complextags.add(track.optString("extra"));
			hasExtra = true;
		}
		// Quoted tags are added before the plain ones, so they appear first among the tags.
		if (tag_list.length() > 0) {
			// quoted tags may contain spaces, so take them out before splitting the rest
			Matcher m = Pattern.compile("\"(.*?)\"").matcher(tag_list);
			while (m.find()) {
				complextags.add(m.group(1));
				tag_list = tag_list.replace(m.group(0), "");
			}

			String[] stags = tag_list.split(" ");
			complextags.addAll(Arrays.asList(stags));
		}

		// tagIndex counts only non-blank entries, so the genre and extra tags keep indexes 0 and 1
		// when present.
		if (complextags.size() > 0) {
			tagsWrapper = (FlowLayout) v.findViewById(R.id.llTrackTags);
			tagsWrapper.removeAllViews();
			int tagIndex = 0;
			for (String item : complextags) {
				if (item.trim().length() > 0) {
					TextView newTagView = new TextView(SlidingFragment.activity);
					if (tagIndex == 0 && hasGenre)
						newTagView.setTag("genre");
					if (tagIndex == 1 && hasExtra)
						newTagView.setTag(":extra");
					newTagView.setText(item);
					newTagView.setAllCaps(false);
					newTagView.setFocusable(false);
					newTagView.setBackgroundColor(color);
					newTagView.setTextColor(getResources().getColor(SlidingFragment.activity.isHoloDark || mcpVars.isFlat ? R.color.primary_item_text : R.color.primary_item_text_w));
					newTagView.setClickable(true);
					int dips = Utils.dpToPixel(2, SlidingFragment.activity);
					// Foreground ripple and elevation are set only above API 23, and a missing
					// method is caught.
					if (Build.VERSION.SDK_INT > 23)
						try {
							newTagView.setForeground(getSelectedItemDrawable());
							newTagView.setElevation(dips);
						} catch (NoSuchMethodError e) {
							e.printStackTrace();
						}
					newTagView.setPadding(dips * 8, dips * 4, dips * 8, dips * 4);
					// Tag views share the fragment's onClick, and their lack of an id sends them
					// to its default case.
					newTagView.setOnClickListener(this);
					tagIndex++;

					tagsWrapper.addView(newTagView);
				}
			}
			v.findViewById(R.id.tvTrackTags).setVisibility(View.VISIBLE);
		} else
			v.findViewById(R.id.tvTrackTags).setVisibility(View.GONE);
	}

	private Drawable getSelectedItemDrawable() {
		// Resolves the theme's selectableItemBackground; the TypedArray is recycled once the
		// drawable has been read.
		int[] attrs = new int[] { R.attr.selectableItemBackground };
		TypedArray ta = getActivity().obtainStyledAttributes(attrs);

		Drawable drawableFromTheme = ta.getDrawable(0);
		ta.recycle();

		return drawableFromTheme;
	}

	private void loadUserImage(final JSONObject track) {
		String img = "";
		final JSONObject userJson = track.optJSONObject("user");
		if (userJson != null)
			img = userJson.optString("avatar_url").replace("large", "t500x500");
		if (img == null || img.trim().length() <= 0) {
			ivUser.setVisibility(View.GONE);
			return;
		}
		// The view is made visible right away; on success it is animated in, and on error it is
		// hidden.
		Picasso.with(getActivity()).load(img).into(ivUser, new com.squareup.picasso.Callback.EmptyCallback() {
			@Override
			public void onError() {
				ivUser.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess() {
				ivUser.setVisibility(View.VISIBLE);
				animateUserImage();
			}
		});
		ivUser.setVisibility(View.VISIBLE);
	}

	private void animateUserImage() {
		// After 450 ms the image is placed above the author line, moved up by its own height plus
		// the content padding. For example, an author top of 600, a height of 200 and a padding of
		// 16 give 384. Any running view animation is cancelled before the fade-in.
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					final int top = v.findViewById(R.id.tvTrackAuthor_li_t).getTop() - ivUser.getHeight() - getResources().getDimensionPixelSize(R.dimen.content_padding);
					if (top != ivUserTop)
						ivUserTop = top;
					try {
						ivUser.setTranslationY(ivUserTop);
						final Animation animation = ivUser.getAnimation();
						if (animation != null)
							animation.cancel();
						toggleUserImage(true);
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
						ivUser.setTranslationY(ivUserTop);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 450);

	}

	private void toggleUserImage(final boolean show) {
		if (ivUser == null)
			return;
		// Showing animates alpha to 1 and scale to 1 over 500 ms with deceleration. Hiding jumps
		// straight to alpha 0 and scale 0.8, the state the show animation starts from.
		if (show) {
			ObjectAnimator animAlbumAlpha = ObjectAnimator.ofFloat(ivUser, "alpha", show ? 1 : 0);
			ObjectAnimator animAlbumScaleX = ObjectAnimator.ofFloat(ivUser, "scaleX", show ? 1.0f : .8f);
			ObjectAnimator animAlbumScaleY = ObjectAnimator.ofFloat(ivUser, "scaleY", show ? 1.0f : .8f);
			AnimatorSet animSet = new AnimatorSet();
			animAlbumAlpha.setDuration(500);
			animAlbumScaleX.setDuration(500);
			animAlbumScaleY.setDuration(500);
			animSet.play(animAlbumAlpha).with(animAlbumScaleY).with(animAlbumScaleX);
			animSet.setInterpolator(show ? new DecelerateInterpolator() : new AccelerateInterpolator());
			animSet.start();
		} else {
			ivUser.setAlpha(0f);
			ivUser.setScaleX(.8f);
			ivUser.setScaleY(.8f);
			ivUser.invalidate();
		}
	}

	/**
	 * Takes the color from the theme: the vibrant color for flat themes, otherwise the full
	 * vibrant color.
	 */
	public void setFavRepostResources() {
		int color;
		if (mcpVars.isFlat)
			color = Utils.getVibrantColor(SlidingFragment.activity, !SlidingFragment.activity.isHoloDark);
		else
			color = Utils.getFullVibrantColor(!SlidingFragment.activity.isHoloDark);
		setFavRepostResources((TextView) v.findViewById(R.id.btnFavorite), (TextView) v.findViewById(R.id.btnRepost), color);
	}

	private void setFavRepostResources(final Palette p) {
		// Uses the palette's vibrant color, falling back to colorPrimary when the palette has
		// none.
		setFavRepostResources((TextView) v.findViewById(R.id.btnFavorite), (TextView) v.findViewById(R.id.btnRepost), p.getVibrantColor(getResources().getColor(R.color.colorPrimary)));
	}

	private void setFavRepostResources(final int color) {
		setFavRepostResources((TextView) v.findViewById(R.id.btnFavorite), (TextView) v.findViewById(R.id.btnRepost), color);
	}

	/**
	 * Applies only while visible. The buttons are hidden when no user is logged in or the track
	 * has a "type". Otherwise each button takes the color when the track id is in the favorites or
	 * reposts list, and the neutral text color when it is not.
	 */
	private void setFavRepostResources(final TextView fav, final TextView rep, final int color) {
		try {
			if (!this.getUserVisibleHint())
				return;
			if (!Luser.isLoggedIn() || track.has("type")) {
				fav.setVisibility(View.GONE);
				rep.setVisibility(View.GONE);
			} else {
				if (Luser.getFavorites() != null && Luser.getFavorites().contains(track.optString("id", "")))
					fav.setTextColor(color);
				else
					fav.setTextColor(getResources().getColor(SlidingFragment.activity.isHoloDark ? R.color.primary_item_text : R.color.primary_item_text_w));
				if (Luser._repostedTracks != null && Luser.getReposts() != null && Luser.getReposts().contains(track.optString("id", "")))
					rep.setTextColor(color);
				else
					rep.setTextColor(getResources().getColor(SlidingFragment.activity.isHoloDark ? R.color.primary_item_text : R.color.primary_item_text_w));
				fav.setVisibility(View.VISIBLE);
				rep.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

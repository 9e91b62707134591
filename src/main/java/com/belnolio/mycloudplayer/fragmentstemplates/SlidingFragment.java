/*
 * Base fragment for the sliding-menu screens. It keeps one static reference to the hosting
 * SlidingMenuActivity and forwards title, playback and queue requests to it. On activity creation
 * and on resume, a fragment visible to the user registers itself as the activity's current
 * fragment. Resume also sets the title bar alpha by fragment type and may send an analytics screen
 * view. Helpers build circular reveal and unreveal animations, staggered child entry animations
 * and a seven-band title gradient, and onViewCreated closes an open side menu 400 ms after the
 * view exists.
 */
package com.belnolio.mycloudplayer.fragmentstemplates;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.fragmentsdata.TracksFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.SetInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.TrackInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.UserInfoFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlidingFragment extends Fragment {
	
	/**
	 * Static, so all instances share one value; it is replaced in onAttach and, only if still
	 * null, set in onActivityCreated. Most forwarding methods below use it without a null check.
	 */
	public static SlidingMenuActivity activity;
	public View v;
	/**
	 * Set by showChildren and setTitleGradient; once true, setTitleGradient does nothing.
	 */
	public boolean isTitleGradientSet = false;
	
	public OnFragmentTouched listener;
	/**
	 * Returns the distance from the given point, relative to the view's top-left, to its farthest
	 * corner, so a circle of that radius covers the whole view. Example: a 300x400 view with point
	 * (100,100) gives corner distances 141, 223, 316 and 360, and 360 is returned.
	 */
	private int getEnclosingCircleRadius(View view, int centerX, int centerY) {
		// Shifted into parent coordinates to match getLeft/getRight/getTop/getBottom; the offsets
		// cancel in each difference.
		centerX = view.getLeft() + centerX;
		centerY = view.getTop() + centerY;

		int topLeftDistance = (int) Math.hypot(centerX - view.getLeft(), centerY
				- view.getTop());
		int topRightDistance = (int) Math.hypot(view.getRight() - centerX,
				centerY - view.getTop());
		int bottomLeftDistance = (int) Math.hypot(centerX - view.getLeft(),
				view.getBottom() - centerY);
		int bottomRightDistance = (int) Math.hypot(view.getRight() - centerX,
				view.getBottom() - centerY);

		return Collections.max(Arrays.asList(topLeftDistance,
				topRightDistance, bottomLeftDistance, bottomRightDistance));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Returns no view, so the fragment has no UI unless a subclass overrides this.
		return null;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		// Only a SlidingMenuActivity host is cached, and the fragment becomes the activity's
		// current fragment only while its user-visible hint is true.
		if(getActivity() instanceof SlidingMenuActivity) {
			if(activity == null)
				activity = (SlidingMenuActivity) getActivity();
			if (getUserVisibleHint())
				activity.fragment = this;				
		}		
		super.onActivityCreated(savedInstanceState);
	}
	
	public Dialog onCreateDialog(int id) {
		return null;
	}
	
	@Override
	public void onAttach(Context context) {
		// Runs on every attach and overwrites the shared static; a host of another type throws
		// ClassCastException here.
		activity = (SlidingMenuActivity) getActivity();
		super.onAttach(context);
	}
	
	/**
	 * Adds a one-shot layout listener that starts a circular reveal from the "cx" and "cy"
	 * arguments, plus a touch listener that reports each touch position to listener.
	 */
	private View setupCircular(View view) {
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Removed first so the reveal runs on the first layout only, not on later
				// relayouts.
				v.removeOnLayoutChangeListener(this);   //don't listen anymore !
				// Radius from the origin to the new bottom-right corner, e.g. right 300 and bottom
				// 400 give 500.
				int finalRadius = (int) Math.hypot(right, bottom);

				Animator anim = ViewAnimationUtils.createCircularReveal(v,
						getArguments().getInt("cx"), getArguments().getInt("cy"), 0, finalRadius);
				anim.setInterpolator(new DecelerateInterpolator(2f));
				anim.setDuration(1000);
				anim.start();
			};
		});
		
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(listener != null)
					listener.onTouched(SlidingFragment.this, event.getX(), event.getY());
				// Returning true consumes every touch, even with no listener, so it does not reach
				// views underneath.
				return true;
			}
		});
		
		return view;
	}
	
    public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so this fragment can add items to the options menu.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);  
    }
    
    /**
     * Forwards to the cached activity without a null check, as do the other Play and Enqueue
     * overloads.
     */
    public void PlayAll(final int position, final BaseAdapter adapter) {
    	activity.playAll(position, adapter);
    }
  
    public void EnqueueAll(BaseAdapter adapter) {
    	activity.enqueueAll(adapter);
    }
    
    public void PlayNow(final int position, final BaseAdapter adapter) {
    	activity.PlayNow(position, adapter);
    }
    public void PlayNext(final int position, final BaseAdapter adapter) {
    	activity.playNext(position, adapter);
    }
    public void PlayLast(final int position, final BaseAdapter adapter) {
    	activity.playLast(position, adapter);
    }

    
    @Override
    public void onResume() {
    	if(activity != null) {
			if (getUserVisibleHint())
				activity.fragment = this;
			
    			// Info fragments get a fully transparent title background (alpha 0); all others an
    			// opaque one (255).
    			if(this instanceof TrackInfoFragment || 
    					this instanceof UserInfoFragment ||
    					this instanceof SetInfoFragment)
    				activity.setTitleBgAplha(0);
    			else
    				activity.setTitleBgAplha(255);
    			
    				// Sent only when analytics is enabled and the Application object is an
    				// mcpVars; the screen name is the concrete subclass's simple name.
    				if(mcpVars.enableGoogleAnalytics && activity.getApplication() instanceof mcpVars) {
    					mcpVars application = (mcpVars) activity.getApplication();
    					Tracker mTracker = application.getTracker();
    					mTracker.enableAdvertisingIdCollection(true); 
					    mTracker.setScreenName(this.getClass().getSimpleName()); 
					    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    				}
    		}
        
    	super.onResume();

    }
    
	/**
	 * With an activity cached, the title is also logged with the current Luser id; otherwise it
	 * falls back to the plain Activity title without logging.
	 */
	public void setTitle(String title, boolean setSpan) {
    	if(activity != null)
    	{
    		activity.setTitle(title, setSpan);
        	activity.logFragment(Luser.getId(), title);
    	} else
    		getActivity().setTitle(title);
	}
    
	public void setTitle(String title) {
    	if(activity != null)
    	{
    		activity.setTitle(title);
        	activity.logFragment(Luser.getId(), title);
    	} else
    		getActivity().setTitle(title);
	}
	
	public void setSwiper(SwipeRefreshLayout swipeLayout) {
		swipeLayout.setColorSchemeColors(Utils.getVibrantColor(getActivity()), Utils.getFullVibrantColor());
		final int startTopPadding = getResources().getDimensionPixelSize(R.dimen.notification_expanded_height);
		// The spinner travels from 88dp to 96dp, converted to pixels for the current display;
		// false turns off its scaling.
		swipeLayout.setProgressViewOffset(false, 
		            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
		            88, getResources().getDisplayMetrics()),
		            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
		            96, getResources().getDisplayMetrics()));
	}
	
	public void setTitle(Spanned title) {
		activity.setTitle(title);
	}
	public void setTitle(int title) {
		activity.setTitle(title);
	}
	
	/**
	 * Animates children from last to first, skipping shadowTitle. For 5 children, index 4 passes
	 * 130 and baseDelay to Utils.show, index 0 passes 250 and baseDelay + 200.
	 */
	public void showChildren(final ViewGroup layout, final int baseDelay) {
		// Empty here; a subclass can override it to hide children before they animate in.
		hideAllChildren(layout);
		if(mcpVars.enableAnimations) {
			
	        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
	        	if(layout.getChildAt(i).getId() != R.id.shadowTitle)
	        		Utils.show(AnimationUtils.loadAnimation(activity, R.anim.in_animation_down), 
		        			(layout.getChildCount() - i) * 30 + 100,
		        			(layout.getChildCount() - i - 1) * 50 + baseDelay,
		        			layout.getChildAt(i));
	        }
		}
        // Set even when animations are off, which turns later setTitleGradient calls into no-ops.
        isTitleGradientSet = true;
	}
	
	public void hideAllChildren(ViewGroup layout) {
	}
	
	/**
	 * Builds but does not start a shrinking reveal centred on (cx,cy) truncated to int, from the
	 * farthest-corner radius down to 0 over 1000 ms; getView() must be non-null.
	 */
	public Animator prepareUnrevealAnimator(float cx, float cy) {
		View v1 = getView();

		int finalRadius = getEnclosingCircleRadius(getView(), (int)cx, (int)cy);
		Animator anim = ViewAnimationUtils.createCircularReveal(getView(), (int)cx, (int)cy, finalRadius, 0);
		anim.setInterpolator(new AccelerateInterpolator(2f));
		anim.setDuration(1000);

		return anim;
	}
	
	public void setTitleGradient(ViewGroup titleLayout, final int color, int delay) {
		// A colour of 0 is skipped and leaves the flag unset, so a later call with a real colour
		// still applies.
		if(!isTitleGradientSet && color != 0) {
			int adjColor = color;
			// The colour is replaced by one of two fixed values chosen by mcpVars.isHoloDark.
			if(mcpVars.glassEnable && !mcpVars.enableTinting)
				adjColor = mcpVars.isHoloDark ? 0 : 0x00FFFFFF;
			// The first seven children get the same colour with masks rising from 0x22000000 to
			// 0xFF000000, forming a gradient; titleLayout needs at least seven children.
			titleLayout.getChildAt(0).setBackgroundColor(Utils.transparentColor(adjColor, 0x22000000));
			titleLayout.getChildAt(1).setBackgroundColor(Utils.transparentColor(adjColor, 0x33000000));
			titleLayout.getChildAt(2).setBackgroundColor(Utils.transparentColor(adjColor, 0x44000000));
			titleLayout.getChildAt(3).setBackgroundColor(Utils.transparentColor(adjColor, 0x66000000));
			titleLayout.getChildAt(4).setBackgroundColor(Utils.transparentColor(adjColor, 0x88000000));
			titleLayout.getChildAt(5).setBackgroundColor(Utils.transparentColor(adjColor, 0xBB000000));
			titleLayout.getChildAt(6).setBackgroundColor(Utils.transparentColor(adjColor, 0xFF000000));
			isTitleGradientSet = true;
		}
	}
	
	public void setTitleGradient(ViewGroup titleLayout, final int color) {
		// Uses a default delay of 350.
		setTitleGradient(titleLayout, color, 350);
	}

		public void PlayAll(final int position, final List<JSONObject> entries) {
			PlayAll(position, entries, false);
		}
	
			/**
			 * Copies the entries in order into a new JSONArray before passing it on with the
			 * shuffle flag.
			 */
			public void PlayAll(final int position, final List<JSONObject> entries, boolean shuffle) {
				JSONArray trackList = new JSONArray();
				for(int i = 0; i < entries.size(); i++)
					trackList.put(entries.get(i));
				activity.playAll(position, trackList, shuffle);
		    }
	
	
	
	    public void PlayAll(final int position, final JSONArray trackList) {
	    	activity.playAll(position, trackList);
	    }
	
	
    public void EnqueueAll(List<JSONObject> jsonTracks) {
    		activity.enqueueAll(jsonTracks);
    }
	public void EnqueueAll(JSONArray jsonTracks) {
    		activity.enqueueAll(jsonTracks);
    }
	public void PlayNow(final JSONObject track, final int position) {
    		activity.PlayNow(track);
    }
	
	public void PlayNext(final JSONObject track, final int position) {
    		activity.playNext(track);
    }
	
	public void PlayLast(final JSONObject track, final int position) {
    		activity.playLast(track);
    		// The Handler binds to the calling thread's Looper, so this must run on a thread with
    		// one, normally the main thread.
    		if(this instanceof TracksFragment) {
    			// refresh the row after the queue has been updated
    			new Handler().postDelayed(new Runnable() {
    				
    				@Override
    				public void run() {
    					((TracksFragment) SlidingFragment.this).adapterT.notifyItemChanged(position);
    				}
    			}, 200);
    		}
    }
		
		@Override
		public void onViewCreated(View view,
				@Nullable Bundle savedInstanceState) {
			boolean isCurrentTrack = false;
			if(this instanceof TrackInfoFragment)
				isCurrentTrack = ((TrackInfoFragment)this).isCurrentTrack;
			
			// After 400 ms, shows the content if the primary or secondary menu is open; activity
			// is checked again when the runnable runs, since the shared static can change.
			new Handler().postDelayed(new Runnable() {
		            
		            @Override
		            public void run() {
		        			if(activity != null &&
		        					(activity.menu.isMenuShowing() || 
		        							activity.menu.isSecondaryMenuShowing()))
		            		activity.menu.showContent();
		            }
		    }, 400);
			
		}

}

/*
 * Wraps a list adapter so a RecyclerView shows a parallax header row and a description row above
 * the items that a RecyclerAdapterMethods delegate creates and binds. setParallaxHeader builds
 * both rows: it wraps the given header layout in a clip-extending RelativeLayout, fills in the
 * title, author and description, loads the cover image with Picasso and picks a theme color from
 * it, then adds a scroll listener. On each scroll, the top offset of the view at adapter position
 * 0 drives translateHeader, which moves the image down by half the scroll and the title up, and
 * reports progress to an optional OnParallaxScroll. implementRecyclerAdapterMethods must be called
 * before the RecyclerView queries the adapter, because every adapter callback throws without a
 * delegate.
 */
package com.belnolio.mycloudplayer.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belnolio.mycloudplayer.ManageSetActivity;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.dsrv.RecyclerListAdapter;
import com.belnolio.mycloudplayer.dsrv.helper.OnStartDragListener;
import com.belnolio.mycloudplayer.fragmentsinfo.SetInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.StationInfoFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.TracksGenericFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RecyclerView Parallax Adapter
 */
public class ParallaxRecyclerAdapter<T> extends RecyclerListAdapter {

    //region Constants
    //================================================================================
    public final float SCROLL_MULTIPLIER = 0.5f;
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder: position 0 is
     * HEADER, 1 is DESCRIPTION, 2 is FOOTER and every later position is NORMAL.
     */
    private class VIEW_TYPES {
        public static final int NORMAL = 1;
        public static final int HEADER = 2;
        public static final int FOOTER = 3;
        public static final int DESCRIPTION = 4;
    }
    /**
     * Upper bound on the number of colors Palette extracts from the header bitmap when automatic
     * coloring is on.
     */
    public static final int paletteColors = 16;
    //================================================================================
    //endregion

    //region Variables
    //================================================================================
    public RecyclerAdapterMethods mRecyclerAdapterMethods;
    /**
     * Optional; translateHeader calls it with the scroll progress on each header translation.
     */
    public OnParallaxScroll mParallaxScroll;
    public OnClickEvent mOnClickEvent;
    /**
     * Built by setParallaxHeader and null until then; while it is null, onCreateViewHolder hands
     * HEADER rows to the delegate.
     */
    public CustomRelativeWrapper mHeader;
    /**
     * Title block inside the header, moved opposite to the image so it appears to stay still while
     * the image lags behind.
     */
    public ViewGroup mHeaderTitle;
    /** Held here, as the image library keeps only a weak reference to a target. */
    private Target headerTarget;
    /**
     * Row at position 1; holds the description text, the favorite, repost and edit buttons and the
     * ad banner.
     */
    public ViewGroup mHeaderSubtitle;
    public View bg_gradient;

    /**
     * Used to find the holder at adapter position 0, whose top offset is the scroll amount fed to
     * translateHeader.
     */
    public RecyclerView mRecyclerView;
    //================================================================================
    //endregion

    //region Constructors
    //================================================================================
    public ParallaxRecyclerAdapter(SlidingMenuActivity mActivity, TracksGenericFragment mFrag, JSONArray data, String key, String pageUrl) {
        super(mActivity, mFrag, data, key, pageUrl);
    }

    public ParallaxRecyclerAdapter(SlidingMenuActivity mActivity, TracksGenericFragment mFrag, JSONArray data, String key, OnStartDragListener dragStartListener, int layout, String pageUrl) {
        super(mActivity, mFrag, data, key, dragStartListener, layout, pageUrl);
    }
    //================================================================================
    //endregion

    //region Getter/Setter Methods
    //================================================================================
    public JSONArray getData() {
        return data;
    }

    /**
     * Indexes the raw data array with no header offset; optJSONObject yields null when the index
     * is out of range or the entry is not an object.
     */
    public Object getItem(int position) {
        return data.optJSONObject(position);
    }

    /* Set List Data */
    public void setData(JSONArray data) {
        // Replaces the whole array and refreshes every row, including the two header rows.
        this.data = data;
        this.notifyDataSetChanged();
    }

    /* Pass in our RecyclerAdapterMethods interface that the ranking frag(s) implement */
    public void implementRecyclerAdapterMethods(RecyclerAdapterMethods mRecyclerAdapterMethods) {
        this.mRecyclerAdapterMethods = mRecyclerAdapterMethods;
    }

    /* Pass in our custom ClickEvent interface for our AdapterViews(ViewHolders) items */
    public void setOnClickEvent(OnClickEvent mOnClickEvent) {
        this.mOnClickEvent = mOnClickEvent;
    }

    /* Pass in ParallaxScrollListener, which will pass through some information regarding the scroll progress, which will allows us to adjust out views as needed based on the progress */
    public void setOnParallaxScroll(OnParallaxScroll mParallaxScroll) {
        this.mParallaxScroll = mParallaxScroll;
        // Fires once at once with zero progress and offset so the listener can set its starting
        // state; mHeader is still null if this runs before setParallaxHeader, and passing a null
        // listener throws here.
        mParallaxScroll.onParallaxScroll(0, 0, mHeader);
    }
    //================================================================================
    //endregion

    //region Methods
    //================================================================================

    private void showAd(ViewGroup parallaxHeader){
        // The banner lives in the description row; it is loaded only when mcpVars.showAds() is
        // true, otherwise set to GONE so it takes no space.
        AdView adView = (AdView) parallaxHeader.findViewById(R.id.adViewBanner);
        if(mcpVars.showAds()) {
            // Create an ad request with a test device registered.
            AdRequest request = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .build();

            // Start loading the ad in the background.
            adView.loadAd(request);
        }else{
            adView.setVisibility(View.GONE);
        }
    }

    /*
     *  Translating Header according to current scroll position
     */
    private void translateHeader(float currentYPosition) {
        // translation for the actual image
        float headerTranslation = currentYPosition * SCROLL_MULTIPLIER;

        // Move image by 1/2 scroll amount
        mHeader.setTranslationY(headerTranslation);
        // Opposite translation for title text
        mHeaderTitle.setTranslationY(-1 * (currentYPosition * SCROLL_MULTIPLIER));
        // Extend the clip area of the header by the same amount
        mHeader.setExtraBottom(Math.round(currentYPosition * SCROLL_MULTIPLIER));

        // Progress is computed only when a listener exists.
        if (null != mParallaxScroll) {
            float maxHeaderTranslation = mHeader.getHeight() * SCROLL_MULTIPLIER;
            // Example: with a 600px header scrolled 400px, the translation is 200 and the maximum
            // is 300, giving 0.667; at 800px scrolled, 400/300 is clamped to 1.
            float progress = Math.min(1, headerTranslation / maxHeaderTranslation);
            mParallaxScroll.onParallaxScroll(progress, currentYPosition, mHeader);
        }
    }

    /**
     * RelativeLayout that widens its drawing clip downward by extraBottom pixels, so the header
     * image can still be drawn after translateHeader pushes it down past its own bottom edge.
     */
    static class CustomRelativeWrapper extends RelativeLayout {
        public int extraBottom;

        public CustomRelativeWrapper(Context context) {
            super(context);
        }

        public void setExtraBottom(int value) {
            this.extraBottom = value;
            // Forces a redraw so dispatchDraw applies the new clip height.
            invalidate();
        }

        @Override public void dispatchDraw(Canvas canvas) {
            // Rebuilt on every draw, so the clip always follows the latest extraBottom.
            canvas.clipRect(new Rect(getLeft(), getTop(), getRight(), getBottom() + extraBottom));
            super.dispatchDraw(canvas);
        }
    }

    /**
     * Runs only for logged-in users; it styles the favorite and repost buttons from the user's
     * saved set lists and makes their clicks call the toggles on the fragment, which must be a
     * SetInfoFragment, and adds an edit action for the user's own sets.
     */
    private void setSetLayout(final String setId, final String setTitle, String type){
        if(Luser.isLoggedIn()) {
            // Highlight for the icon of an action already taken; the flat theme takes its color
            // from getVibrantColor with the activity, the other themes from getFullVibrantColor.
            int activeColor;
            if(mcpVars.isFlat) {
                activeColor = Utils.getVibrantColor(activity, !activity.isHoloDark);
            } else if(!activity.isHoloDark){                        //WHITE
                activeColor = Utils.getFullVibrantColor(!activity.isHoloDark);
            } else{
                activeColor = Utils.getFullVibrantColor(!activity.isHoloDark);
            }
            if ("myset".equals(type)) {
                mHeaderSubtitle.findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
                mHeaderSubtitle.findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, ManageSetActivity.class);
                        // setId must parse as an integer, or the click throws
                        // NumberFormatException.
                        intent.putExtra("id", Integer.parseInt(setId));
                        intent.putExtra("title", setTitle);
                        activity.startActivity(intent);
                    }
                });
            }

            // In each button, the first child gets the icon color and the second gets the label,
            // which offers removal when the set is already a favorite.
            if (Luser.getFavoriteSets().contains(setId)) {            //if already in favorites
                ((TextView) ((ViewGroup) mHeaderSubtitle.findViewById(R.id.btnFavorite)).getChildAt(0)).setTextColor(activeColor);
                ((TextView) ((ViewGroup) mHeaderSubtitle.findViewById(R.id.btnFavorite)).getChildAt(1)).setText(activity.getString(R.string.menu_item_remove_from_favorites));
            } else {                                                                  //if not, set as inactive
                ((TextView) ((ViewGroup) mHeaderSubtitle.findViewById(R.id.btnFavorite)).getChildAt(0)).setTextColor(  activity.getResources().getColor(( activity.isHoloDark ? R.color.primary_item_text : R.color.primary_item_text_w) ) );
                ((TextView) ((ViewGroup) mHeaderSubtitle.findViewById(R.id.btnFavorite)).getChildAt(1)).setText(activity.getString(R.string.menu_item_add_to_favorites));

            }

            // Same pattern for reposts: active color and a remove label when already reposted,
            // plain text color and a repost label otherwise.
            if (Luser.getRepostsSets().contains(setId)) {
                ((TextView) ((ViewGroup) mHeaderSubtitle.findViewById(R.id.btnRepost)).getChildAt(0)).setTextColor(activeColor);
                ((TextView) ((ViewGroup) mHeaderSubtitle.findViewById(R.id.btnRepost)).getChildAt(1)).setText(activity.getString(R.string.menu_item_remove_from_reposts));
            } else {                                                               //WHITE              DARK
                ((TextView) ((ViewGroup) mHeaderSubtitle.findViewById(R.id.btnRepost)).getChildAt(0)).setTextColor(  activity.getResources().getColor(( !activity.isHoloDark ? R.color.primary_item_text_w : R.color.primary_item_text) ) );
                ((TextView) ((ViewGroup) mHeaderSubtitle.findViewById(R.id.btnRepost)).getChildAt(1)).setText(activity.getString(R.string.menu_item_repost));
            }
            // Both buttons become visible only here, so logged-out users never see them.
            mHeaderSubtitle.findViewById(R.id.btnFavorite).setVisibility(View.VISIBLE);
            mHeaderSubtitle.findViewById(R.id.btnRepost).setVisibility(View.VISIBLE);
            // The listener only calls the fragment's toggle; it does not restyle the button.
            mHeaderSubtitle.findViewById(R.id.btnFavorite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SetInfoFragment) fragment).toggleFav(setId);
                }
            });
            mHeaderSubtitle.findViewById(R.id.btnRepost).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SetInfoFragment) fragment).toggleRepost(setId);
                }
            });
        }
    }

    /**
     * Spreads one color across the activity, the floating action buttons, the title text and the
     * title gradient.
     */
    private void setThemeColor(int color){
        activity.setAppColor(color);

        // Resets the title bar background to fully transparent while the header is at the top.
        activity.setTitleBgAplha(0);

        // Casting to SlidingFragment and looking up the buttons can fail; any exception is printed
        // and skipped, so the gradient below is still applied.
        try {
            ((FloatingActionButton) ((SlidingFragment) fragment).v.findViewById(R.id.action_enqueue_all)).setColorNormal(color);
            ((FloatingActionButton) ((SlidingFragment) fragment).v.findViewById(R.id.action_play_all)).setColorNormal(color);

            fragment.fam_m.setAddButtonColorNormal(color);
            // The plus icon uses primary_item_text_w only on the light, non-flat theme, and
            // primary_item_text otherwise.
            fragment.fam_m.setAddButtonPlusColor( fragment.getResources().getColor(( !mcpVars.isHoloDark && !mcpVars.isFlat ? R.color.primary_item_text_w : R.color.primary_item_text) ));

            // On flat or dark themes the title and author go nearly opaque white, using the ARGB
            // literal, for contrast against the colored header.
            if(mcpVars.isFlat || mcpVars.isHoloDark){
                ((TextView) mHeader.findViewById(R.id.tvTrackTitle_li)).setTextColor((int)(0xEEFFFFFF));
                ((TextView) mHeader.findViewById(R.id.tvTrackAuthor_li)).setTextColor((int)(0xEEFFFFFF));

            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Outside the try, so it runs even when button coloring failed.
        fragment.setTitleGradient((ViewGroup) mHeader.findViewById(R.id.llDetailsTitleBtn), color, 0);
    }

    /**
     * Wraps the supplied header layout, fills in the title, author and description,
     * loads the header image and listens for scroll changes to translate the header
     */
    public void setParallaxHeader(final View parallaxHeader, final View parallaxHeaderSubtitle, final SlidingMenuActivity slidingActivity, final RecyclerView mRecyclerView, String imgUrl, String title, final String author, String description, String type, String setId, final String userId, final JSONObject jsonInfo) {
        // Kept for the scroll listener and for the FOOTER case in onCreateViewHolder.
        this.mRecyclerView = mRecyclerView;
        // Create
        mHeader = new CustomRelativeWrapper(parallaxHeader.getContext());
        // Set the header layout params
        mHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Add the supplied header layout
        mHeader.addView(parallaxHeader, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        fragment.hideAllChildren((ViewGroup) mHeader.findViewById(R.id.llDetailsTitleBtn));

        mHeaderTitle = (ViewGroup) parallaxHeader.findViewById(R.id.llDetailsTitle);
        mHeaderSubtitle = (ViewGroup) parallaxHeaderSubtitle;

        // author must not be null; an empty author hides its view instead of showing a blank line.
        if(author.length() > 0) {
            TextView tvAuthor = ((TextView) parallaxHeader.findViewById(R.id.tvTrackAuthor_li));
            tvAuthor.setText(author);
        }else{
            parallaxHeader.findViewById(R.id.tvTrackAuthor_li).setVisibility(View.GONE);
        }

        ((TextView) parallaxHeader.findViewById(R.id.tvTrackTitle_li)).setText(title);


        // Descriptions of four or fewer non-blank characters count as empty; for example "  ok  "
        // trims to 2 characters and the text view is hidden.
        if(description != null && description.trim().length() > 4) {
            ((TextView) parallaxHeaderSubtitle.findViewById(R.id.tvDescr)).setText(description);
            mHeaderSubtitle.findViewById(R.id.tvDescr).setVisibility(View.VISIBLE);
        }else{
            mHeaderSubtitle.findViewById(R.id.tvDescr).setVisibility(View.GONE);

        }
        mcpVars.showShadow(parallaxHeaderSubtitle.findViewById(R.id.shadowTitle));

        bg_gradient = parallaxHeader.findViewById(R.id.vAb_gradient);

        // An orientation value of 2 is treated as landscape.
        boolean isLandscape = Utils.getScreenOrientation(slidingActivity) == 2;

        // Portrait makes the image a square of the screen width; landscape uses the screen height
        // minus 208dp, so if 208dp converts to 416px on a 1080px-tall screen, the image is 664px
        // high.
        int paddingH = isLandscape ? Utils.dpToPixel(208, slidingActivity) : 0;
        int height = isLandscape ? Utils.screenHeight - paddingH : Utils.screenWidth;
        parallaxHeader.findViewById(R.id.paraImg).getLayoutParams().height = height;

        // Crop to fill only in landscape, where the image box is no longer square.
        if(isLandscape) ((ImageView)parallaxHeader.findViewById(R.id.paraImg)).setScaleType(ImageView.ScaleType.CENTER_CROP);

        mHeaderTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the user page only when there is a user id or the JSON info carries an id;
                // otherwise the click does nothing.
                if((userId != null && userId.length() > 0) || (jsonInfo != null && jsonInfo.has("id")))
                    slidingActivity.showFragment(slidingActivity.getUserInfoFragment(userId, jsonInfo));
            }
        });

        // Set buttons apply to both "myset" and "json" types; setSetLayout itself then checks
        // login.
        if("myset".equals(type) || "json".equals(type)){
            setSetLayout(setId, title, type);
        }

        // Stations only get a favorite click handler here; the button's color and label are not
        // set.
        if("station".equals(type) && Luser.isLoggedIn()){
            mHeaderSubtitle.findViewById(R.id.btnFavorite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((StationInfoFragment) fragment).toggleFavorite(setId);
                }
            });
        }

        // Shown for the user's own sets whatever the login state; its click listener is attached
        // only inside setSetLayout.
        if("myset".equals(type)){
            parallaxHeaderSubtitle.findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
        }

        if(jsonInfo != null){
            // A missing avatar yields an empty string and nothing is loaded; every "large" in the
            // URL is replaced with "t500x500".
            final String userImgUrl = jsonInfo.optString("avatar_url", "").replace( "large", "t500x500");

            // Posted so it runs after layout, when getTop and getHeight return measured values.
            // Example: author top 400, avatar height 120 and content padding 16 give a translation
            // of 264.
            parallaxHeader.post(new Runnable() {
                @Override
                public void run() {
                    int padding = parallaxHeader.findViewById(R.id.tvTrackAuthor_li).getTop() - parallaxHeader.findViewById(R.id.ivUser).getHeight() - fragment.getResources().getDimensionPixelSize(R.dimen.content_padding);
                    Utils.l("padding:" + padding);
                    parallaxHeader.findViewById(R.id.ivUser).setTranslationY(padding);
                }
            });

            if (userImgUrl.length() > 0) {
                Picasso.with(slidingActivity)
                        .load(userImgUrl).into((ImageView) parallaxHeader.findViewById(R.id.ivUser));
                parallaxHeader.findViewById(R.id.ivUser).setVisibility(View.VISIBLE);
            }
        }

        // headerTarget is assigned inline so the field holds the target for as long as the load
        // runs. On success the bitmap fills the image, then the theme color comes either from a
        // Palette of the bitmap or from the fixed mcpVars.ColorTheme, and is stored in
        // fragment.themeColor before it is applied.
        Picasso.with(slidingActivity)
                .load(imgUrl)
                .into(headerTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        ((ImageView) parallaxHeader.findViewById(R.id.paraImg)).setImageBitmap(bitmap);

                        try {
                            if(mcpVars.AutoColorEnabled) {
                                // Palette generation is asynchronous, so the theme color arrives
                                // after the image is already showing.
                                Palette.from(bitmap).maximumColorCount(paletteColors).generate(new Palette.PaletteAsyncListener() {
                                    @Override
                                    public void onGenerated(final Palette palette) {
                                        int color = Utils.getVibrantColor(slidingActivity, (mcpVars.isHoloDark || mcpVars.isFlat), palette);
                                        fragment.themeColor = color;
                                        setThemeColor(color);
                                    }
                                });
                            } else {
                                final int color = mcpVars.ColorTheme;
                                fragment.themeColor = color;
                                setThemeColor(color);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }



                    }

                    // On failure the color comes from getVibrantColor with no palette and is not
                    // stored in fragment.themeColor.
                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                        try {
                            int color = Utils.getVibrantColor(slidingActivity, (mcpVars.isHoloDark || mcpVars.isFlat));
                            setThemeColor(color);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // No placeholder, so the image stays empty until the load ends.
                    @Override
                    public void onPrepareLoad(Drawable drawable) {

                    }
                });
        // Listen for scroll changes
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // The fragment gets every scroll event first; the header moves only while the holder
            // at position 0 still exists. Once that row is scrolled off and recycled, the header
            // keeps its last translation.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                fragment.onScrolled(recyclerView, dx, dy);

                if (mHeader != null) {
                    RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(0);
                    if(vh != null){
                        // A row top of -300 gives currentY 300, so the image moves down 150px and
                        // the title moves up 150px.
                        float currentY = -vh.itemView.getTop();                  //first visible item;
                        translateHeader(currentY);
                    }
                }
            }
        });

        // Runs last, once mHeaderSubtitle has been assigned.
        showAd(mHeaderSubtitle);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        protected ViewHolder() {
            super(null);
        }
    }
    //================================================================================
    //endregion

    //region RecyclerAdapter Methods
    //================================================================================
    @Override
    public int getItemCount() {
        // Adds the header and description rows to the delegate's count; 10 items give 12 rows.
        if (null != mRecyclerAdapterMethods) {
            // header and description rows come before the list items
            return mRecyclerAdapterMethods.getItemCount() + 2;
        } else throw new NullPointerException("You must call implementRecyclerAdapterMethods");
    }

    @Override
    public int getItemViewType(int position) {

        if (null != mRecyclerAdapterMethods) {
            // Checks fixed positions only; the item count is never consulted, so position 2 is
            // FOOTER even when it holds the first list item.
            if(position == 1)
                return VIEW_TYPES.DESCRIPTION;

            else if(position == 2)
                return VIEW_TYPES.FOOTER;

            else if(position == 0)
                return VIEW_TYPES.HEADER;

            return VIEW_TYPES.NORMAL;
        } else throw new NullPointerException("You must call implementRecyclerAdapterMethods");
    }

    @Override
    public void remove(int position) {
        // The data index is shifted by the two header rows when notifying; removing item 0
        // animates row 2.
        data.remove(position);
        notifyItemRemoved(position + 2);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Choose the right ViewHolder

        if (null != mRecyclerAdapterMethods) {
            // HEADER and DESCRIPTION reuse the single existing views rather than inflating new
            // ones. FOOTER re-syncs the header translation with the current scroll, then falls
            // through so the delegate still creates its holder.
            if (viewType == VIEW_TYPES.HEADER && null != mHeader) {
                // Set Custom Header View
                return new ItemViewHolder(mHeader);
            } else if (viewType == VIEW_TYPES.DESCRIPTION && null != mHeaderSubtitle) {
                return new ItemViewHolder(mHeaderSubtitle);
            } else if (viewType == VIEW_TYPES.FOOTER && null != mHeader && null != mRecyclerView) {
                RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(0);
                if(vh != null){
                    float currentY = -vh.itemView.getTop();                  //first visible item;
                    translateHeader(currentY);
                }
            }

            // Set the currect ViewHolder
            return mRecyclerAdapterMethods.onCreateViewHolder(viewGroup, viewType);
        } else throw new NullPointerException("You must call implementRecyclerAdapterMethods");

    }

    @Override
    public void onBindViewHolder(ItemViewHolder vh, int position) {
        // Set the RecyclerAdapterMethods
        if (null != mRecyclerAdapterMethods) {
            // Rows 0 and 1 are never passed to the delegate. Once both header views exist, row p
            // binds data index p-2, so row 5 binds item 3; the other branches use smaller offsets.
            if (null != mRecyclerAdapterMethods && position != 0 && position != 1 && mHeader != null && mHeaderSubtitle != null )
                mRecyclerAdapterMethods.onBindViewHolder(vh, position - 2);
            else if (position != 0 && position != 1 && mHeader != null)
                mRecyclerAdapterMethods.onBindViewHolder(vh, position - 1);
            else if (position != 0 && position != 1)
                mRecyclerAdapterMethods.onBindViewHolder(vh , position);

            // Set the on click listener
            if (null != mOnClickEvent) {
                // getAdapterPosition is read at click time, so the index reflects moves since
                // binding; subtracting 2 turns it into a data index, and header rows report -2 and
                // -1.
                final ItemViewHolder holder = vh;

                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnClickEvent.onClick(v, (holder.getAdapterPosition() - 2));
                    }
                });
            }
        } else throw new NullPointerException("You must call implementRecyclerAdapterMethods");
    }
    //================================================================================
    //endregion

    //region Interfaces
    //================================================================================
    public interface RecyclerAdapterMethods {
        /**
         * Receives data-index positions from onBindViewHolder, with the header rows already
         * subtracted.
         */
        RecyclerListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType);

        void onBindViewHolder(RecyclerView.ViewHolder vh, int position);

        int getItemCount();
    }

    public interface OnParallaxScroll {
        /**
         * percentage runs from 0 to 1, offset is the scroll in pixels and parallax is the header
         * wrapper, which is null in a call made before setParallaxHeader.
         */
        void onParallaxScroll(float percentage, float offset, View parallax);
    }

    public interface OnClickEvent {
        /**
         * position is the adapter position minus 2, which is the data index for list rows.
         */
        void onClick(View v, int position);
    }
    //================================================================================
    //endregion

}

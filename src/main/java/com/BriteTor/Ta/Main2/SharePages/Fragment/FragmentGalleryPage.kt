/*
 * Shows the device's MediaStore images as a grid and zooms a tapped image into a full-size overlay
 * with a sharing toolbar. PhotosAdapter holds one cursor for the fragment's lifetime and binds
 * thumbnails from it. A tap goes through photoClickBehaviour, which reads the tapped cell's screen
 * position and the row's path, name and URI. It then hands these to ShowDetailUiBehaviour, which
 * stores them in the shared PhotoLocation and animates around that point. hidePhotoDetail plays
 * the reverse animation from the same stored point. showBehaviour and hideBehaviour, driven by
 * onResume and onPause, reset the selection and the three views' visibility.
 */
package com.BriteTor.Ta.Main2.SharePages.Fragment

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.BriteTor.Ta.ContentUploadManager
import com.BriteTor.Ta.MainSingleton.Main
import com.BriteTor.Ta.Main2.SharePages.ContentFactory
import com.BriteTor.Ta.Main2.SharePages.PhotoOverlayView
import com.BriteTor.Ta.R
import com.BriteTor.Ta.RotationManager
import com.BriteTor.Ta.TConfig
import com.BriteTor.Ta.Threading.UiBehaviour
import com.BriteTor.Ta.UiComponents.RippleButton
import com.BriteTor.Ta.UiComponents.RippleImageButton
import com.BriteTor.Ta.UiComponents.ViewCustomAnimator
import com.BriteTor.Ta.Utils.Constants
import com.BriteTor.Ta.Utils.Logout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * Grid of gallery images with a zoomed detail overlay; the selected photo lives in photoLocation,
 * which the click, show and hide paths all read or clear.
 */
class FragmentGalleryPage : Fragment() {
    // base view.
    private lateinit var mainView: View

    // 자식 항목 View
    lateinit var photos        : RecyclerView
    lateinit var photoOverlay  : PhotoOverlayView
    lateinit var toolbar       : RelativeLayout
    lateinit var doBack        : RippleButton
    lateinit var doShare       : RippleImageButton

    // 자식 항목 Animator
    lateinit var photosAnimator       : ViewCustomAnimator
    lateinit var photoOverlayAnimator : ViewCustomAnimator
    lateinit var toolbarAnimator      : ViewCustomAnimator

    // 기타 내부 변수.
    lateinit var gridLayoutManager  : GridLayoutManager
    lateinit var photosAdapter      : PhotosAdapter

    private var tabViewHeight       = 0f // 상단 Tab Bar의 높이.
    /**
     * Toolbar height in pixels (56dp), used as the slide distance for the toolbar; left at 0 when
     * the media permission is missing.
     */
    private var toolbarHeight       = 0
    /**
     * Shared selection state: written by ShowDetailUiBehaviour.run, read by the share button and
     * by hidePhotoDetail for the zoom pivot.
     */
    private val photoLocation        = PhotoLocation()
    /**
     * A single behaviour instance is reused for every tap; showDetail overwrites its pending
     * values before each run.
     */
    private val showDetailUiBehaviour = ShowDetailUiBehaviour()
    private val photoClickBehaviour  = object: PhotosAdapter.OnClickListener {
        override fun onClick(imageView: RippleImageButton, position: Int) {
            // The layout manager's children cover only the visible rows, so the adapter position
            // is turned into a child index: with first visible 6 and a tap on 8, the child index
            // is 2.
            val firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition()
            val photoView = gridLayoutManager.getChildAt(position - firstVisibleItemPosition)
            Logout.d(tag, "gridLayoutManager=${gridLayoutManager}, child count=${gridLayoutManager.childCount}, photoView=${photoView}")
            if( photoView != null ) {
                // The cell's offset plus its pivot (the view's centre unless changed) gives the
                // tap point; it becomes the pivot for both the grid's zoom-out and the overlay's
                // zoom-in.
                val x = (photoView.x + photoView.pivotX).toInt()
                val y = (photoView.y - photos.scrollY + photoView.pivotY).toInt()
                val photoData = photosAdapter.getDataByPosition(position)
                val displayName = photosAdapter.getDisplayNameByPosition(position)
                val uri = photosAdapter.getItemUriByPosition(position)
                showDetail(x, y, photoData, displayName, uri)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is built in onCreate, so the MediaStore query runs once per fragment
        // instance and outlives view recreation; onDestroy closes its cursor.
        photosAdapter = PhotosAdapter(requireContext())
        // This listener is swapped out by clickable(), so grid taps stop while a share is running.
        photosAdapter.onPhotoClickListener = photoClickBehaviour
    }

    override fun onResume() {
        super.onResume()
        // Each return to the fragment clears any open detail and shows the grid again.
        showBehaviour()
    }

    override fun onPause() {
        super.onPause()
        hideBehaviour()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The MediaStore cursor of onCreate's adapter lives as long as the fragment.
        photosAdapter.closeCursor()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.main2_event_pages2_gallery, container, false)

        photos        = mainView.findViewById(R.id.main2EventPages_galleryTabItem_photos)
        photoOverlay  = mainView.findViewById(R.id.main2EventPages_galleryTabItem_photoOverlay)
        toolbar       = mainView.findViewById(R.id.main2EventPages_galleryTabItem_toolbar)
        doBack        = mainView.findViewById(R.id.main2EventPages_galleryTabItem_doBack)
        doShare       = mainView.findViewById(R.id.main2EventPages_galleryTabItem_doShare)

        // True when the image-read permission is not granted. From Android 13 (TIRAMISU) on, that
        // is READ_MEDIA_IMAGES; below it, READ_EXTERNAL_STORAGE.
        val bRequest = if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        }

        // Portrait shows 3 columns; any other orientation shows 5.
        val spanCount = if( RotationManager.getScreenOrientation() == SCREEN_ORIENTATION_PORTRAIT ) 3 else 5
        gridLayoutManager = GridLayoutManager(requireContext(), spanCount)
        // Without permission, only the animators are created. No adapter, touch or click listeners
        // are attached, and both heights stay 0.
        if( bRequest ) {
            photos.visibility       = View.INVISIBLE
            photoOverlay.visibility = View.INVISIBLE
            toolbar.visibility      = View.INVISIBLE
            photosAnimator          = ViewCustomAnimator(photos)
            photoOverlayAnimator    = ViewCustomAnimator(photoOverlay)
            toolbarAnimator         = ViewCustomAnimator(toolbar)
            toolbarHeight           = 0
            tabViewHeight           = 0.0f
        } else {
            photosAnimator          = ViewCustomAnimator(photos)
            photoOverlayAnimator    = ViewCustomAnimator(photoOverlay)
            toolbarAnimator         = ViewCustomAnimator(toolbar)
            // On phones the 33dp tab bar is converted to pixels, for example 66px at density 2.
            // Tablets use 0.
            tabViewHeight           = if( !TConfig.getInstance().isTablet ) Constants.convertDipToPx(requireContext(), 33f) else 0f
            // Returning true consumes every touch, so gestures over the overlay never reach the
            // grid beneath. While the overlay is visible, y is shifted down by the top margin plus
            // the tab height before being forwarded with clicks disabled: with margin 100 and tab
            // 66, y 200 becomes 366.
            photoOverlay.setOnTouchListener { _, event ->
                if( photoOverlay.visibility == View.VISIBLE ) {
                    // 상단 여백만큼 터치 좌표를 보정해서 overlay로 전달.
                    event.setLocation(event.x, event.y + (ContentFactory.Layout.getViewMarginTop(requireContext()) + tabViewHeight.toInt()))
                    photoOverlay.onTouchEventProc(event, allowClick = false)
                }
                true
            }
            photos.visibility       = View.INVISIBLE
            photoOverlay.visibility = View.INVISIBLE
            toolbar.visibility      = View.INVISIBLE
            doShare.setOnClickListener {
                // Disables the buttons and grid taps before the asynchronous share starts, so no
                // second share or selection can begin mid-upload.
                clickable(false)
                val doShareListener: ContentUploadManager.Listener = ShareListener(this)
                // Below Android 10 (Q), the share uses the file path; from Q on, it uses the
                // display name plus content URI.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
                    ContentFactory.Contents.doShareImageAsync(getSelectedPhotoData(), doShareListener)
                } else {
                    ContentFactory.Contents.doShareImageAsync(requireContext(), getSelectedPhotoDisplayName(), getSelectedPhotoUri(), doShareListener)
                }
            }
            doBack.setOnClickListener {
                // Back only plays the closing animation; the selection is cleared inside it.
                hidePhotoDetail()
            }
            photos.layoutManager = gridLayoutManager
            photos.isClickable   = true
            photos.setHasFixedSize(true)
            photos.adapter       = photosAdapter
            // The hidden toolbar is later slid from -toolbarHeight to 0, so this must be set
            // before the first showDetail.
            toolbarHeight        = Constants.convertDipToPx(requireContext(), 56f).toInt()
        }

        gridLayoutManager.spanCount = spanCount

        return mainView
    }

    /**
     * Path of the selected photo, empty when nothing is selected or after reset.
     */
    fun getSelectedPhotoData(): String {
        return photoLocation.data
    }

    fun getSelectedPhotoDisplayName(): String {
        return photoLocation.displayName
    }

    fun getSelectedPhotoUri(): Uri? {
        return photoLocation.uri
    }

    fun clickable(value: Boolean) {
        mainView.isClickable = value
        doShare.isEnabled    = value
        doBack.isEnabled     = value
        // Removing the adapter's listener makes grid taps no-ops, since
        // DefaultOnPhotoClickListener calls it with a null-safe call.
        photosAdapter.onPhotoClickListener = if( value ) photoClickBehaviour else null
    }

    fun showDetail(x: Int, y: Int, photoData: String, displayName: String, uri: Uri?) {

        // Pending values are loaded into the reused behaviour before it is run or dispatched.
        showDetailUiBehaviour
            .setX(x)
            .setY(y)
            .setPhotoData(photoData)
            .setDisplayName(displayName)
            .setUri(uri)
            .removePrevious()

        // Runs inline when already on the main looper; otherwise it is handed to
        // UiBehaviour.dispatch.
        if( Looper.myLooper() == Looper.getMainLooper() )
            showDetailUiBehaviour.run()
        else showDetailUiBehaviour.dispatch()
    }

    fun hidePhotoDetail() {

        UiBehaviour.instanceOf {
            // reset clears the path, name and URI but not x and y, so the two lines below still
            // get the last tap point for the pivot.
            photoLocation.reset()
            val x = photoLocation.x
            val y = photoLocation.y
            photos.visibility = View.VISIBLE
            photos.pivotX = x.toFloat()
            photos.pivotY = y.toFloat()
            // Reverses showDetail: the grid fades in and shrinks from 3x to 1x around the tap
            // point in 100 ms, while the overlay fades out and shrinks to 0.3.
            photosAnimator.cancelAllAnimators().createAnimator(ViewCustomAnimator.Preset.FadeIn).start()
            photosAnimator.createAnimator("scaleX", 3f, 1f).setDuration(100).start()
            photosAnimator.createAnimator("scaleY", 3f, 1f).setDuration(100).start()
            photoOverlay.setBackgroundColor(Color.TRANSPARENT)
            photoOverlay.pivotX = x.toFloat()
            photoOverlay.pivotY = y.toFloat()
            photoOverlayAnimator.cancelAllAnimators().createAnimator(ViewCustomAnimator.Preset.FadeOut).start()
            photoOverlayAnimator.createAnimator("scaleX", 1f, 0.3f).setDuration(100).start()
            photoOverlayAnimator.createAnimator("scaleY", 1f, 0.3f).setDuration(100).start()
            toolbarAnimator.cancelAllAnimators().createAnimator(ViewCustomAnimator.Preset.FadeOut).start()
            // The toolbar slides up by its full height, for example from 0 to -168px when 56dp is
            // 168px. Its end listener then hides the overlay and toolbar.
            val totalHeight = - (toolbarHeight).toFloat()
            toolbarAnimator.createAnimator("translationY", 0f, totalHeight).setDuration(100).addListener(HidePhotoDetailListener(this)).start()
        }.removePrevious().let {
            if ( Looper.myLooper()==Looper.getMainLooper() )
                it.run()
            else
                it.dispatch()
        }
    }

    fun setSharingEnable() {
        // With external video or VR mode, sharing follows enableShareAllow only when
        // isVRDocOverBackground is set; otherwise it stays off. Outside those modes,
        // enableShareAllow alone decides.
        if( (Main.sessionInfo.isUsingExternalVideo) || (Main.sessionInfo.isVideoVRMode) ) {
            if( Main.sessionInfo.isVRDocOverBackground ) {
                doShare.isEnabled = Main.sessionInfo.enableShareAllow()
            } else {
                doShare.isEnabled = false
            }
        } else {
            doShare.isEnabled = Main.sessionInfo.enableShareAllow()
        }
    }

    /**
     * Resets the page to the bare grid: selection cleared, grid faded in at scale 1, overlay and
     * toolbar hidden, share state refreshed.
     */
    fun showBehaviour() {

        UiBehaviour.instanceOf {
            synchronized(photoLocation) {
                photoLocation.reset()
            }
            // Orientation may have changed while paused, so the column count is recomputed here as
            // well as in onCreateView.
            val spanCount = if( RotationManager.getScreenOrientation() == SCREEN_ORIENTATION_PORTRAIT ) 3 else 5
            gridLayoutManager.spanCount = spanCount
            photosAnimator.cancelAllAnimators().setVisibility(View.VISIBLE.toFloat()).createAnimator(ViewCustomAnimator.Preset.FadeIn).start()
            photosAnimator.scaleX = 1f
            photosAnimator.scaleY = 1f
            photoOverlayAnimator.cancelAllAnimators().setVisibility(View.INVISIBLE.toFloat())
            toolbarAnimator.cancelAllAnimators().setVisibility(View.INVISIBLE.toFloat())
            setSharingEnable()
        }.removePrevious().let {
            if ( Looper.myLooper()==Looper.getMainLooper() )
                it.run()
            else
                it.dispatch()
        }
    }

    /**
     * Runs directly on the calling thread, unlike showBehaviour. Cancelling the animators first
     * keeps a running end listener from reshowing a view.
     */
    fun hideBehaviour() {
        photoLocation.reset()
        photosAnimator.cancelAllAnimators().setVisibility(View.INVISIBLE.toFloat())
        photoOverlayAnimator.cancelAllAnimators().setVisibility(View.INVISIBLE.toFloat())
        toolbarAnimator.cancelAllAnimators().setVisibility(View.INVISIBLE.toFloat())
    }

    /**
     * Attached to the grid's fade-out in ShowDetailUiBehaviour; it makes the zoomed grid INVISIBLE
     * once it has faded, leaving only the overlay and toolbar shown.
     */
    class ShowDetailListener(private val parent: FragmentGalleryPage): AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            parent.photos.visibility = View.INVISIBLE
        }
    }

    /**
     * Attached to the toolbar's slide-up in hidePhotoDetail, the last step of closing. It clears
     * the selection again and hides the overlay and toolbar.
     */
    class HidePhotoDetailListener(private val parent: FragmentGalleryPage): AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            parent.photoLocation.reset()
            parent.photoOverlay.visibility = View.INVISIBLE
            parent.toolbar.visibility = View.INVISIBLE
        }
    }

    class PhotoItemViewHolder(context: Context, parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.component_photo, parent, false)) {
        val button: RippleImageButton = itemView.findViewById(R.id.photo)
    }

    /**
     * Binds MediaStore images to grid cells, newest first, from a cursor opened in init and kept
     * until closeCursor.
     */
    class PhotosAdapter(
        private val context: Context,
    ): RecyclerView.Adapter<PhotoItemViewHolder>() {
        interface OnClickListener {
            fun onClick(imageView: RippleImageButton, position: Int)
        }

        /**
         * Null when the content resolver query returns null; every accessor then falls back to
         * empty values.
         */
        private val cursor: Cursor?

        private var columnID          = -1
        /**
         * Column indexes stay -1 when there is no cursor; they are only read after the null and
         * closed checks pass.
         */
        private var columnData        = -1
        private var columnDisplayName = -1

        var onPhotoClickListener: OnClickListener? = null

        /**
         * Appends the row's _ID to the external images URI, for example id 42 gives that URI
         * followed by /42. Returns null for a missing or closed cursor or an out-of-range
         * position.
         */
        fun getItemUriByPosition(position: Int): Uri? {
            return if( cursor != null && !cursor.isClosed && cursor.moveToPosition(position) ) {
                val itemId = cursor.getString(columnID)
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, itemId)
            } else {
                null
            }
        }

        /**
         * Each accessor moves the shared cursor to the position first. An empty string means the
         * row could not be read.
         */
        fun getDataByPosition(position: Int): String {
            return if( cursor != null && !cursor.isClosed && cursor.moveToPosition(position) ) {
                cursor.getString(columnData)
            } else {
                ""
            }
        }

        fun getDisplayNameByPosition(position: Int): String {
            return if( cursor != null && !cursor.isClosed && cursor.moveToPosition(position) ) {
                cursor.getString(columnDisplayName)
            } else {
                ""
            }
        }

        init {
            val uri          = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val projection   = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.ORIENTATION
            )
            // Sorted by DATE_ADDED descending, so position 0 is the most recently added image.
            cursor = context.contentResolver.query(uri, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " desc")
            if( cursor != null ) {
                columnID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                columnData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                columnDisplayName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            } else {
                columnID          = -1
                columnData        = -1
                columnDisplayName = -1
           }
        }

        /**
         * After this, getItemCount reports 0 and every accessor returns its empty value.
         */
        fun closeCursor() {
            cursor?.close()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoItemViewHolder {
            return PhotoItemViewHolder(context, parent)
        }

        override fun onBindViewHolder(holder: PhotoItemViewHolder, position: Int) {
            // Below Q, thumbnails load from the file path; from Q on, from the content URI. Both
            // skip Glide's memory and disk caches.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
                val photoData = getDataByPosition(position)
                if( photoData.isNotEmpty() ) {
                    Glide.with(context)
                        .load(photoData)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.svg_photo_24_cecece)
                        .into(holder.button)
                    holder.button.setOnClickListener(DefaultOnPhotoClickListener(position))
                } else {
                    holder.button.setImageResource(R.drawable.svg_photo_24_cecece)
                    // Clearing the listener keeps a recycled holder from firing the click of the
                    // position it showed before.
                    holder.button.setOnClickListener(null)
                }
            } else {
                val photoUri = getItemUriByPosition(position)
                if( photoUri != null ) {
                    Glide.with(context)
                        .load(photoUri)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.svg_photo_24_cecece)
                        .into(holder.button)
                    holder.button.setOnClickListener(DefaultOnPhotoClickListener(position))
                } else {
                    holder.button.setImageResource(R.drawable.svg_photo_24_cecece)
                    holder.button.setOnClickListener(null)
                }
            }
        }

        override fun getItemCount(): Int {
            // A closed cursor counts as empty, so the grid shows nothing after closeCursor.
            return if( cursor != null && !cursor.isClosed ) cursor.count else 0
        }

        /**
         * Captures the position bound in onBindViewHolder. The view is always the holder's
         * RippleImageButton, so the cast holds.
         */
        inner class DefaultOnPhotoClickListener(private val position: Int): View.OnClickListener {
            override fun onClick(view: View) {
                onPhotoClickListener?.onClick(view as RippleImageButton, position)
            }
        }
    }

    /**
     * Selected photo and its tap point. Path and URI are alternatives: which one counts depends on
     * the Android version.
     */
    class PhotoLocation {
        var uri                 : Uri?  = null
        /**
         * x and y survive reset, so the closing animation can still pivot on the last tapped cell.
         */
        internal var x          : Int   = 0
        var y                   : Int   = 0
        internal var data       : String= ""
        var displayName         : String= ""

        @Synchronized
        fun reset() {
            data        = ""
            displayName = ""
            uri         = null
        }

        /**
         * Below Q, a selection is valid when the path is non-empty; from Q on, when the URI is
         * non-null.
         */
        @Synchronized
        fun isValid(): Boolean {
            return if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
                data.isNotEmpty()
            } else {
                uri != null
            }
        }
    }

    /**
     * Stores pending tap values through chained setters and, when run, opens the detail view for
     * them.
     */
    inner class ShowDetailUiBehaviour: UiBehaviour() {
        private var x              : Int = 0
        private var y              : Int = 0
        private var photoData      : String = ""
        private var displayName    : String = ""
        private var uri            : Uri? = null

        /**
         * Each setter returns this so showDetail can chain all five before removePrevious.
         */
        fun setX(value: Int): ShowDetailUiBehaviour {
            x = value
            return this
        }

        fun setY(value: Int): ShowDetailUiBehaviour {
            y = value
            return this
        }

        fun setPhotoData(value: String): ShowDetailUiBehaviour {
            photoData = value
            return this
        }

        fun setDisplayName(value: String): ShowDetailUiBehaviour {
            displayName = value
            return this
        }

        fun setUri(value: Uri?): ShowDetailUiBehaviour {
            uri = value
            return this
        }

        /**
         * The values are copied into photoLocation before any animation, so the share button and
         * hidePhotoDetail see the new selection.
         */
        override fun run() {
            photoLocation.x            = x
            photoLocation.y            = y
            photoLocation.data         = photoData
            photoLocation.displayName  = displayName
            photoLocation.uri          = uri

            // The overlay is given the file path below Q, or the display name and URI from Q on,
            // matching how the grid loaded it.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
                photoOverlay.initialize(photoData)
            } else {
                photoOverlay.initialize(displayName, uri)
            }

            // Both the grid and the overlay pivot on the tap point, for example (540, 800), so the
            // grid seems to zoom into that cell while the overlay grows out of it.
            photos.pivotX = x.toFloat()
            photos.pivotY = y.toFloat()
            // The grid fades out while scaling from 1x to 3x over 150 ms; its listener hides the
            // grid once the fade ends.
            photosAnimator.cancelAllAnimators().createAnimator(ViewCustomAnimator.Preset.FadeOut).addListener(ShowDetailListener(this@FragmentGalleryPage)).start()
            photosAnimator.createAnimator("scaleX", 1f, 3f).setDuration(150).start()
            photosAnimator.createAnimator("scaleY", 1f, 3f).setDuration(150).start()
            photoOverlay.setBackgroundColor(Color.TRANSPARENT)
            photoOverlay.visibility = View.VISIBLE
            photoOverlay.pivotX = x.toFloat()
            photoOverlay.pivotY = y.toFloat()
            photoOverlayAnimator.cancelAllAnimators()
            // The overlay grows from 0.3x to full size while fading in, mirroring the 1 to 0.3
            // shrink in hidePhotoDetail.
            photoOverlayAnimator.createAnimator("scaleX", 0.3f, 1f).setDuration(150).start()
            photoOverlayAnimator.createAnimator("scaleY", 0.3f, 1f).setDuration(150).start()
            photoOverlayAnimator.createAnimator(ViewCustomAnimator.Preset.FadeIn).start()
            toolbarAnimator.cancelAllAnimators().setVisibility(View.VISIBLE.toFloat())
            toolbarAnimator.createAnimator(ViewCustomAnimator.Preset.FadeIn).start()
            // The toolbar starts above the page by its own height and slides to 0 over 150 ms as
            // it fades in.
            toolbarAnimator.createAnimator("translationY", - (toolbarHeight).toFloat(), 0f).setDuration(150).start()
        }
    }
}

/*
 * A transparent image view that paints every visible item's icon onto one bitmap on a worker
 * thread, rather than drawing them as separate markers. Callers add or remove items, then call
 * setProjection when the camera changes. A render copies the blank borderOverlay, which is sized
 * to the view, and draws each icon at its screen point. A callback then shows the result. Only one
 * render runs at a time: projections that arrive meanwhile collapse into the latest one, which is
 * replayed when the render finishes. A null projection hides the overlay. The view consumes no
 * touch events.
 */
package com.garmetra.airbox.main.v2.widget.map.google

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import com.garmetra.airbox.main.v2.dataset.map.google.GoogleMapItem
import com.garmetra.airbox.main.v2.dataset.map.google.RenderingQuadItem
import com.garmetra.airbox.main.v2.handle.GreenHook
import com.garmetra.airbox.tools.MyLog
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.LatLng
import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.BaseThreadTask
import com.ns.greg.library.fasthook.functions.EasyRun2

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class GoogleMapRenderingView : AppCompatImageView {
    /**
     * Guarded by synchronizing on the list itself, both in add, remove and clear and by the worker
     * while it draws.
     */
    private val items: MutableCollection<RenderingQuadItem> = ArrayList()
    /**
     * Non-null while a render is in flight and cleared in its callback. setProjection uses it as
     * the busy flag.
     */
    private var renderTask: BaseThreadTask? = null
    /**
     * True once a rendered bitmap is on screen, so a null projection only clears the view when
     * something is shown.
     */
    private val atomicRendered: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set when a projection arrives during a render. The callback consumes it to replay
     * lastProjection.
     */
    private val atomicRenderAgain: AtomicBoolean = AtomicBoolean(false)
    /**
     * A blank ARGB bitmap sized to the view. Each render draws on a copy, so this one stays empty.
     */
    private var borderOverlay: Bitmap? = null
    private var lastProjection: Projection? = null
    private var lastZoom = 0f

    /**
     * A null context throws at context!!.
     */
    constructor(context: Context?) : super(context!!) {
        setBackgroundColor(Color.TRANSPARENT)
    }

    fun addItem(item: GoogleMapItem?) {
        val adds = RenderingQuadItem(item!!)
        synchronized(items) {
            items.add(adds)
        }
    }

    fun clearItems() {
        synchronized(items) { items.clear() }
    }

    fun removeItem(item: GoogleMapItem?) {
        val quadItem: RenderingQuadItem = RenderingQuadItem(item!!)
        // A fresh wrapper is removed by equals, so an entry is removed only if RenderingQuadItem
        // equality compares the wrapped items.
        synchronized(items) { items.remove(quadItem) }
    }

    /**
     * A non-null projection starts a render and a null one hides the overlay. While a render runs,
     * only the latest projection passed in is kept, and it is replayed when the render finishes.
     */
    @Synchronized
    fun setProjection(
        projection: Projection?,
        zoom: Float
    ) {
        if (projection != null) {
            if (renderTask == null) {
                val builder = GreenHook.getInstance()
                    .addTask(
                        GoogleMapViewRenderBitmapRunnable(
                            this,
                            projection,
                            zoom
                        )
                    )
                // Applies the rendered bitmap, then replays a projection queued while rendering
                builder.addCallback { baseRun, _ ->
                    val result1: Bitmap? = baseRun.getResult1() as? Bitmap
                    // Result2 carries the visibility. It is INVISIBLE for an interrupted or hidden
                    // render, which hides the view.
                    setVisibility(baseRun.getResult2() as Int)
                    if (result1 != null) {
                        setImageBitmap(result1)
                    }
                    if (result1 == null) {
                        destroyDrawingCache()
                    } else {
                        atomicRendered.set(true)
                    }
                    // Cleared before the replay so that the recursive setProjection starts a new
                    // task instead of queuing again.
                    renderTask = null
                    if (atomicRenderAgain.compareAndSet(true, false)) {
                        if (lastProjection != null) {
                            setProjection(
                                lastProjection,
                                lastZoom
                            )
                        }
                    }
                }
                renderTask = builder.start()
            } else {
                if (atomicRenderAgain.compareAndSet(
                        false,
                        true
                    )
                ) {
                    MyLog.e(
                        this.javaClass.getSimpleName(),
                        "atomicRenderAgain Set"
                    )
                }
                lastProjection = projection
                lastZoom = zoom
            }
        } else {
            // A null projection drops any pending replay and marks the running task INVISIBLE, so
            // that task returns the interrupted result and its bitmap is discarded.
            atomicRenderAgain.set(false)
            if (renderTask != null) {
                val action =
                    renderTask!!.getRunnableObject()
                if (action is GoogleMapViewRenderBitmapRunnable) {
                    action.setVisibility(INVISIBLE)
                }
            }
            // compareAndSet makes the clearing happen once per shown bitmap.
            if (atomicRendered.compareAndSet(true, false)) {
                setVisibility(INVISIBLE)
                setImageBitmap(null)
                destroyDrawingCache()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // New bounds need a new overlay matching the new width and height.
        if (changed) {
            createBorderOverLay()
        }
    }

    fun createBorderOverLay() {
        try {
            val w = getWidth()
            val h = getHeight()
            // At zero size, the previous overlay (or null) is kept.
            if (w == 0 || h == 0) {
                return
            }
            borderOverlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false passes touches on to the map beneath.
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    var isHasData: Boolean = false

    /**
     * Runs on the worker and returns EasyRun2 of (11, bitmap or null, visibility).
     */
    private class GoogleMapViewRenderBitmapRunnable(
        reference: GoogleMapRenderingView,
        private val projection: Projection,
        zoom: Float
    ) : BaseRunnable<EasyRun2<Int, Bitmap?, Int>>() {
        /**
         * Filled from WeakReference(reference).get() straight away, so it is a strong reference to
         * the view.
         */
        private val instance: GoogleMapRenderingView?
        private val iconPaint: Paint
        private val scale: Float
        private val matrix: Matrix
        private var visibility = View.VISIBLE
        private fun getCopy(): Bitmap? {
            // Locks on the class object, so overlay creation and copying are serialized across all
            // instances. If the overlay is still null, for example on a zero-size view,
            // borderOverlay!! throws.
            synchronized(GoogleMapRenderingView::class.java) {
                if (instance!!.borderOverlay == null) {
                    instance.createBorderOverLay()
                }
                return instance.borderOverlay!!.copy(
                    Bitmap.Config.ARGB_8888,
                    true
                )
            }
        }

        override fun getThreadName(): String {
            return "GoogleMapViewRenderBitmapRunnable"
        }

        /**
         * No bitmap and INVISIBLE. The callback then hides the view and destroys its drawing
         * cache.
         */
        override fun interruptedImp(): EasyRun2<Int, Bitmap?, Int> {
            return EasyRun2(
                11,
                null,
                View.INVISIBLE
            )
        }

        override fun runImp(): EasyRun2<Int, Bitmap?, Int> {
            val bitmap = getCopy() ?: return interruptedImp()
            val canvas = Canvas(bitmap)
            // The bounds are read once. Items whose latitude or longitude lies outside the
            // southwest–northeast box are skipped.
            val northeastNoSyn = projection.visibleRegion.latLngBounds.northeast
            val southwestNoSyn = projection.visibleRegion.latLngBounds.southwest
            synchronized(instance!!.items) {
                for (item in instance.items) {
                    val clusterItem: GoogleMapItem = item.clusterItem
                    if (!clusterItem.isVisible) {
                        continue
                    }
                    val position: LatLng = item.position
                    // Skip items outside the visible region
                    if (position.latitude > northeastNoSyn.latitude || position.longitude > northeastNoSyn.longitude) {
                        continue
                    }
                    if (position.latitude < southwestNoSyn.latitude || position.longitude < southwestNoSyn.longitude) {
                        continue
                    }
                    val point = projection.toScreenLocation(
                        clusterItem.position
                    )
                    val bm = item.getIcon()
                    canvas.save()
                    // Integer halving happens before scaling. With zoom 15, scale is 1.5, so a 40
                    // px wide icon gives 40/2 = 20, and 20 × 1.5 = 30. That is half of the 60 px
                    // drawn width, which centers the icon on the point.
                    val x =
                        (bm!!.getScaledWidth(canvas) / 2 * scale).toInt()
                    val y =
                        (bm.getScaledHeight(canvas) / 2 * scale).toInt()
                    canvas.translate(
                        point.x.toFloat() - x,
                        point.y.toFloat() - y
                    )
                    canvas.drawBitmap(bm, matrix, iconPaint)
                    canvas.restore()
                }
            }
            // Checked after drawing, so a setProjection(null) that arrives mid-render still
            // discards the bitmap.
            return if (visibility == View.INVISIBLE) {
                interruptedImp()
            } else EasyRun2(
                11,
                bitmap,
                visibility
            )
        }

        /**
         * Called from setProjection while the worker may still be running.
         */
        fun setVisibility(visibility: Int) {
            this.visibility = visibility
        }

        init {
            instance = WeakReference(reference).get()
            iconPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            iconPaint.setStyle(Paint.Style.FILL_AND_STROKE)
            // This equals zoom / 10, so zoom 12 draws icons at 1.2×.
            scale = zoom / 2 / 5
            matrix = Matrix()
            matrix.postScale(scale, scale)
        }
    }
}

/*
 * Builds IconGenerator instances for map markers. Each one pairs a square label view with a
 * two-layer background; the outline shape shows the marker kind, and the colour comes from
 * PM25Helper for the given level. createGoogleMapItemIcon picks one background builder by checking
 * status first, then adfStatus, then odm. Every builder stacks a fill layer under a level-coloured
 * layer that is inset by 0.5 dp. Path outlines go through PathShape, which scales the path to the
 * drawable's bounds, so only the ratio of their dp sizes matters.
 */
package com.garmetra.airbox.main.v2.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.PathShape
import android.graphics.drawable.shapes.RectShape
import android.view.ViewGroup

import com.garmetra.airbox.R
import com.garmetra.airbox.tools.DisplayUtils
import com.google.maps.android.ui.IconGenerator
import com.google.maps.android.ui.SquareTextView

object MapIconUtils {
    /**
     * Branches are tested top to bottom and the first match wins. So "offline" status overrides
     * adfStatus, and adfStatus 1, 2 or 4 overrides odm. For example, status "online", adfStatus 2
     * and odm "lass" gives the faulty shape with 8 sp padding, not the rectangle.
     */
    @JvmStatic
    @JvmOverloads
    fun createGoogleMapItemIcon(context: Context, odm: String?, level: Int, status: String, adfStatus: Int): IconGenerator {
        val iconGenerator = IconGenerator(context)
        when {
            status == "offline" -> {
                iconGenerator.setContentView(makeSquareTextView(context, 4.0f))
                iconGenerator.setTextAppearance(R.style.pm_map_offline_icon_text)
                // The offline background takes no level, so every offline marker looks the same
                // whatever its reading.
                iconGenerator.setBackground(makeOfflineBackground(context))
            }
            adfStatus == 1 -> {
                iconGenerator.setContentView(makeSquareTextView(context, 6.0f))
                iconGenerator.setTextAppearance(R.style.pm_map_icon_text)
                iconGenerator.setBackground(makeHouseBackground(context, level, R.color.color_white))
            }
            adfStatus == 2 || adfStatus == 4 -> {
                iconGenerator.setContentView(makeSquareTextView(context, 8.0f))
                iconGenerator.setTextAppearance(R.style.pm_map_icon_text)
                iconGenerator.setBackground(makeFaultyBackground(context, level, R.color.color_white))
            }
            // A null or unmatched odm falls through to the same circle that "garmetra" gets.
            odm == "garmetra" -> {
                iconGenerator.setContentView(makeSquareTextView(context, 4.0f))
                iconGenerator.setTextAppearance(R.style.pm_map_icon_text)
                iconGenerator.setBackground(makeCircleBackground(context, level, R.color.color_white))
            }
            odm == "lass" -> {
                iconGenerator.setContentView(makeSquareTextView(context, 4.0f))
                iconGenerator.setTextAppearance(R.style.pm_map_icon_text)
                iconGenerator.setBackground(makeRectBackground(context, level, R.color.color_white))
            }
            odm == "taiwan.epa" -> {
                iconGenerator.setContentView(makeSquareTextView(context, 6.0f))
                iconGenerator.setTextAppearance(R.style.pm_map_icon_text)
                iconGenerator.setBackground(makeRhombusBackground(context, level, R.color.color_white))
            }
            // "lass" and all four "taiwan.tciot" values get the identical rectangle with 4 sp
            // padding.
            odm == "taiwan.tciot.epa" -> {
                iconGenerator.setContentView(makeSquareTextView(context, 4.0f))
                iconGenerator.setTextAppearance(R.style.pm_map_icon_text)
                iconGenerator.setBackground(makeRectBackground(context, level, R.color.color_white))
            }
            odm == "taiwan.tciot.chinan" -> {
                iconGenerator.setContentView(makeSquareTextView(context, 4.0f))
                iconGenerator.setTextAppearance(R.style.pm_map_icon_text)
                iconGenerator.setBackground(makeRectBackground(context, level, R.color.color_white))
            }
            odm == "taiwan.tciot.sinica" -> {
                iconGenerator.setContentView(makeSquareTextView(context, 4.0f))
                iconGenerator.setTextAppearance(R.style.pm_map_icon_text)
                iconGenerator.setBackground(makeRectBackground(context, level, R.color.color_white))
            }
            odm == "taiwan.tciot.most" -> {
                iconGenerator.setContentView(makeSquareTextView(context, 4.0f))
                iconGenerator.setTextAppearance(R.style.pm_map_icon_text)
                iconGenerator.setBackground(makeRectBackground(context, level, R.color.color_white))
            }
            else -> {
                iconGenerator.setContentView(makeSquareTextView(context, 4.0f))
                iconGenerator.setTextAppearance(R.style.pm_map_icon_text)
                iconGenerator.setBackground(makeCircleBackground(context, level, R.color.color_white))
            }
        }
        return iconGenerator
    }

    /**
     * Padding is equal on all four sides, given in sp and converted to whole pixels by
     * DisplayUtils.
     */
    private fun makeSquareTextView(context: Context, paddingSize: Float): SquareTextView {
        val squareTextView = SquareTextView(context)
        squareTextView.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // IconGenerator looks up the view with this id when the content view is set, and writes
        // the icon text into it. Without the id, the label would not be shown.
        squareTextView.setId(R.id.amu_text)
        val i = DisplayUtils.convertSpToPixel(paddingSize, context)
        squareTextView.setPadding(i, i, i, i)
        return squareTextView
    }

    /**
     * LayerDrawable draws the second layer over the first. Insetting that layer by 0.5 dp on each
     * side leaves the fill visible only as a thin rim around the level-coloured oval.
     */
    private fun makeCircleBackground(context: Context, level: Int, color: Int): LayerDrawable {
        val strokeShape = ShapeDrawable(OvalShape())
        val fillShape = ShapeDrawable(OvalShape())
        strokeShape.getPaint().setColor(PM25Helper.getPMTextColor(level))
        // getColor receives a colour resource id, such as R.color.color_white, not a colour value.
        fillShape.getPaint().setColor(context.resources.getColor(color))

        val layerDrawable = LayerDrawable(arrayOf<Drawable>(fillShape, strokeShape))
        val originSize = DisplayUtils.convertDpToPixel(0.5f, context)
        // Index 1 is strokeShape, the level-coloured layer on top.
        layerDrawable.setLayerInset(1, originSize, originSize, originSize, originSize)

        return layerDrawable
    }

    /**
     * Uses the same two-layer rim scheme as makeCircleBackground, with rectangles that stretch to
     * the marker's bounds.
     */
    private fun makeRectBackground(context: Context, level: Int, color: Int): LayerDrawable {
        val boarderSize = DisplayUtils.convertDpToPixel(2.0f, context)

        val strokeShape = ShapeDrawable(android.graphics.drawable.shapes.RectShape())
        val fillShape = ShapeDrawable(android.graphics.drawable.shapes.RectShape())
        // The level is mapped to its colour by PM25Helper.getPMTextColor, as in every shape
        // builder here.
        strokeShape.getPaint().setColor(PM25Helper.getPMTextColor(level))
        fillShape.getPaint().setColor(context.resources.getColor(color))

        val layerDrawable = LayerDrawable(arrayOf<Drawable>(fillShape, strokeShape))
        val originSize = DisplayUtils.convertDpToPixel(0.5f, context)
        layerDrawable.setLayerInset(1, originSize, originSize, originSize, originSize)

        return layerDrawable
    }

    /**
     * @param level value
     * @param color    SquareTextView 的顏色
     */
    private fun makeRhombusBackground(context: Context, level: Int, color: Int): LayerDrawable {
        // Rounded up to an even pixel count so the half-size vertices fall on whole pixels. For
        // example, 3 px becomes 4, giving diamond vertices (2,0), (0,2), (2,4) and (4,2).
        var boarderSize = DisplayUtils.convertDpToPixel(2.0f, context)
        if (boarderSize % 2 != 0) {
            boarderSize += 1
        }

        val shape = Path()
        // 2.toFloat() binds before the division, so the half is computed in floating point.
        shape.moveTo(boarderSize / 2.toFloat(), 0f)
        shape.lineTo(0f, boarderSize / 2.toFloat())
        shape.lineTo(boarderSize / 2.toFloat(), boarderSize.toFloat())
        shape.lineTo(boarderSize.toFloat(), boarderSize / 2.toFloat())
        shape.close()

        // PathShape scales x and y separately to the drawable's bounds, so the diamond keeps its
        // square proportions only when the bounds are square.
        val strokeShape = ShapeDrawable(PathShape(shape, boarderSize.toFloat(), boarderSize.toFloat()))
        val fillShape = ShapeDrawable(PathShape(shape, boarderSize.toFloat(), boarderSize.toFloat()))
        strokeShape.getPaint().setColor(PM25Helper.getPMTextColor(level))
        fillShape.getPaint().setColor(context.resources.getColor(color))

        val layerDrawable = LayerDrawable(arrayOf<Drawable>(fillShape, strokeShape))
        val originSize = DisplayUtils.convertDpToPixel(0.5f, context)
        layerDrawable.setLayerInset(1, originSize, originSize, originSize, originSize)

        return layerDrawable
    }

    /**
     * 房子背景
     *
     * @param level value
     * @param color    SquareTextView 的顏色
     */
    private fun makeHouseBackground(context: Context, level: Int, color: Int): LayerDrawable {
        // Width and height are each rounded up to even pixels, as in the diamond. The 2:3 dp ratio
        // makes the house taller than it is wide before scaling.
        var boarderWidth = DisplayUtils.convertDpToPixel(2.0f, context)
        if (boarderWidth % 2 != 0) {
            boarderWidth += 1
        }

        var boarderHeight = DisplayUtils.convertDpToPixel(3.0f, context)
        if (boarderHeight % 2 != 0) {
            boarderHeight += 1
        }

        // The vertices trace the roof peak at top centre, the eaves at 30% of the height on both
        // sides, and the two bottom corners. In a 4 x 6 px box, the peak is at (2,0) and the eaves
        // are at y 1.8.
        val shape = Path()
        shape.moveTo(boarderWidth * 0.5f, 0f)
        shape.lineTo(0f, boarderHeight * 0.3f)
        shape.lineTo(0f, boarderHeight.toFloat())
        shape.lineTo(boarderWidth.toFloat(), boarderHeight.toFloat())
        shape.lineTo(boarderWidth.toFloat(), boarderHeight * 0.3f)
        shape.close()


        val strokeShape = ShapeDrawable(PathShape(shape, boarderWidth.toFloat(), boarderHeight.toFloat()))
        val fillShape = ShapeDrawable(PathShape(shape, boarderWidth.toFloat(), boarderHeight.toFloat()))
        strokeShape.getPaint().setColor(PM25Helper.getPMTextColor(level))
        fillShape.getPaint().setColor(context.resources.getColor(color))

        val layerDrawable = LayerDrawable(arrayOf<Drawable>(fillShape, strokeShape))
        val originSize = DisplayUtils.convertDpToPixel(0.5f, context)
        layerDrawable.setLayerInset(1, originSize, originSize, originSize, originSize)

        return layerDrawable
    }

    /**
     * 錯誤背景
     *
     * @param level value
     * @param color    SquareTextView 的顏色
     */
    private fun makeFaultyBackground(context: Context, level: Int, color: Int): LayerDrawable {
        // The box is 5:3 dp, and each side is rounded up to even pixels.
        var boarderWidth = DisplayUtils.convertDpToPixel(5.0f, context)
        if (boarderWidth % 2 != 0) {
            boarderWidth += 1
        }

        var boarderHeight = DisplayUtils.convertDpToPixel(3.0f, context)
        if (boarderHeight % 2 != 0) {
            boarderHeight += 1
        }

        // The outline is a block running from 30% to 70% of the width at the top, widening to
        // 15%–85% at 90% of the height. It stands on a full-width base strip from 90% of the
        // height to the bottom. In a 10 x 6 px box, the top edge runs from x 3 to x 7 and the
        // strip starts at y 5.4.
        val shape = Path()
        shape.moveTo(boarderWidth * 0.3f, 0f)
        shape.lineTo(boarderWidth * 0.7f, 0f)
        shape.lineTo(boarderWidth * 0.85f, boarderHeight * 0.9f)
        shape.lineTo(boarderWidth.toFloat(), boarderHeight * 0.9f)
        shape.lineTo(boarderWidth.toFloat(), boarderHeight.toFloat())
        shape.lineTo(0f, boarderHeight.toFloat())
        shape.lineTo(0f, boarderHeight * 0.9f)
        shape.lineTo(boarderWidth * 0.15f, boarderHeight * 0.9f)
        shape.close()


        val strokeShape = ShapeDrawable(PathShape(shape, boarderWidth.toFloat(), boarderHeight.toFloat()))
        val fillShape = ShapeDrawable(PathShape(shape, boarderWidth.toFloat(), boarderHeight.toFloat()))
        strokeShape.getPaint().setColor(PM25Helper.getPMTextColor(level))
        fillShape.getPaint().setColor(context.resources.getColor(color))

        val layerDrawable = LayerDrawable(arrayOf<Drawable>(fillShape, strokeShape))
        val originSize = DisplayUtils.convertDpToPixel(0.5f, context)
        layerDrawable.setLayerInset(1, originSize, originSize, originSize, originSize)

        return layerDrawable
    }

    /**
     * Uses the same rim scheme as the circle, but both layers take fixed colours, so the result
     * never depends on a level.
     */
    private fun makeOfflineBackground(context: Context): LayerDrawable {
        val strokeShape = ShapeDrawable(OvalShape())
        val fillShape = ShapeDrawable(OvalShape())
        strokeShape.getPaint().setColor(Color.parseColor("#E4E4E4"))
        fillShape.getPaint().setColor(Color.parseColor("#C2C2C2"))

        val layerDrawable = LayerDrawable(arrayOf<Drawable>(fillShape, strokeShape))
        val originSize = DisplayUtils.convertDpToPixel(0.5f, context)
        layerDrawable.setLayerInset(1, originSize, originSize, originSize, originSize)

        return layerDrawable
    }
}

/*
 * Turns a filter type and one slider value into an FFmpeg filtergraph string, mostly as `geq`
 * per-pixel expressions over planar RGB. `graph` is the entry point. It clamps the value to the
 * range from `control` when one exists, formats it with `formatDecimal`, and builds the expression
 * through the helpers `rgb`, `gray` and `luma`. The Kuwahara branch is a separate multi-stage
 * graph that splits the frame, stacks the copies and crops the result back.
 */
package app.iso.gk.utils

import app.obvoto.shared.screens.EditorFilterRange
import kotlin.math.abs
import kotlin.math.roundToLong

object VideoFilters {
    fun control(type: FilterType): EditorFilterRange? = FilterAdjustments.control(type)

    /**
     * Rejects NaN and infinities, because `abs` of either fails the check. The output does not
     * depend on the locale. For example, -1.5 gives scaled 1500000, whole 1 and fraction "500000",
     * so the result is "-1.500000".
     */
    private fun formatDecimal(v: Float): String {
        require(abs(v) <= Float.MAX_VALUE)
        // Fixed six-digit fraction with a dot separator, built without String.format.
        val scaled = (kotlin.math.abs(v.toDouble()) * 1_000_000).roundToLong()
        val whole = scaled / 1_000_000
        val fraction = (scaled % 1_000_000).toString().padStart(6, '0')
        return (if (v < 0) "-" else "") + "$whole.$fraction"
    }

    /**
     * Calls `f` once each with "r", "g" and "b", and clamps each channel expression to 0..255.
     * `format=gbrp` comes first so the `r()`, `g()` and `b()` samplers see planar RGB.
     */
    private fun rgb(f: (String) -> String) =
        "format=gbrp,geq=" + listOf("r", "g", "b").joinToString(":") {
            "$it='clip(${f(it)},0,255)'"
        }
    private fun gray(e: String) = rgb { e }
    /**
     * The coordinates are expression strings, which lets HALFTONE sample the luma at a cell centre
     * instead of the current pixel.
     */
    private fun luma(x: String = "X", y: String = "Y") =
        "(0.2125*r($x,$y)+0.7154*g($x,$y)+0.0721*b($x,$y))"

    /**
     * `color` is read as 0xAARRGGBB, but only its low three bytes are used. `value` defaults to
     * the control's initial value, or to 0 when there is no control.
     */
    fun graph(type: FilterType, value: Float = control(type)?.initial ?: 0f, color: Int = 0x50FF0000) : String {
        // With no control range the raw value passes through unclamped. BLUR, WHITE_BALANCE and
        // KUWAHARA ignore this clamped amount and read `value` directly.
        val amount = formatDecimal(control(type)?.let { value.coerceIn(it.min, it.max) } ?: value)
        val l = luma()
        return when(type){
            FilterType.NONE -> "null"
            // The amount is a fraction of full scale, so 0.1 adds 25.5 to every channel.
            FilterType.BRIGHTNESS -> rgb { c -> "$c(X,Y)+255*$amount" }
            FilterType.CONTRAST -> rgb { c -> "($c(X,Y)-127.5)*$amount+127.5" }
            FilterType.SATURATION -> rgb { c -> "$l+($c(X,Y)-$l)*$amount" }
            FilterType.GAMMA -> rgb { c -> "255*pow($c(X,Y)/255,$amount)" }
            FilterType.GRAY -> gray(l)
            FilterType.INVERT -> rgb { c -> "255-$c(X,Y)" }
            // The shift picks the colour byte for each channel; the default colour gives r 255, g
            // 0, b 0. Each pixel keeps 175/255 of itself and takes 80/255 of the tint.
            FilterType.COLOR -> rgb { c -> val t = if(c=="r") 16 else if(c=="g") 8 else 0; "$c(X,Y)*(1-80/255)+${(color ushr t) and 0xFF}*80/255" }
            // The clamp to 5..25 scaled by 0.4 keeps sigma between 2 and 10; for example, 10 gives
            // "sigma=4.000000".
            FilterType.BLUR -> "gblur=sigma=${formatDecimal(value.coerceIn(5f, 25f) * 0.4f)}:steps=3"
            // Gives a binary image: white where the normalised luma is at least the amount, black
            // elsewhere.
            FilterType.LUMINANCE -> gray("255*gte($l/255,$amount)")
            FilterType.FALSE_COLOR -> rgb {
                when(it){
                    "r" -> "$l*$amount"
                    "g" -> "0"
                    else -> "(255-$l)*$amount/2"
                }
            }
            FilterType.SEPIA -> rgb { c -> "$c(X,Y)*(1-$amount)+" + when(c){ "r"->"(.3588*r(X,Y)+.7044*g(X,Y)+.1368*b(X,Y))*$amount"; "g"->"(.299*r(X,Y)+.587*g(X,Y)+.114*b(X,Y))*$amount"; else->"(.2392*r(X,Y)+.4696*g(X,Y)+.0912*b(X,Y))*$amount" } }
            // `ld(0)` is the normalised distance from the centre, mapped to 0..1 and eased with
            // 3t²-2t³. Darkening starts at radius amount-0.75, so an amount of 1 leaves the inner
            // radius 0.25 untouched.
            FilterType.VIGNETTE -> rgb { c -> "st(0,clip((hypot(X/W-.5,Y/H-.5)-($amount-.75))/.75,0,1));$c(X,Y)*(1-ld(0)*ld(0)*(3-2*ld(0)))" }
            // The amount is the block size in pixels, and each block copies its top-left pixel.
            FilterType.PIXELATION -> rgb { c -> "$c($amount*floor(X/$amount),$amount*floor(Y/$amount))" }
            // Inside normalised radius `amount` the rotation angle is
            // 4·amount·((amount-d)/amount)². It peaks at 4·amount at the centre and falls to 0 at
            // the edge, where pixels are no longer moved.
            FilterType.SWIRL -> rgb { c -> "st(0,hypot(X/W-.5,Y/H-.5));st(1,if(lt(ld(0),$amount),pow(($amount-ld(0))/$amount,2)*$amount*4,0));" +
                "$c((cos(ld(1))*(X/W-.5)-sin(ld(1))*(Y/H-.5)+.5)*W,(sin(ld(1))*(X/W-.5)+cos(ld(1))*(Y/H-.5)+.5)*H)" }
            // Builds a two-component chroma pair in `ld(0)` and `ld(1)`, rotates its angle by
            // `amount` degrees while keeping its length, and adds the rotated pair back onto a
            // weighted luma.
            FilterType.HUE -> rgb { c -> "st(0,.595716*r(X,Y)-.274453*g(X,Y)-.321263*b(X,Y));" +
                "st(1,.211456*r(X,Y)-.522591*g(X,Y)+.31135*b(X,Y));" +
                "st(2,atan2(ld(1),ld(0))-$amount*PI/180);st(3,hypot(ld(0),ld(1)));" +
                "st(1,ld(3)*cos(ld(2)));st(2,ld(3)*sin(ld(2)));" +
                ".299*r(X,Y)+.587*g(X,Y)+.114*b(X,Y)+" +
                when (c) { "r" -> ".9563*ld(1)+.6210*ld(2)"; "g" -> "-.2721*ld(1)-.6474*ld(2)"; else -> "-1.1070*ld(1)+1.7046*ld(2)" } }
            // The strength comes from the raw value with a steeper slope below 5000: 4000 gives
            // -0.4 and 6500 gives 0.09. Each channel is blended toward an overlay-style mix with
            // its tint.
            FilterType.WHITE_BALANCE -> rgb { c ->
                val tint = when (c) { "r" -> 0.93; "g" -> 0.54; else -> 0.0 }
                val strength = formatDecimal(when {
                    value < 5000f -> (value - 5000f) * 0.0004f
                    else -> (value - 5000f) * 0.00006f
                })
                "st(0,$c(X,Y)/255);255*(ld(0)*(1-$strength)+if(lt(ld(0),.5),2*ld(0)*$tint,1-2*(1-ld(0))*(1-$tint))*$strength)"
            }
            // Each darker luma band switches on one more diagonal line set with spacing `amount`.
            // A pixel turns black when any active set has a line within .003.
            FilterType.CROSSHATCH -> gray("255*not(lt($l,255)*lte(mod(X/W+Y/H,$amount),.003)+lt($l,191.25)*lte(mod(X/W-Y/H,$amount),.003)+lt($l,127.5)*lte(mod(X/W+Y/H-$amount/2,$amount),.003)+lt($l,76.5)*lte(mod(X/W-Y/H-$amount/2,$amount),.003))")
            FilterType.HALFTONE -> {
                // `cx` and `cy` give the centre of the square cell of side amount·W that contains
                // the pixel.
                val cx = "(X-mod(X,$amount*W)+.5*$amount*W)"; val cy = "(Y-mod(Y,$amount*W)+.5*$amount*W)"
                // The dot radius grows as the luma at the cell centre falls; pixels outside the
                // dot stay white.
                gray("255*gt(hypot(X-$cx,Y-$cy),$amount*W*.5*(1-${luma(cx, cy)}/255))")
            }
            // The channel mixer first makes every channel equal the luma, so `r()` reads grey. The
            // `geq` then inverts the Sobel gradient magnitude, which gives dark lines on white.
            FilterType.SKETCH -> "colorchannelmixer=.2125:.7154:.0721:0:.2125:.7154:.0721:0:.2125:.7154:.0721,${gray("255-sqrt((-r(X-1,Y+1)-2*r(X-1,Y)-r(X-1,Y-1)+r(X+1,Y+1)+2*r(X+1,Y)+r(X+1,Y-1))*(-r(X-1,Y+1)-2*r(X-1,Y)-r(X-1,Y-1)+r(X+1,Y+1)+2*r(X+1,Y)+r(X+1,Y-1))+(-r(X-1,Y-1)-2*r(X,Y-1)-r(X+1,Y-1)+r(X-1,Y+1)+2*r(X,Y+1)+r(X+1,Y+1))*(-r(X-1,Y-1)-2*r(X,Y-1)-r(X+1,Y-1)+r(X-1,Y+1)+2*r(X,Y+1)+r(X+1,Y+1)))")}"
            // Quantises each channel to `amount` levels and blacks out pixels whose edge magnitude
            // is 51 or more.
            FilterType.TOON -> rgb { c -> val e="sqrt((-r(X-1,Y+1)-2*r(X-1,Y)-r(X-1,Y-1)+r(X+1,Y+1)+2*r(X+1,Y)+r(X+1,Y-1))*(-r(X-1,Y+1)-2*r(X-1,Y)-r(X-1,Y-1)+r(X+1,Y+1)+2*r(X+1,Y)+r(X+1,Y-1))+(-r(X-1,Y-1)-2*r(X,Y-1)-r(X+1,Y-1)+r(X-1,Y+1)+2*r(X,Y+1)+r(X+1,Y+1))*(-r(X-1,Y-1)-2*r(X,Y-1)-r(X+1,Y-1)+r(X-1,Y+1)+2*r(X,Y+1)+r(X+1,Y+1)))"; "floor($c(X,Y)/255*$amount+.5)*255/$amount*lt(${e},51)" }
            // Red carries the gradient magnitude. Green and blue carry the sign of the x and y
            // gradients, snapped by `floor` and centred on 127.5. The `max` with .00001 prevents
            // division by zero on flat areas.
            FilterType.SOBE -> rgb { c -> if(c=="r") "sqrt((-r(X-1,Y+1)-2*r(X-1,Y)-r(X-1,Y-1)+r(X+1,Y+1)+2*r(X+1,Y)+r(X+1,Y-1))*(-r(X-1,Y+1)-2*r(X-1,Y)-r(X-1,Y-1)+r(X+1,Y+1)+2*r(X+1,Y)+r(X+1,Y-1))+(-r(X-1,Y-1)-2*r(X,Y-1)-r(X+1,Y-1)+r(X-1,Y+1)+2*r(X,Y+1)+r(X+1,Y+1))*(-r(X-1,Y-1)-2*r(X,Y-1)-r(X+1,Y-1)+r(X-1,Y+1)+2*r(X,Y+1)+r(X+1,Y+1)))" else { val s=if(c=="g")"(-r(X-1,Y+1)-2*r(X-1,Y)-r(X-1,Y-1)+r(X+1,Y+1)+2*r(X+1,Y)+r(X+1,Y-1))" else "(-r(X-1,Y-1)-2*r(X,Y-1)-r(X+1,Y-1)+r(X-1,Y+1)+2*r(X,Y+1)+r(X+1,Y+1))"; "127.5*(1+sgn(${s})*floor(abs(${s})/max(sqrt((-r(X-1,Y+1)-2*r(X-1,Y)-r(X-1,Y-1)+r(X+1,Y+1)+2*r(X+1,Y)+r(X+1,Y-1))*(-r(X-1,Y+1)-2*r(X-1,Y)-r(X-1,Y-1)+r(X+1,Y+1)+2*r(X+1,Y)+r(X+1,Y-1))+(-r(X-1,Y-1)-2*r(X,Y-1)-r(X+1,Y-1)+r(X-1,Y+1)+2*r(X,Y+1)+r(X+1,Y+1))*(-r(X-1,Y-1)-2*r(X,Y-1)-r(X+1,Y-1)+r(X-1,Y+1)+2*r(X,Y+1)+r(X+1,Y+1))),.00001)+.617316))" } }
            FilterType.KUWAHARA -> kuwahara(value.toInt().coerceIn(1, 15))
        }
    }

    /**
     * Alpha is used as a scratch channel: first it holds per-pixel squared intensity, then each
     * copy's quadrant variance. The four copies are stacked side by side, and the final pass,
     * working in the left quarter, picks the copy with the lowest variance.
     */
    private fun kuwahara(radius: Int): String {
        // Scales the radius to a 768×1024 reference frame, so radius 6 at width 1536 gives 12,
        // with a floor of 1.
        val rx = "max(1,round(${radius.coerceIn(1, 15)}*W/768))"
        val ry = "max(1,round(${radius.coerceIn(1, 15)}*H/1024))"
        val quadrants = listOf(-1 to -1, 1 to -1, 1 to 1, -1 to 1)
        val statistics = quadrants.mapIndexed { i, (dx, dy) ->
            val x0 = if (dx < 0) "max(0,X-$rx)" else "X"
            val x1 = if (dx >= 0) "min(W-1,X+$rx)" else "X"
            val y0 = if (dy < 0) "max(0,Y-$ry)" else "Y"
            val y1 = if (dy >= 0) "min(H-1,Y+$ry)" else "Y"
            // The bounds are inclusive, and each quadrant includes the pixel's own row and column.
            val area = "(($x1-$x0+1)*($y1-$y0+1))"
            // Box mean over the quadrant taken from the channel's summed-area table.
            fun mean(channel: String): String {
                // These guards skip the summed-area lookups at index -1 along the top and left
                // borders.
                val left = "if(gt($x0,0),${channel}sum($x0-1,$y1),0)"
                val top = "if(gt($y0,0),${channel}sum($x1,$y0-1),0)"
                val corner = "if(gt($x0,0)*gt($y0,0),${channel}sum($x0-1,$y0-1),0)"
                return "((${channel}sum($x1,$y1)-$left-$top+$corner)/$area)"
            }
            // Computes E[x²] minus the squared means, scaled to match the alpha definition; `abs`
            // keeps the result non-negative.
            val variance = "abs(${mean("alpha")}-(${mean("r")}*${mean("r")}+${mean("g")}*${mean("g")}+${mean("b")}*${mean("b")})/(3*65535))"
            "[q$i]geq=r='${mean("r")}':g='${mean("g")}':b='${mean("b")}':a='$variance'[s$i]"
        }
        // Picks the quadrant with the lowest variance (kept in alpha) and samples its mean.
        fun choose(channel: String): String {
            // Starts from quadrant 0 and uses strict `lt`, so ties keep the lower index. `ld(1)`
            // ends up holding the winning copy.
            val selector = "st(0,alpha(X,Y));st(1,0);" + (1..3).joinToString(";") { index ->
                "st(2,alpha(X+${index}*W/4,Y));if(lt(ld(2),ld(0)),st(0,ld(2));st(1,$index))"
            }
            // After hstack, W is four frame widths, so W/4 is one frame. Pixels outside the left
            // quarter are zeroed because the crop discards them.
            return "if(lt(X,W/4),$selector;${channel}(X+ld(1)*W/4,Y),0)"
        }
        return "format=gbrap16le,geq=r='r(X,Y)':g='g(X,Y)':b='b(X,Y)':" +
            "a='(r(X,Y)*r(X,Y)+g(X,Y)*g(X,Y)+b(X,Y)*b(X,Y))/(3*65535)'," +
            "split=4[q0][q1][q2][q3];${statistics.joinToString(";")};[s0][s1][s2][s3]hstack=inputs=4," +
            "geq=r='${choose("r")}':g='${choose("g")}':b='${choose("b")}':a='65535'," +
            "crop=iw/4:ih:0:0,format=gbrp"
    }
}

/*
 * Shows a bottom sheet that reads a pairing QR code, either from the live back camera or from an
 * image picked in the gallery, and passes the extracted device key to a callback supplied by the
 * caller. The companion show function creates the sheet, stores the two callbacks and adds the
 * sheet under TAG. onCreateView builds the whole layout in code and keeps references to the
 * preview, the permission overlay and the torch button; onViewCreated then checks the camera
 * permission and either calls startCamera or shows the overlay and requests the permission. Camera
 * frames are analysed on a single background thread and gallery images in a coroutine on the IO
 * dispatcher; both paths finish on the main thread by dismissing the sheet and invoking
 * onKeyDetected. onDestroyView unbinds the camera and drops the view references, and onDestroy
 * stops the analysis thread.
 */
package app.iso.gk.ui.offcanvas

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import app.iso.gk.R
import app.iso.gk.utils.QrCodeUtils

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QrScannerSheet : BottomSheetDialogFragment() {

    /**
     * Set only by the companion show function. Both callbacks are invoked with ?., so a sheet
     * created any other way, such as one re-created by the fragment framework through its
     * no-argument constructor, reports nothing.
     */
    private var onKeyDetected: ((String) -> Unit)? = null
    /**
     * Invoked after the sheet has been dismissed, when the user taps the manual-entry button.
     */
    private var onManualEntryRequested: (() -> Unit)? = null

    /**
     * Kept so that startCamera can unbind earlier use cases and onDestroyView can release the
     * camera. It stays null until the provider future completes.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Created with the fragment instance and shut down in onDestroy. Because it has a single
     * thread, the analyzer handles frames one at a time and in order.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The requested torch state. It is flipped before enableTorch is called, so the icon follows
     * this flag rather than any reply from the camera.
     */
    private var isTorchOn = false
    /**
     * Set by a successful bindToLifecycle and cleared in onDestroyView. While it is null,
     * toggleTorch does nothing.
     */
    private var camera: androidx.camera.core.Camera? = null

    // Prevent multiple detections of the same QR in rapid succession
    private var hasDetected = false

    /**
     * These three views exist only between onCreateView and onDestroyView, so every use reaches
     * them through ?.
     */
    private var previewView: PreviewView? = null
    private var permissionContainer: View? = null
    private var torchButton: ImageButton? = null

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment reaches STARTED. A grant switches to the preview and starts the camera;
     * a denial keeps the permission overlay and its retry button on screen.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            showCameraPreview()
            startCamera()
        } else {
            showPermissionNeeded()
        }
    }

    /**
     * A null Uri means the user left the picker without choosing an image, and nothing happens.
     */
    private val galleryPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            processGalleryImage(uri)
        }
    }

    /**
     * Sizes are written in dp and converted to pixels by multiplying by density; at density 2.0,
     * for example, the 320 dp preview frame is 640 px tall. Views that are needed later are stored
     * in fields, and nothing here touches the camera or the permissions.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = requireContext()
        val density = context.resources.displayMetrics.density

        val mainLayout = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            val padding = (16 * density).toInt()
            setPadding(padding, (12 * density).toInt(), padding, (20 * density).toInt())
        }

        // Header row
        val headerRow = android.widget.LinearLayout(context).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            val titleText = TextView(context).apply {
                setText(R.string.qr_scan_title)
                textSize = 20f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface))
                // Zero width with weight 1 makes the title take all the space the fixed 40 dp
                // close button leaves free.
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    0,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }
            addView(titleText)

            val closeBtn = ImageButton(context).apply {
                setImageResource(R.drawable.ic_close)
                contentDescription = "Close"
                background = null
                setImageTintList(android.content.res.ColorStateList.valueOf(
                    MaterialColors.getColor(this, android.R.attr.textColorPrimary)
                ))
                setOnClickListener {
                    dismiss()
                }
            }
            val size = (40 * density).toInt()
            addView(closeBtn, android.widget.LinearLayout.LayoutParams(size, size))
        }
        mainLayout.addView(headerRow)

        val instructionText = TextView(context).apply {
            setText(R.string.qr_scan_instruction)
            textSize = 13f
            setTextColor(MaterialColors.getColor(this, android.R.attr.textColorSecondary))
            setPadding(0, (4 * density).toInt(), 0, (14 * density).toInt())
        }
        mainLayout.addView(instructionText)

        // Preview Frame with reticle overlay
        val previewFrame = android.widget.FrameLayout(context).apply {
            val backgroundDrawable = android.graphics.drawable.GradientDrawable().apply {
                setColor(android.graphics.Color.BLACK)
                cornerRadius = 16 * density
            }
            background = backgroundDrawable
            // Clips the preview and every overlay to the outline of the rounded background, so the
            // camera image gets rounded corners.
            clipToOutline = true

            // 1. PreviewView
            previewView = PreviewView(context).apply {
                // FILL_CENTER scales the camera image to cover the whole frame and crops the
                // overflow, so no bars show at the edges.
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
            addView(previewView, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            ))

            // 2. Scanning Reticle Overlay
            val reticleView = QrReticleView(context)
            // Added after the PreviewView so that it draws on top; a FrameLayout stacks its
            // children in the order they are added.
            addView(reticleView, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            ))

            // 3. Torch Toggle (top-right corner)
            torchButton = ImageButton(context).apply {
                setImageResource(R.drawable.ic_flash_off)
                contentDescription = "Toggle flashlight"
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(android.graphics.Color.parseColor("#80000000"))
                }
                setImageTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.WHITE))
                val tSize = (10 * density).toInt()
                setPadding(tSize, tSize, tSize, tSize)
                setOnClickListener {
                    toggleTorch()
                }
            }
            val torchSize = (44 * density).toInt()
            val torchParams = android.widget.FrameLayout.LayoutParams(torchSize, torchSize).apply {
                gravity = android.view.Gravity.TOP or android.view.Gravity.END
                topMargin = (12 * density).toInt()
                marginEnd = (12 * density).toInt()
            }
            addView(torchButton, torchParams)

            // 4. Camera Permission Overlay
            permissionContainer = android.widget.LinearLayout(context).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER
                setBackgroundColor(android.graphics.Color.parseColor("#F0121212"))
                val pPadding = (24 * density).toInt()
                setPadding(pPadding, pPadding, pPadding, pPadding)
                // Hidden until showPermissionNeeded runs. As the last child, it covers the
                // preview, the reticle and the torch button when it is shown.
                visibility = View.GONE

                val pIcon = ImageView(context).apply {
                    setImageResource(R.drawable.ic_qr_code_scanner)
                    setImageTintList(android.content.res.ColorStateList.valueOf(MaterialColors.getColor(this, R.attr.colorPrimary)))
                    val iconSize = (48 * density).toInt()
                    layoutParams = android.widget.LinearLayout.LayoutParams(iconSize, iconSize)
                }
                addView(pIcon)

                val pText = TextView(context).apply {
                    setText(R.string.qr_camera_permission)
                    textSize = 14f
                    gravity = android.view.Gravity.CENTER
                    setTextColor(android.graphics.Color.WHITE)
                    setPadding(0, (12 * density).toInt(), 0, (16 * density).toInt())
                }
                addView(pText)

                val requestBtn = com.google.android.material.button.MaterialButton(context).apply {
                    setText(R.string.qr_allow_camera)
                    cornerRadius = (12 * density).toInt()
                    setOnClickListener {
                        // Requests the permission again through the same launcher, whose callback
                        // then chooses between the preview and this overlay.
                        permissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                }
                addView(requestBtn, android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ))
            }
            addView(permissionContainer, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
        mainLayout.addView(previewFrame, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            (320 * density).toInt()
        ))

        // Action Buttons Row (Choose Image / Enter QR Code Manually)
        val actionButtonsRow = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            setPadding(0, (14 * density).toInt(), 0, 0)

            val chooseImageBtn = com.google.android.material.button.MaterialButton(context).apply {
                setText(R.string.qr_choose_image)
                setIconResource(R.drawable.ic_photo_library)
                iconGravity = com.google.android.material.button.MaterialButton.ICON_GRAVITY_TEXT_START
                cornerRadius = (12 * density).toInt()
                minHeight = (50 * density).toInt()
                val bg = MaterialColors.getColor(this, R.attr.colorSecondary)
                val textCol = MaterialColors.getColor(this, R.attr.colorOnSecondary)
                backgroundTintList = android.content.res.ColorStateList.valueOf(bg)
                setTextColor(textCol)
                iconTint = android.content.res.ColorStateList.valueOf(textCol)
                setOnClickListener {
                    // Any image MIME type is accepted; processGalleryImage decides later whether
                    // the image holds a usable code.
                    galleryPicker.launch("image/*")
                }
            }
            addView(chooseImageBtn, android.widget.LinearLayout.LayoutParams(
                0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginEnd = (4 * density).toInt()
            })

            val manualBtn = com.google.android.material.button.MaterialButton(context).apply {
                setText(R.string.qr_enter_code)
                cornerRadius = (12 * density).toInt()
                minHeight = (50 * density).toInt()
                val bg = MaterialColors.getColor(this, R.attr.colorSecondary)
                val textCol = MaterialColors.getColor(this, R.attr.colorOnSecondary)
                backgroundTintList = android.content.res.ColorStateList.valueOf(bg)
                setTextColor(textCol)
                setOnClickListener {
                    // Dismisses the sheet before invoking the callback. If no callback was set,
                    // the tap only closes the sheet.
                    dismiss()
                    onManualEntryRequested?.invoke()
                }
            }
            addView(manualBtn, android.widget.LinearLayout.LayoutParams(
                0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginStart = (4 * density).toInt()
            })
        }
        mainLayout.addView(actionButtonsRow)

        return mainLayout
    }

    /**
     * Runs after onCreateView, so the preview and overlay fields are already set when the
     * permission check shows one of them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        checkCameraPermissionAndStart()
    }

    /**
     * If the permission is already held, the preview is shown and the camera bound at once.
     * Otherwise the overlay is shown first and the system request is launched straight away, and
     * its answer arrives in the callback of permissionLauncher.
     */
    private fun checkCameraPermissionAndStart() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showCameraPreview()
            startCamera()
        } else {
            showPermissionNeeded()
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun showCameraPreview() {
        previewView?.visibility = View.VISIBLE
        permissionContainer?.visibility = View.GONE
        torchButton?.visibility = View.VISIBLE
    }

    /**
     * Unlike showCameraPreview, this leaves the visibility of previewView unchanged and relies on
     * the overlay being drawn above it as a later child.
     */
    private fun showPermissionNeeded() {
        permissionContainer?.visibility = View.VISIBLE
        torchButton?.visibility = View.GONE
    }

    /**
     * Does nothing until a camera is bound. Example: with the torch off, a tap sets isTorchOn to
     * true, asks the camera control to switch the torch on and shows the flash-on icon; a second
     * tap reverses all three.
     */
    private fun toggleTorch() {
        camera?.let { cam ->
            isTorchOn = !isTorchOn
            cam.cameraControl.enableTorch(isTorchOn)
            torchButton?.setImageResource(
                if (isTorchOn) R.drawable.ic_flash_on
                else R.drawable.ic_flash_off
            )
        }
    }

    /**
     * Returns early if there is no context. The provider arrives asynchronously and the listener
     * runs on the main executor, where it builds a preview use case and an image-analysis use case
     * and binds both to the view lifecycle.
     */
    private fun startCamera() {
        val context = context ?: return
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        cameraProviderFuture.addListener({
            // If the fragment was removed before the provider became available, nothing is bound.
            if (!isAdded) return@addListener

            // Any failure while getting the provider or binding is logged and shown to the user.
            // camera then stays null, and toggleTorch does nothing.
            try {
                cameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder().build()
                // previewView is read with ?., so a view that no longer exists hands over a null
                // surface provider.
                preview.setSurfaceProvider(previewView?.surfaceProvider)

                // KEEP_ONLY_LATEST drops the frames that arrive while the analyzer is busy, so
                // decoding always works on the newest frame instead of a growing backlog.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                // Runs on cameraExecutor. Every path must close the frame, because CameraX
                // delivers no further frames to the analyzer until the current frame is closed.
                imageAnalysis.setAnalyzer(cameraExecutor, ImageAnalysis.Analyzer { imageProxy ->
                    if (!hasDetected && isAdded) {
                        // close must follow this call because decoding reads the frame. The result
                        // goes straight to extractDeviceKey whether or not a code was found.
                        val rawBarcode = QrCodeUtils.decodeQrFromImageProxy(imageProxy)
                        imageProxy.close()

                        val deviceKey = QrCodeUtils.extractDeviceKey(rawBarcode)
                        // hasDetected is checked again here. The first frame that yields a key
                        // sets it, and from then on every later frame takes the else branch and is
                        // closed without decoding.
                        if (deviceKey != null && !hasDetected) {
                            hasDetected = true
                            // The haptic feedback, the dismissal and the callback run on the main
                            // thread. isAdded is checked again there because the sheet may have
                            // been dismissed before the posted block runs.
                            activity?.runOnUiThread {
                                if (isAdded) {
                                    previewView?.performHapticFeedback(
                                        HapticFeedbackConstants.KEYBOARD_TAP
                                    )
                                    // Unlike dismiss, dismissAllowingStateLoss does not throw if
                                    // the fragment manager has already saved its state. The sheet
                                    // is closed before onKeyDetected receives the key.
                                    dismissAllowingStateLoss()
                                    onKeyDetected?.invoke(deviceKey)
                                }
                            }
                        }
                    } else {
                        imageProxy.close()
                    }
                })

                // Because everything is unbound first, a second call, for example after a
                // permission grant, replaces the use cases instead of adding to them.
                cameraProvider?.unbindAll()
                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                // Binding to viewLifecycleOwner makes the camera stop together with the view of
                // the sheet.
                camera = cameraProvider?.bindToLifecycle(
                    viewLifecycleOwner,
                    cameraSelector,
                    preview,
                    imageAnalysis
                )
            } catch (e: Throwable) {
                Log.e(TAG, "Camera could not be started", e)
                Toast.makeText(context, "Camera could not be started", Toast.LENGTH_LONG).show()
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * The picked image is decoded on the IO dispatcher inside the lifecycle scope of the view, so
     * the work is cancelled if the view is destroyed first. The result is applied on the main
     * thread.
     */
    private fun processGalleryImage(uri: Uri) {
        val context = context ?: return
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val rawBarcode = QrCodeUtils.decodeQrFromUri(context, uri)
            val deviceKey = QrCodeUtils.extractDeviceKey(rawBarcode)

            withContext(Dispatchers.Main) {
                // The sheet may have been dismissed while decoding ran.
                if (!isAdded) return@withContext
                if (deviceKey != null) {
                    dismissAllowingStateLoss()
                    onKeyDetected?.invoke(deviceKey)
                } else {
                    // This branch covers both an image with no readable code and a code that
                    // extractDeviceKey rejects. Try Again reopens the picker, and Cancel leaves
                    // the sheet open for camera scanning.
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle("QR Code Not Found")
                        .setMessage("No valid pairing QR code was detected in the chosen image. Please choose an image clearly displaying the pairing QR code.")
                        .setPositiveButton("Try Again") { _, _ ->
                            galleryPicker.launch("image/*")
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
            }
        }
    }

    /**
     * Sets the sheet to fully expanded every time it starts, so the fixed-height preview and the
     * buttons below it are all shown. Nothing happens if the dialog is not a BottomSheetDialog.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog as? BottomSheetDialog
        val bottomSheetBehavior = dialog?.behavior
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Releases the camera before the view goes away and ignores any error from unbinding. It then
     * clears the view references so the fragment holds no destroyed views; with camera set to
     * null, toggleTorch does nothing.
     */
    override fun onDestroyView() {
        try {
            cameraProvider?.unbindAll()
        } catch (e: Throwable) {}
        previewView = null
        permissionContainer = null
        torchButton = null
        camera = null
        super.onDestroyView()
    }

    /**
     * The executor belongs to the fragment instance, not to the view, so it is stopped only when
     * the fragment itself is destroyed. shutdown lets a running analysis finish but accepts no new
     * tasks.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    /**
     * Custom minimalist rectangular QR-scanner target reticle.
     */
    private class QrReticleView(context: Context) : View(context) {
        /**
         * Stroke paint for the corner brackets, in the theme's primary colour, with a width of 4
         * dp converted to pixels.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = MaterialColors.getColor(this@QrReticleView, R.attr.colorPrimary)
            strokeWidth = 4f * context.resources.displayMetrics.density
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }

        /**
         * Fill paint for the scrim that darkens the area around the target square.
         */
        private val scrimPaint = Paint().apply {
            color = android.graphics.Color.parseColor("#66000000")
            style = Paint.Style.FILL
        }

        /**
         * Draws a centred square with sides of 70 % of the shorter dimension, darkens everything
         * around it and puts brackets on its corners. Example: a 360 × 320 px view gives a 224 px
         * square from (68, 48) to (292, 272), with brackets 33.6 px long.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val width = width.toFloat()
            val height = height.toFloat()

            // Basing the square on the smaller dimension keeps it inside the view whatever the
            // aspect ratio.
            val squareSize = Math.min(width, height) * 0.7f
            val squareLeft = (width - squareSize) / 2f
            val squareTop = (height - squareSize) / 2f
            val squareRight = squareLeft + squareSize
            val squareBottom = squareTop + squareSize

            // 1. Draw surrounding darkening scrim with rectangular center cut-out
            canvas.drawRect(0f, 0f, width, squareTop, scrimPaint)
            canvas.drawRect(0f, squareBottom, width, height, scrimPaint)
            // The side strips span only from squareTop to squareBottom, so they do not overlap the
            // full-width bands above and below, and no area is darkened twice.
            canvas.drawRect(0f, squareTop, squareLeft, squareBottom, scrimPaint)
            canvas.drawRect(squareRight, squareTop, width, squareBottom, scrimPaint)

            // 2. Draw corner brackets
            val cornerLen = squareSize * 0.15f
            // Top-left
            canvas.drawLine(squareLeft, squareTop, squareLeft + cornerLen, squareTop, paint)
            // Each bracket is two lines that start at the same corner point and run cornerLen
            // along each of the two adjoining edges.
            canvas.drawLine(squareLeft, squareTop, squareLeft, squareTop + cornerLen, paint)
            // Top-right
            canvas.drawLine(squareRight, squareTop, squareRight - cornerLen, squareTop, paint)
            canvas.drawLine(squareRight, squareTop, squareRight, squareTop + cornerLen, paint)
            // Bottom-left
            canvas.drawLine(squareLeft, squareBottom, squareLeft + cornerLen, squareBottom, paint)
            canvas.drawLine(squareLeft, squareBottom, squareLeft, squareBottom - cornerLen, paint)
            // Bottom-right
            canvas.drawLine(squareRight, squareBottom, squareRight - cornerLen, squareBottom, paint)
            canvas.drawLine(squareRight, squareBottom, squareRight, squareBottom - cornerLen, paint)
        }
    }

    companion object {
        /**
         * The same tag is used to add the sheet and, in show, to find one that is already present.
         */
        const val TAG = "qr-scanner-sheet"

        fun show(
            manager: androidx.fragment.app.FragmentManager,
            onKeyDetected: (deviceKey: String) -> Unit,
            onManualEntryRequested: () -> Unit
        ) {
            // Skips the call if the manager has already saved its state, where committing the show
            // transaction would throw, or if a sheet with TAG already exists, so repeated calls
            // open at most one scanner.
            if (!manager.isStateSaved && manager.findFragmentByTag(TAG) == null) {
                val sheet = QrScannerSheet().apply {
                    // The callbacks are kept only in fields of this instance.
                    this.onKeyDetected = onKeyDetected
                    this.onManualEntryRequested = onManualEntryRequested
                }
                sheet.show(manager, TAG)
            }
        }
    }
}

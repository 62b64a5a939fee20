/*
 * Lets the user mark up an image attachment of a new ticket with drawn strokes or blurred regions,
 * then saves the result. onViewCreated wires the views, finds the attachment by the "attachmentId"
 * argument in a NewTicketViewModel held by ServiceLocator's store owner, and hands it to a
 * fragment-scoped TicketMarkViewModel. That view model's LiveData drive loading the image and
 * earlier marks and which palette color is selected. The palette button fades the buttons bar out
 * and shows PaletteView, and hiding the palette fades the bar back in. Submit reads the strokes
 * and blurs, crops a screenshot to the blur bounds, saves both, refreshes NewTicketViewModel and
 * navigates back.
 */
package com.syvinor.shake.internal

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.Attachment
import com.syvinor.shake.internal.utils.ActivityHelper
import com.syvinor.shake.internal.utils.Logger
import com.syvinor.shake.internal.utils.UriUtils
import com.syvinor.shake.internal.utils.setDebouncedOnClickListener
import com.syvinor.shake.internal.view.BlurBoundsCalculator
import com.syvinor.shake.internal.view.BlurImageView
import com.syvinor.shake.internal.view.InkView
import com.syvinor.shake.internal.view.LogoView
import com.syvinor.shake.internal.view.PaletteView
import com.syvinor.shake.ui.base.BaseFragment
import kotlinx.coroutines.launch

class TicketMarkFragment : BaseFragment(R.layout.shake_sdk_ticket_mark_fragment) {
    /**
     * Read when the fragment is constructed; the !! throws there if ServiceLocator returns no
     * owner.
     */
    private val viewModelStoreOwner = ServiceLocator.viewModelStoreOwner()!!

    private var ticketMarkViewModel: TicketMarkViewModel? = null
    private var attachmentViewModel: NewTicketViewModel? = null

    private var inkView: InkView? = null
    private var blurImageView: BlurImageView? = null
    private var clearButton: ImageButton? = null
    private var drawButton: ImageButton? = null
    private var blurButton: ImageButton? = null
    private var paletteButton: ImageButton? = null
    private var buttonsBar: View? = null
    private var paletteView: PaletteView? = null

    private var fadeInAnimator: Animator? = null
    private var fadeOutAnimator: Animator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityHelper.configure(activity!!)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: updateToolColors needs drawButton, blurButton and inkView to be found
        // already, and the fade animators target buttonsBar, which setupToolButtons must look up
        // first.
        setupSubmitAndClose()
        setupCanvas()
        setupPalette()
        setupToolButtons()
        updateLogoVisibility()
        initFadeAnimators()
        updateToolColors(drawButton)

        // Get attachment
        val attachmentId = arguments?.getString("attachmentId")
        val factory = ViewModelProvider.NewInstanceFactory()
        val newTicketViewModel = ViewModelProvider(viewModelStoreOwner, factory)[NewTicketViewModel::class.java].also { attachmentViewModel = it }
        // Null when the argument is missing or no attachment has that id; the null is then passed
        // on to setAttachment and loadAttachment.
        val attachment = newTicketViewModel.attachments.firstOrNull { it.id == attachmentId }

        // Ticket mark view model
        val application = activity?.application!!
        // The observers are bound to viewLifecycleOwner, so they stop when the view is destroyed
        // and are registered again with the next view.
        ticketMarkViewModel =
            ViewModelProvider(this, TicketMarkViewModelFactory(application))[TicketMarkViewModel::class.java].also { viewModel ->
                viewModel.attachmentLiveData.observe(viewLifecycleOwner) { attachment -> loadAttachment(attachment) }
                viewModel.paletteIndexLiveData.observe(viewLifecycleOwner) { index -> selectPaletteIndex(index) }
                viewModel.setAttachment(attachment)
            }
    }

    /** Submit and close both return to the new-ticket screen. */
    override fun close() = navigateBack()

    override fun onDestroyView() {
        // Detaches the palette listener, whose callbacks touch this fragment's views and view
        // model, before the view goes away.
        paletteView?.setPaletteListener(null)
        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLogoVisibility()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupCanvas() {
        blurImageView = view?.findViewById(R.id.shake_sdk_blur_view)
        inkView = view?.findViewById(R.id.shake_sdk_ink_view)
        inkView?.setMinStrokeWidth(1.5f)
        inkView?.setMaxStrokeWidth(6f)
        // A touch on the canvas while the palette is open hides the palette. Returning false lets
        // InkView still handle the same touch as a stroke or blur.
        inkView?.setOnTouchListener { _, _ ->
            if (paletteView?.isVisible == true) {
                paletteView?.hide()
            }

            // Notify that touch wasn't consumed
            false
        }
    }

    private fun setupSubmitAndClose() {
        view?.findViewById<ImageButton>(R.id.shake_sdk_submit_button)?.let {
            // submitMarks must run before close, because the screenshot is drawn from this
            // fragment's live view.
            it.setDebouncedOnClickListener {
                submitMarks()
                close()
            }
        }

        view?.findViewById<ImageButton>(R.id.shake_sdk_close_button)?.let {
            it.setDebouncedOnClickListener {
                close()
            }
        }
    }

    private fun setupToolButtons() {
        buttonsBar = view?.findViewById(R.id.shake_sdk_buttons_bar)

        drawButton = view?.findViewById(R.id.shake_sdk_tools_draw)
        drawButton?.let {
            it.setDebouncedOnClickListener {
                Logger.debug("'Draw' pressed")
                // Draw and blur share InkView: enabling drawing picks the draw tool, and disabling
                // it lets touches reach the blur tool.
                inkView?.setDrawingEnabled(true)
                updateToolColors(drawButton)
            }
        }

        blurButton = view?.findViewById(R.id.shake_sdk_tools_blur)
        blurButton?.let {
            it.setDebouncedOnClickListener {
                Logger.debug("'Blur' pressed")
                inkView?.setDrawingEnabled(false)
                updateToolColors(blurButton)
            }
        }

        clearButton = view?.findViewById(R.id.shake_sdk_tools_clear)
        clearButton?.let {
            it.setDebouncedOnClickListener {
                Logger.debug("'Clear' pressed")
                // Clears both layers, so both drawn strokes and blur regions are removed.
                inkView?.clear()
                blurImageView?.clear()
            }
        }

        paletteButton = view?.findViewById(R.id.shake_sdk_tools_palette)
        paletteButton?.let {
            it.setDebouncedOnClickListener {
                Logger.debug("'Palette' pressed")
                // Stays disabled until the fade-out ends, where onAnimationEnd enables it again,
                // so repeated presses can't start the palette twice.
                paletteButton?.isEnabled = false
                startFadeOut()
            }
        }
    }

    private fun setupPalette() {
        val palette = activity?.resources?.getIntArray(R.array.shake_sdk_palette)

        paletteView = view?.findViewById(R.id.shake_sdk_palette_view)
        paletteView?.setPaletteListener(
            object : PaletteView.PaletteListener {
                override fun onColorPicked(
                    index: Int,
                    color: Int,
                ) {
                    // Sets the ink color first, so the draw button's click listener, run next,
                    // tints the draw icon with the new color. The index is then stored in the view
                    // model, whose LiveData calls selectPaletteIndex.
                    inkView?.color = color
                    drawButton?.performClick()
                    ticketMarkViewModel?.selectPalette(index)
                }

                override fun onPaletteToggled(visible: Boolean) {
                    // Show the buttons bar again once the palette is hidden
                    if (!visible) {
                        buttonsBar?.visibility = View.VISIBLE
                        startFadeIn()
                    }
                }
            },
        )
        paletteView?.setPaletteColors(palette)
    }

    private fun initFadeAnimators() {
        fadeInAnimator = createFadeInAnimator()
        fadeOutAnimator = createFadeOutAnimator()
    }

    /**
     * Has no listener: onPaletteToggled makes the bar visible before starting it.
     */
    private fun createFadeInAnimator(): Animator =
        AnimatorInflater.loadAnimator(activity, R.animator.shake_sdk_fade_in).apply {
            duration = 100
            setTarget(buttonsBar)
        }

    /**
     * On start the bar is made visible so the fade can be seen. On end the bar is gone, the
     * palette is shown and the palette button works again, so the bar and the palette never show
     * at the same time.
     */
    private fun createFadeOutAnimator(): Animator =
        AnimatorInflater.loadAnimator(activity, R.animator.shake_sdk_fade_out).apply {
            duration = 100
            addListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)

                        buttonsBar?.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)

                        buttonsBar?.visibility = View.GONE
                        paletteView?.show()
                        paletteButton?.isEnabled = true
                    }
                },
            )
            setTarget(buttonsBar)
        }

    private fun startFadeIn() {
        // A running animator is left alone rather than restarted, so repeated calls don't jump the
        // animation back to its start.
        fadeInAnimator?.takeIf { !it.isRunning }?.start()
    }

    private fun startFadeOut() {
        fadeOutAnimator?.takeIf { !it.isRunning }?.start()
    }

    private fun updateLogoVisibility() {
        val logoView = view?.findViewById<LogoView>(R.id.shake_sdk_logoview)
        // The logo is hidden in landscape and shown otherwise; onConfigurationChanged calls this
        // again on rotation.
        logoView?.visibility = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) View.GONE else View.VISIBLE
    }

    private fun updateToolColors(selectedButton: ImageButton?) {
        // The !! requires setupToolButtons to have found both buttons. The selected tool is tinted
        // with the current ink color (0 if inkView is missing), and the other with the secondary
        // icon color.
        for (button in arrayListOf(drawButton!!, blurButton!!)) {
            val color =
                if (button == selectedButton) {
                    inkView?.color ?: 0
                } else {
                    ResourcesCompat.getColor(
                        resources,
                        R.color.shake_sdk_icon_color_secondary,
                        null,
                    )
                }

            button.setColorFilter(color)
        }
    }

    private fun loadAttachment(attachment: Attachment?) {
        // Runs in the view's lifecycle scope, so the work is cancelled if the view is destroyed. A
        // null attachment passes nulls for the file, blurs and drawings.
        viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = UriUtils.decodeBitmap(attachment?.originalFile)
            blurImageView?.setImage(bitmap, attachment?.blurs)
            inkView?.setDrawings(attachment?.drawings)
        }
    }

    private fun selectPaletteIndex(index: Int?) {
        // With no stored index, the first palette color is selected.
        paletteView?.setSelectedIndex(index ?: 0)
    }

    /**
     * Draws the screenshot container into a bitmap of the same size, then keeps only the part
     * inside the bounds from BlurBoundsCalculator.
     */
    private fun captureScreenshot(): Bitmap {
        var fullScreenshot: Bitmap
        val screenshotView = view?.findViewById<ViewGroup>(R.id.shake_sdk_screenshot_container)
        if (screenshotView == null) {
            fullScreenshot = Bitmap.createBitmap(0, 0, Bitmap.Config.ARGB_8888)
        } else {
            fullScreenshot = Bitmap.createBitmap(screenshotView.width, screenshotView.height, Bitmap.Config.ARGB_8888)
            screenshotView.draw(Canvas(fullScreenshot))
        }

        val rect = BlurBoundsCalculator.calculate(blurImageView, screenshotView)

        // The rect gives corners, not a size: for example left 10, top 20, right 110 and bottom
        // 220 give a 100 by 200 bitmap starting at (10, 20).
        val croppedBitmap =
            Bitmap.createBitmap(
                fullScreenshot,
                rect.left,
                rect.top,
                rect.right - rect.left,
                rect.bottom - rect.top,
            )
        // Only the cropped copy is returned, so the full-size bitmap is freed right away.
        fullScreenshot.recycle()
        return croppedBitmap
    }

    private fun submitMarks() {
        // Missing views give empty lists, so saveMarks still gets lists it can store.
        val drawings = inkView?.drawings ?: arrayListOf()
        val blurs = blurImageView?.blurs ?: arrayListOf()
        val screenshot = captureScreenshot()

        ticketMarkViewModel?.saveMarks(drawings, blurs)
        ticketMarkViewModel?.saveScreenshot(screenshot)
        // Run after saving, so the new-ticket screen shows the updated attachment when the
        // fragment navigates back.
        attachmentViewModel?.refreshScreen()
    }
}

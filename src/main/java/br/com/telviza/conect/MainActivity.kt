/*
 * Wraps a remote portal in a full-screen WebView and covers it with a native opening screen that
 * shows the greeting and speaks it through Text-to-Speech. onCreate stacks the hidden WebView and
 * the opening in one FrameLayout, starts the page load and creates the TTS engine, whose onInit
 * speaks SAUDACAO. The end of that utterance, a speech error or a 7-second timer calls
 * fecharAbertura; the aberturaFechada flag lets only the first call reveal the WebView and fade
 * the opening out. Ponte exposes speech, map and identity calls to the page's JavaScript, and
 * onDestroy releases the animator, the engine and the WebView.
 */
package br.com.telviza.conect

import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.util.Locale

/**
 * Conect — casca nativa fina.
 *
 * A lógica/UI vive no servidor; o app embrulha o portal num WebView e adiciona
 * uma abertura nativa com a saudação falada via Text-to-Speech.
 */
class MainActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

  /**
   * One string serves both as the on-screen text and as the spoken utterance, so the two always
   * match.
   */
  companion object {
    const val SAUDACAO = "Olá, eu sou Conect, estou à sua disposição"
  }

  private lateinit var web: WebView
  private lateinit var abertura: View
  private var tts: TextToSpeech? = null
  /**
   * Becomes true only after a successful onInit; Ponte.falar ignores requests until then.
   */
  private var ttsPronto = false
  private val ui = Handler(Looper.getMainLooper())
  /**
   * Guard that makes fecharAbertura run its body only once, whichever of its three callers fires
   * first.
   */
  private var aberturaFechada = false
  private var pulso: ObjectAnimator? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val raiz = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

    // WebView do portal Conect
    web = WebView(this).apply {
      setBackgroundColor(Color.parseColor("#0B0712"))
      // Stays hidden under the opening until fecharAbertura shows it, so a half-loaded page is
      // never seen.
      visibility = View.INVISIBLE
      settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        // Deixa o portal saber que é o app nativo
        userAgentString = "${settings.userAgentString} ConectApp/0.1.0"
      }
      // JavascriptInterface methods run on a WebView background thread rather than the main
      // thread, which is why abrirMapa posts its work to ui.
      addJavascriptInterface(Ponte(), "Conect")
      webViewClient = object : WebViewClient() {
        // Returning false keeps an exact host match loading inside the WebView; any other host,
        // subdomains included, is handed to another app and cancelled here by returning true, and
        // it is dropped silently if no app can open it.
        override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
          // Links externos abrem no navegador do sistema
          return if (r.url.host == "conect.example") false
          else {
            try { startActivity(Intent(Intent.ACTION_VIEW, r.url)) } catch (e: ActivityNotFoundException) {}
            true
          }
        }
      }
    }
    CookieManager.getInstance().setAcceptCookie(true)
    raiz.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

    // Abertura nativa: Conect em frente + plasma + fala "Olá, eu sou Conect"
    abertura = montarAbertura()
    // Added after the WebView, so the FrameLayout draws it on top.
    raiz.addView(abertura, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

    setContentView(raiz)
    web.loadUrl("https://conect.example/app/?m=supervisor")

    // onInit arrives later, through a callback, so tts is normally assigned by then; onInit still
    // returns early if it is null.
    tts = TextToSpeech(this, this)

    // garante que a abertura some mesmo se o TTS não tocar
    ui.postDelayed({ fecharAbertura() }, 7000)
  }

  private fun montarAbertura(): View {
    val c = FrameLayout(this)
    c.setBackgroundColor(Color.BLACK)

    // Brilho tipo "orb" atrás do Conect (plasma roxo)
    val orb = View(this)
    orb.background = GradientDrawable().apply {
      gradientType = GradientDrawable.RADIAL_GRADIENT
      gradientRadius = 520f
      colors = intArrayOf(
        Color.parseColor("#AA7B2CFF"), Color.parseColor("#336A0DAD"), Color.TRANSPARENT
      )
    }
    // Sizes and margins are raw pixels, not dp; with centred gravity, the 220 bottom margin shifts
    // the orb 220 px upward.
    c.addView(orb, FrameLayout.LayoutParams(1100, 1100, Gravity.CENTER).apply { bottomMargin = 220 })
    // Pulses between 0.35 and 1, 900 ms each way, until the opening closes or the activity ends.
    pulso = ObjectAnimator.ofFloat(orb, "alpha", 0.35f, 1f).apply {
      // The animator is stored in pulso so that fecharAbertura and onDestroy can cancel it.
      duration = 900; repeatMode = ObjectAnimator.REVERSE; repeatCount = ObjectAnimator.INFINITE
      start()
    }

    val col = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
    }

    val imgC = ImageView(this).apply {
      setImageResource(R.drawable.conect_frente)
      adjustViewBounds = true
    }
    // Height is fixed at 900 px; adjustViewBounds lets the width follow the image's aspect ratio.
    col.addView(imgC, LinearLayout.LayoutParams(WRAP_CONTENT, 900))

    val fala = TextView(this).apply {
      text = SAUDACAO
      setTextColor(Color.WHITE)
      textSize = 19f
      gravity = Gravity.CENTER
      setPadding(48, 36, 48, 8)
      alpha = 0f
    }
    col.addView(fala, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    val marca = TextView(this).apply {
      text = getString(R.string.app_name)
      setTextColor(Color.parseColor("#C77DFF"))
      textSize = 14f
      gravity = Gravity.CENTER
      letterSpacing = 0.12f
    }
    col.addView(marca, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    c.addView(col, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))

    // entrada suave
    imgC.scaleX = 0.92f; imgC.scaleY = 0.92f
    imgC.animate().scaleX(1f).scaleY(1f).setDuration(1200).start()
    // The text fades in from 500 ms to 1200 ms, ending together with the image's scale-up.
    fala.animate().alpha(1f).setDuration(700).setStartDelay(500).start()

    return c
  }

  // TTS: Conect fala a saudação quando aberto
  override fun onInit(status: Int) {
    val engine = tts ?: return
    if (status != TextToSpeech.SUCCESS) return
    // The result of setting the language is not checked; speech goes ahead even if pt-BR is
    // unavailable.
    engine.language = Locale("pt", "BR")
    ttsPronto = true
    engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
      override fun onStart(id: String?) {}
      // Only the greeting's id closes the opening, so bridge speech tagged "app" never triggers
      // it; the call is posted because these callbacks do not arrive on the main thread.
      override fun onDone(id: String?) { if (id == "saudacao") ui.postDelayed({ fecharAbertura() }, 400) }
      @Deprecated("Deprecated in Java") override fun onError(id: String?) { if (id == "saudacao") ui.post { fecharAbertura() } }
    })
    // QUEUE_FLUSH drops anything already queued, so the greeting always plays first.
    engine.speak(SAUDACAO, TextToSpeech.QUEUE_FLUSH, null, "saudacao")
  }

  private fun fecharAbertura() {
    if (aberturaFechada) return
    aberturaFechada = true
    web.visibility = View.VISIBLE
    // The opening keeps covering the page until the 450 ms fade ends; only then is it removed from
    // layout and the pulse stopped.
    abertura.animate().alpha(0f).setDuration(450).withEndAction { abertura.visibility = View.GONE; pulso?.cancel() }.start()
  }

  // Ponte JS ↔ nativo (window.Conect)
  inner class Ponte {
    @JavascriptInterface fun falar(texto: String) {
      // Text is cut to its first 400 characters, and QUEUE_FLUSH interrupts whatever is being
      // spoken, including the greeting.
      if (ttsPronto) tts?.speak(texto.take(400), TextToSpeech.QUEUE_FLUSH, null, "app")
    }
    @JavascriptInterface fun versao(): String = "0.1.0"
    @JavascriptInterface fun papel(): String = "supervisor"
    @JavascriptInterface fun abrirMapa(endereco: String) {
      ui.post {
        // Uri.encode escapes the free-text address into the geo query; a missing map app is
        // ignored.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(endereco)))) }
        catch (e: ActivityNotFoundException) {}
      }
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // Back first walks the WebView's history and only leaves the activity when no earlier page
    // remains.
    if (web.canGoBack()) web.goBack() else super.onBackPressed()
  }

  override fun onDestroy() {
    pulso?.cancel()
    tts?.shutdown()
    web.destroy()
    super.onDestroy()
  }
}

/*
 * Tests for MainActivity that run under Robolectric. Each test builds the activity from the
 * launcher intent and finds the WebView and the opening overlay as the first two children of the
 * content root. The tests then act as Android through shadows: they fire the TTS init callback,
 * advance the main looper clock and read which activities were started. The bridge registered
 * under "Conect" is called directly, as page JavaScript would call it.
 */
package br.com.telviza.conect

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  /**
   * Read before setup(), so ate() counts from app start and not from the end of setup, which may
   * already have advanced the clock.
   */
  private val inicio = SystemClock.uptimeMillis()
  private val app = RuntimeEnvironment.getApplication()
  private val controller = Robolectric.buildActivity(
    MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
  private val activity = controller.get()
  private val raiz = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
  private val web = raiz.getChildAt(0) as WebView
  private val abertura = raiz.getChildAt(1) as ViewGroup
  /**
   * The last TextToSpeech instance is the one the activity created during setup; nothing else
   * makes one before this line.
   */
  private val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
  private val ponte = shadowOf(web).getJavascriptInterface("Conect") as MainActivity.Ponte
  private val looper = shadowOf(Looper.getMainLooper())

  private fun mostraPortal() = web.visibility == View.VISIBLE
  // Roda o relógio até ms depois do início do app
  private fun ate(ms: Long) = looper.idleFor(Duration.ofMillis(inicio + ms - SystemClock.uptimeMillis()))

  /**
   * In the overlay, child 1 is a column holding the image, the greeting and the name. The portal
   * URL carries m=supervisor, which is the same role that papel() reports.
   */
  @Test fun abreComAberturaSobreOPortal() {
    assertEquals(View.VISIBLE, abertura.visibility)
    assertFalse(mostraPortal())
    val col = abertura.getChildAt(1) as ViewGroup
    assertNotNull((col.getChildAt(0) as ImageView).drawable)
    assertEquals(MainActivity.SAUDACAO, (col.getChildAt(1) as TextView).text)
    assertEquals("Conect", (col.getChildAt(2) as TextView).text)
    assertEquals("https://conect.example/app/?m=supervisor", shadowOf(web).lastLoadedUrl)
    assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    assertTrue(web.settings.userAgentString.endsWith(" ConectApp/0.1.0"))
  }

  /**
   * The portal shows exactly 400 ms after init: it is hidden at 399 ms and visible at 400 ms. The
   * overlay turns GONE only within the next 450 ms, so showing the portal and hiding the overlay
   * happen at different times.
   */
  @Test fun falaASaudacaoEFechaAAbertura400msDepois() {
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals(MainActivity.SAUDACAO, tts.lastSpokenText)
    assertEquals(Locale("pt", "BR"), tts.currentLanguage)
    assertFalse(mostraPortal())
    looper.idleFor(Duration.ofMillis(399))
    assertFalse(mostraPortal())
    looper.idleFor(Duration.ofMillis(1))
    assertTrue(mostraPortal())
    looper.idleFor(Duration.ofMillis(450))
    assertEquals(View.GONE, abertura.visibility)
  }

  /**
   * An error on the "saudacao" utterance closes the overlay once the pending tasks run, with no
   * 400 ms wait.
   */
  @Test fun erroNaSaudacaoFechaAAberturaNaHora() {
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    tts.utteranceProgressListener.onError("saudacao")
    looper.idle()
    assertTrue(mostraPortal())
  }

  /**
   * The fallback timer counts from app start, so ate() uses absolute times. The portal is still
   * hidden at 7000 ms and shown by 7100 ms.
   */
  @Test fun semTtsFechaAAberturaAos7s() {
    tts.onInitListener.onInit(TextToSpeech.ERROR)
    assertNull(tts.lastSpokenText)
    ate(7000)
    assertFalse(mostraPortal())
    ate(7100)
    assertTrue(mostraPortal())
  }

  /**
   * URLs under the portal's own path stay in the WebView, so the method returns false. Any other
   * URL returns true and starts ACTION_VIEW. Once checkActivities(true) is set, a URI that no
   * activity can handle must still return true without throwing.
   */
  @Test fun linksDeForaAbremNoNavegador() {
    val client = shadowOf(web).webViewClient
    assertFalse(client.shouldOverrideUrlLoading(web, pedido("https://conect.example/app/x")))
    assertNull(shadowOf(activity).nextStartedActivity)
    assertTrue(client.shouldOverrideUrlLoading(web, pedido("https://outro.example/y")))
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("https://outro.example/y", intent.dataString)
    // Sem app que abra o link: nada abre e o app não cai
    shadowOf(app).checkActivities(true)
    assertTrue(client.shouldOverrideUrlLoading(web, pedido("semapp:y")))
  }

  /**
   * Calls made before a successful init are dropped rather than queued. Text is cut to 400
   * characters, so 500 "a" become 400, and each call flushes the queue.
   */
  @Test fun falarSoDepoisDoTtsPronto() {
    ponte.falar("cedo")
    assertNull(tts.lastSpokenText)
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    ponte.falar("a".repeat(500))
    assertEquals("a".repeat(400), tts.lastSpokenText)
    assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
  }

  @Test fun versaoEPapel() {
    assertEquals("0.1.0", ponte.versao())
    assertEquals("supervisor", ponte.papel())
  }

  /**
   * abrirMapa is called from a worker thread, and its start only runs once the main looper idles.
   * The address is percent-encoded: space becomes %20 and the comma becomes %2C.
   */
  @Test fun abrirMapaNaThreadDaUi() {
    Thread { ponte.abrirMapa("Rua A, 1") }.apply { start(); join() }
    assertNull(shadowOf(activity).nextStartedActivity)
    looper.idle()
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("geo:0,0?q=Rua%20A%2C%201", intent.dataString)
    // Sem app de mapas: nada abre e o app não cai
    shadowOf(app).checkActivities(true)
    ponte.abrirMapa("Rua B")
    looper.idle()
  }

  /**
   * With two history entries, the first back press goes back one page. The second press finds no
   * history left and finishes the activity.
   */
  @Suppress("DEPRECATION")
  @Test fun voltarPeloHistoricoDepoisSair() {
    shadowOf(web).pushEntryToHistory("https://conect.example/app/?m=supervisor")
    shadowOf(web).pushEntryToHistory("https://conect.example/app/x")
    activity.onBackPressed()
    assertEquals(1, shadowOf(web).goBackInvocations)
    assertFalse(activity.isFinishing)
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test fun destruirDesligaTtsEWebView() {
    controller.destroy()
    assertTrue(tts.isShutdown)
    assertTrue(shadowOf(web).wasDestroyCalled())
  }

  /**
   * A fixed main-frame GET request with a user gesture; only the URL changes between calls.
   */
  private fun pedido(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }
}

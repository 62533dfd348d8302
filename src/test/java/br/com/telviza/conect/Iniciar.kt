package br.com.telviza.conect

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

/**
 * Início do app: faz o papel do Android (o launcher e o motor de TTS) e mostra o que a tela tem.
 * Rodado por `mvn -q -B test -Dtest=Iniciar`; o surefire o deixa fora dos testes.
 */
@RunWith(RobolectricTestRunner::class)
class Iniciar {

  @Test fun iniciar() {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val raiz = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val web = raiz.getChildAt(0) as WebView
    val abertura = raiz.getChildAt(1)
    println("Título: ${activity.title}")
    println("Abertura: ${textos(abertura)}")
    println("URL carregada: ${shadowOf(web).lastLoadedUrl}")

    // O motor de TTS do aparelho responde que está pronto
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
    shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    println("Falado: ${shadowOf(tts).lastSpokenText}")
    val fechada = abertura.visibility == View.GONE && web.visibility == View.VISIBLE
    println(if (fechada) "Abertura fechada; o portal aparece" else "Abertura ainda aberta")
  }

  private fun textos(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
    else -> emptyList()
  }
}

package br.com.privedex.sbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** O que os testes repetem: estado limpo, abrir telas, esperar, clicar, ler dialogos. */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseTeste {

    @Before
    public void estadoInicial() throws IOException {
        TelaInicial.sId_cliente = "";
        TelaInicial.sNome_cliente = "";
        TelaInicial.sEmail_cliente = "";
        TelaInicial.pgtoAtrasado = "";
        TelaInicial.primeiro_acesso = "Y";
        Home.terminouAsync = "N";
        Home.strMsgFalha = "";
        // As AsyncTask rodam na hora; o onPostExecute fica na fila da thread principal, como no aparelho
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Sem servico: as conexoes vao para uma porta fechada desta maquina
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static <T extends Activity> T abrir(Class<T> tela) {
        T a = Robolectric.buildActivity(tela).setup().get();
        ocioso();
        return a;
    }

    /** Abre a tela que a atividade pediu, com o Intent que ela mandou. */
    static <T extends Activity> T seguir(Activity de, Class<T> tela) {
        Intent i = shadowOf(de).getNextStartedActivity();
        assertEquals(tela.getName(), i.getComponent().getClassName());
        T a = Robolectric.buildActivity(tela, i).setup().get();
        ocioso();
        return a;
    }

    static void ocioso() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void esperar(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 500 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(20);
            ocioso();
        }
        if (!condicao.getAsBoolean())
            fail("tempo esgotado");
    }

    /** A proxima tela que a atividade abriu (nome simples da classe), ou null. */
    static String abriu(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName().replace("br.com.privedex.sbp.", "");
    }

    static void clicar(Activity a, String texto) {
        clicar(a.getWindow().getDecorView(), texto);
    }

    /** Toca o botao com esse texto no ultimo dialogo aberto. */
    static void responder(String texto) {
        clicar(dialogo().getWindow().getDecorView(), texto);
    }

    static void clicar(View raiz, String texto) {
        ArrayList<View> achadas = new ArrayList<>();
        raiz.findViewsWithText(achadas, texto, View.FIND_VIEWS_WITH_TEXT);
        for (View v : achadas)
            if (((TextView) v).getText().toString().equals(texto)) {
                v.performClick();
                ocioso();
                return;
            }
        fail("nada com o texto " + texto);
    }

    static void clicarLinha(ListView lista, int posicao) {
        shadowOf(lista).populateItems();
        shadowOf(lista).performItemClick(posicao);
        ocioso();
    }

    /** O texto do campo id na linha da lista, como o adaptador da tela o mostra. */
    static String campo(ListView lista, int posicao, int id) {
        return ((TextView) lista.getAdapter().getView(posicao, null, lista).findViewById(id)).getText().toString();
    }

    static Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    static String mensagem(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void semInternet() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Sessao gravada como a Identificacao grava. */
    static void sessao(String id, String nome, String email) {
        app().getSharedPreferences(TelaInicial.cookie_login, Context.MODE_PRIVATE).edit()
                .putString("sId_cliente", id).putString("sNome_cliente", nome).putString("sEmail_cliente", email).commit();
    }
}

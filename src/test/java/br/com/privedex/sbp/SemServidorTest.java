/*
 * Robolectric tests of screens and receivers with no service reachable. BaseTeste's setup points
 * the HTTP proxy at a port that was opened and closed again, so any request the app makes fails to
 * connect. Static TelaInicial and Home state is reset before each test. Each test then checks what
 * a user would see: toasts, dialogs, menu items, stored preferences and the next activity started.
 */
package br.com.privedex.sbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** As telas e receptores sem o servico no ar. */
public class SemServidorTest extends BaseTeste {

    @Test
    public void inicioSemInternetMostraVersaoENovaTentativa() {
        // The current network is kept so it can be restored after semInternet removes it.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rede = cm.getActiveNetworkInfo();
        semInternet();
        Intent lancador = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The manifest's launcher activity must be TelaInicial, as the rest of the test assumes.
        assertEquals(TelaInicial.class.getName(), lancador.getComponent().getClassName());
        TelaInicial a = Robolectric.buildActivity(TelaInicial.class, lancador).setup().get();

        // The version label carries a leading space.
        assertEquals(" V. 2.0.2", ((TextView) a.findViewById(R.id.txtVersao)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llRefresh).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btRefresh).getVisibility());

        // With no network the retry only toasts and starts nothing, so abriu returns null.
        clicar(a, "Tentar novamente");
        assertEquals("Sem conexão...", ShadowToast.getTextOfLatestToast());
        assertNull(abriu(a));

        // With the network back, retry toasts "Carregando..." and goes on to Identificacao even
        // though the service cannot be reached.
        shadowOf(cm).setActiveNetworkInfo(rede);
        clicar(a, "Tentar novamente");
        assertTrue(ShadowToast.showedToast("Carregando..."));
        assertEquals("Identificacao", abriu(a));
    }

    @Test
    public void apresentacaoNoPrimeiroAcessoGravaEAbreIdentificacaoDepoisHome() {
        Apresentacao a = abrir(Apresentacao.class);
        // Closing the first presentation stores primeiro_acesso "N" in cookie_apresentacao and
        // leads to Identificacao.
        clicar(a, "X");
        assertEquals("N", app().getSharedPreferences(TelaInicial.cookie_apresentacao, Context.MODE_PRIVATE).getString("primeiro_acesso", ""));
        assertEquals("Identificacao", abriu(a));

        // A second presentation, opened after that stored "N", leads to Home instead.
        Apresentacao b = abrir(Apresentacao.class);
        clicar(b, "X");
        assertEquals("Home", abriu(b));
    }

    @Test
    public void identificacaoRecusaCampoVazioEPagamentoAtrasado() {
        // Only the e-mail is filled, so the required-fields toast appears.
        Identificacao a = abrir(Identificacao.class);
        ((EditText) a.findViewById(R.id.txtEmail)).setText("admin@sbp-service.example");
        clicar(a, "Entrar");
        assertEquals("Os campos E-mail e Senha são obrigatórios.", ShadowToast.getTextOfLatestToast());

        // With both fields filled but the flag at "Y", the payment toast wins and no screen opens.
        TelaInicial.pgtoAtrasado = "Y";
        ((EditText) a.findViewById(R.id.txtSenha)).setText("sbp123");
        clicar(a, "Entrar");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pagamento Atrasado."));
        assertNull(abriu(a));
    }

    @Test
    public void menuMostraDownloadsSoParaAdmin() {
        // Session of user 2 with a non-admin e-mail: the downloads item stays hidden.
        sessao("2", "Carlos Pereira", "carlos@cliente.example");
        Home cliente = abrir(Home.class);
        assertFalse(((Toolbar) cliente.findViewById(R.id.toolbar)).getMenu().findItem(R.id.btnInfoDownload).isVisible());

        // Changing only the static e-mail to the admin address is enough for a newly opened Home
        // to show the item.
        TelaInicial.sEmail_cliente = "admin@sbp-service.example";
        Home admin = abrir(Home.class);
        assertTrue(((Toolbar) admin.findViewById(R.id.toolbar)).getMenu().findItem(R.id.btnInfoDownload).isVisible());
    }

    @Test
    public void sairLimpaSessaoEAbreIdentificacao() {
        sessao("1", "Ana Souza", "admin@sbp-service.example");
        Home a = abrir(Home.class);
        // action_settings logs out. The stored id becomes "" rather than the "?" default, so the
        // key is overwritten, not removed.
        shadowOf(a).clickMenuItem(R.id.action_settings);

        assertEquals("", app().getSharedPreferences(TelaInicial.cookie_login, Context.MODE_PRIVATE).getString("sId_cliente", "?"));
        assertEquals("", TelaInicial.sId_cliente);
        assertEquals("Identificacao", abriu(a));
    }

    @Test
    public void voltarNaHomePerguntaSeQuerSair() {
        Home a = abrir(Home.class);
        // Both halves of the Back key press are sent, and the queue is idled so the dialog gets
        // shown.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ocioso();
        assertEquals("Deseja realmente sair?", mensagem(dialogo()));
        // Back only asks; the activity keeps running until the user answers.
        assertFalse(a.isFinishing());
    }

    @Test
    public void homeAgendaAlarmeRepetidoParaBroadcastAux() {
        abrir(Home.class);
        ShadowAlarmManager.ScheduledAlarm alarme = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 3,300,000 ms is a 55-minute repeat interval.
        assertEquals(3300000, alarme.getIntervalMs());
        assertEquals(BroadcastAux.class.getName(), shadowOf(alarme.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootAbreTelaInicial() {
        // BOOT_COMPLETED has to start TelaInicial from the application context.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ocioso();
        Intent aberta = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TelaInicial.class.getName(), aberta.getComponent().getClassName());
    }

    @Test
    public void homeSemInternetAbreAbaVazia() {
        semInternet();
        Home a = abrir(Home.class);
        // Tapping the logs title with no network fills the list with nothing.
        a.findViewById(R.id.tvTituloLogs).performClick();
        assertEquals(0, ((ListView) a.findViewById(R.id.lstBackups)).getAdapter().getCount());
    }

    @Test
    public void homeSemServidorAvisaQueNaoAtualizou() {
        // With the network up but the service unreachable, Home's load fails and the failure
        // dialog appears.
        abrir(Home.class);
        assertEquals("Não foi possível atualizar seus dados. Verifique sua conexão com a internet e tente novamente.", mensagem(dialogo()));
    }
}

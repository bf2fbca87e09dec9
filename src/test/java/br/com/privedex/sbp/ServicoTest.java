/*
 * Runs each app task against ServicoSbp, an in-process HTTP service loaded from stubs/dados.json.
 * It is started before each test and stopped after it, so deletes and inserts never carry over
 * between tests. ServicoSbp.iniciar points the JVM's HTTP proxy at that service, so the app's
 * fixed URLs reach it unchanged. The expected counts, ids and texts below come from that data file
 * as seen by user 1 or 2. Helpers build sessions, start TelaInicial, read Home's tab titles and
 * open the contact dialog.
 */
package br.com.privedex.sbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import servico.ServicoSbp;

/** Cada tarefa do app contra o servico substituto de stubs/, carregado com stubs/dados.json. */
public class ServicoTest extends BaseTeste {

    ServicoSbp servico;

    @Before
    public void subirServico() throws Exception {
        // A fresh instance has an empty paid set, so every payment check answers "Pagamento
        // Atrasado." until marcarPago is called.
        servico = new ServicoSbp("stubs/dados.json");
        servico.iniciar();
    }

    @After
    public void pararServico() {
        // parar also clears the proxy properties; BaseTeste's next @Before sets them again.
        servico.parar();
    }

    /** Troca o servico por um com os dados de stubs/dados.json e mais n copias da primeira linha de cada tabela dada. */
    void servicoCom(int n, String... tabelas) throws Exception {
        // Reads the same file the default service uses, so the extra rows are added on top of the
        // usual data.
        JSONObject dados = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/dados.json")), StandardCharsets.UTF_8));
        for (String tabela : tabelas) {
            JSONArray linhas = dados.getJSONArray(tabela);
            // Each copy is a deep copy of row 0 with id "1000+i" as a string. For n = 49 the ids
            // run from 1001 to 1049, so a table whose user had 3 rows in row 0's user now has 52.
            // ServicoSbp's constructor still reads these string ids into its highest id.
            for (int i = 1; i <= n; i++)
                linhas.put(new JSONObject(linhas.getJSONObject(0).toString()).put("id", String.valueOf(1000 + i)));
        }
        // The service takes a file path, so the edited data goes through a temporary file.
        Path arquivo = Files.createTempFile("dados", ".json");
        Files.write(arquivo, dados.toString().getBytes(StandardCharsets.UTF_8));
        // The current service is stopped first so only the new one answers.
        servico.parar();
        servico = new ServicoSbp(arquivo.toString());
        servico.iniciar();
    }

    static void entrarComoAna() {
        // Writes user 1's session with the admin e-mail the way Identificacao stores it.
        sessao("1", "Ana Souza", "admin@sbp-service.example");
    }

    static String iniciar() throws InterruptedException {
        // Each call builds a new TelaInicial. esperar polls up to 500 times, 20 ms apart, until it
        // starts an activity. abriu consumes that intent and returns the simple class name.
        TelaInicial a = Robolectric.buildActivity(TelaInicial.class).setup().get();
        esperar(() -> shadowOf(a).peekNextStartedActivity() != null);
        return abriu(a);
    }

    static String titulo(Home h, int id) {
        return ((TextView) h.findViewById(id)).getText().toString();
    }

    @Test
    public void inicioSemPagamentoAbreIdentificacaoBloqueada() throws Exception {
        // Nobody is marked paid, so the check answers overdue: the app sets pgtoAtrasado to "Y"
        // and sends the user to Identificacao.
        assertEquals("Identificacao", iniciar());
        assertEquals("Y", TelaInicial.pgtoAtrasado);
    }

    @Test
    public void inicioPagoEncaminhaPorPrimeiroAcessoESessao() throws Exception {
        // With no saved session the check arrives for user "", so marking "" paid lets start-up go
        // past the payment block.
        servico.marcarPago("");
        // BaseTeste resets primeiro_acesso to "Y", so the presentation opens first.
        assertEquals("Apresentacao", iniciar());

        // A stored "N" in cookie_apresentacao skips the presentation.
        app().getSharedPreferences(TelaInicial.cookie_apresentacao, Context.MODE_PRIVATE).edit().putString("primeiro_acesso", "N").commit();
        assertEquals("Identificacao", iniciar());

        // With user 1's session and "1" paid, start-up reaches Home and pgtoAtrasado stays "".
        entrarComoAna();
        servico.marcarPago("1");
        assertEquals("Home", iniciar());
        assertEquals("", TelaInicial.pgtoAtrasado);
    }

    @Test
    public void loginGravaSessaoEAbreHomeOuRecusaSenhaErrada() {
        Identificacao a = abrir(Identificacao.class);
        ((EditText) a.findViewById(R.id.txtEmail)).setText("carlos@cliente.example");
        ((EditText) a.findViewById(R.id.txtSenha)).setText("errada");
        // A wrong password makes getLoginVOID return an empty array, so the invalid-credentials
        // toast shows and nothing opens.
        clicar(a, "Entrar");
        assertEquals("E-mail ou senha inválidos.", ShadowToast.getTextOfLatestToast());
        assertNull(abriu(a));

        ((EditText) a.findViewById(R.id.txtSenha)).setText("abc987");
        // The right password stores user 2's id in cookie_login and fills the static name before
        // Home opens.
        clicar(a, "Entrar");
        assertEquals("Home", abriu(a));
        assertEquals("2", app().getSharedPreferences(TelaInicial.cookie_login, Context.MODE_PRIVATE).getString("sId_cliente", ""));
        assertEquals("Carlos Pereira", TelaInicial.sNome_cliente);
    }

    @Test
    public void homeMostraContagensECadaAbaSuasLinhas() {
        entrarComoAna();
        Home h = abrir(Home.class);
        // Each title pads its count with three spaces on both sides and uses the plural form here.
        // The counts come from getDadosStatus's qtdF, qtdA and qtdL rows.
        assertEquals("   2 Backups com Falha   ", titulo(h, R.id.tvTituloFalha));
        assertEquals("   3 Agendas de Backup   ", titulo(h, R.id.tvTituloAgenda));
        assertEquals("   3 Logs de Backup   ", titulo(h, R.id.tvTituloLogs));
        ListView lista = h.findViewById(R.id.lstBackups);

        // Each title works as a tab that refills the one shared lstBackups list. The title text is
        // read first because clicar matches it exactly.
        clicar(h, titulo(h, R.id.tvTituloFalha));
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("Disco de destino cheio", campo(lista, 0, R.id.txtErro));
        assertEquals("Não houve alteração de arquivos.", campo(lista, 0, R.id.txtStatus));
        assertEquals("16/12/2026 - 00:00", campo(lista, 1, R.id.txtDataHoraInic));

        clicar(h, titulo(h, R.id.tvTituloAgenda));
        assertEquals(3, lista.getAdapter().getCount());
        assertEquals("SEG,QUA,SEX", campo(lista, 1, R.id.txtDiaSemana));
        assertEquals("18:30", campo(lista, 1, R.id.txtHora));

        clicar(h, titulo(h, R.id.tvTituloLogs));
        assertEquals("16/12/2026 - 00:04", campo(lista, 0, R.id.txtDataHoraFim));
        assertEquals("PROCESSANDO", campo(lista, 2, R.id.txtStatus));
    }

    @Test
    public void excluirUmaLinhaConfirmadaTiraDaLista() {
        entrarComoAna();
        Home h = abrir(Home.class);
        ListView lista = h.findViewById(R.id.lstBackups);

        clicar(h, titulo(h, R.id.tvTituloFalha));
        // A failure row asks for confirmation straight away.
        clicarLinha(lista, 0);
        assertEquals("Deseja excluir o ID = 21 ?", mensagem(dialogo()));
        responder("Sim");
        // After the delete the title switches to the singular, and failure 22 moves up to the
        // first row.
        assertEquals("   1 Backup com Falha   ", titulo(h, R.id.tvTituloFalha));
        assertEquals("22", campo(lista, 0, R.id.txtId));

        clicar(h, titulo(h, R.id.tvTituloAgenda));
        // A schedule row first offers actions. Excluir then leads to a second confirmation.
        clicarLinha(lista, 0);
        responder("Excluir");
        assertEquals("Confirma a exclusão do ID = 11 ?", mensagem(dialogo()));
        responder("Sim");
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("12", campo(lista, 0, R.id.txtId));
    }

    @Test
    public void excluirTodosEsvaziaLogsEFalhas() {
        entrarComoAna();
        Home h = abrir(Home.class);
        // Excluir Logs removes all of user 1's logs: setExcluir with a tp starting with "DelT"
        // deletes every row of that user in the table.
        clicar(h, "Excluir Logs");
        responder("Sim");
        // Zero takes the singular form.
        assertEquals("   0 Log de Backup   ", titulo(h, R.id.tvTituloLogs));

        clicar(h, "Excluir Falhas");
        responder("Sim");
        assertEquals("   0 Backup com Falha   ", titulo(h, R.id.tvTituloFalha));
        assertEquals(0, ((ListView) h.findViewById(R.id.lstBackups)).getAdapter().getCount());
        // Deleting logs and failures leaves the schedules untouched.
        assertEquals("   3 Agendas de Backup   ", titulo(h, R.id.tvTituloAgenda));
    }

    @Test
    public void executarAgendaAcionaRemotoQueAparecePrecessando() {
        entrarComoAna();
        Home h = abrir(Home.class);
        ListView lista = h.findViewById(R.id.lstBackups);
        clicar(h, titulo(h, R.id.tvTituloAgenda));
        // Executar on schedule row 1 calls setInsereAgendamentoFilaRemoto. The service appends a
        // log with the next id after the highest in its four tables (44 here), dia EXEC_REMOTO and
        // an empty end date.
        clicarLinha(lista, 1);
        responder("Executar");
        assertEquals("Acionamento remoto efetuado com sucesso!", ShadowToast.getTextOfLatestToast());

        // The floating button reloads the data, so the inserted log shows up as the fourth row.
        h.findViewById(R.id.fab).performClick();
        ocioso();
        clicar(h, titulo(h, R.id.tvTituloLogs));
        assertEquals(4, lista.getAdapter().getCount());
        assertEquals("44 - REMOTO", campo(lista, 3, R.id.txtId));
        assertEquals("C:/Meus Documentos", campo(lista, 3, R.id.txtDe));
        assertEquals("PROCESSANDO", campo(lista, 3, R.id.txtStatus));

        clicar(h, titulo(h, R.id.tvTituloAgenda));
        clicarLinha(lista, 1);
        // stop, unlike parar, keeps the proxy properties, so the next request goes to a closed
        // port and gets the failure toast.
        servico.stop();
        responder("Executar");
        assertEquals("Não foi possível acionar o backup remotamente. Verifique sua conexão com a internet e tente novamente.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listasMaioresQueOsVetoresIniciaisAparecemInteiras() throws Exception {
        // Adds 49 copies to every table so each screen must show lists far longer than the file's,
        // down to the last copied id.
        servicoCom(49, "agendas", "falhas", "logs", "logErros");
        entrarComoAna();
        Home h = abrir(Home.class);
        assertEquals("   51 Backups com Falha   ", titulo(h, R.id.tvTituloFalha));
        assertEquals("   52 Logs de Backup   ", titulo(h, R.id.tvTituloLogs));
        ListView lista = h.findViewById(R.id.lstBackups);
        clicar(h, titulo(h, R.id.tvTituloAgenda));
        assertEquals(52, lista.getAdapter().getCount());
        // Row 51 is the last of 52 schedules: 3 from the file plus 49 copies.
        assertEquals("1049", campo(lista, 51, R.id.txtId));

        shadowOf(h).clickMenuItem(R.id.btnLogErro);
        LogDeErro l = seguir(h, LogDeErro.class);
        assertEquals("51 Logs de Erro", ((TextView) l.findViewById(R.id.txtTituloLogDeErro)).getText().toString());
        // Log errors number 51, so index 50 is the last copy.
        assertEquals("1049", campo((ListView) l.findViewById(R.id.lstLogDeErro), 50, R.id.txtId));
    }

    @Test
    public void informativosDiarioEDownloads() {
        entrarComoAna();
        Home h = abrir(Home.class);
        shadowOf(h).clickMenuItem(R.id.btnInfoDiario);
        ocioso();
        // Only the end of the message is checked. The counts come from ServicoSbp's getInfoDiario,
        // which uses the current weekday and time.
        assertTrue(mensagem(dialogo()).endsWith("\n\nMáquina: SERVIDOR01\nBkp feito hoje: 0\nAgendados até esta hora: 1\n"
                + "Total agendados para hoje: 1\nSTATUS: 1 BACKUP PENDENTE"));

        shadowOf(h).clickMenuItem(R.id.btnInfoDownload);
        ocioso();
        // The downloads dialog lists each downloads row as labelled lines, with a blank line
        // between entries.
        assertEquals("Sistema: Cliente de backup 4.1\nQtde: 3\nMarca: Dell\nData: 10/12/2026\nCidade: Campinas\nPais: Brasil\n\n"
                + "Sistema: Cliente de backup 4.1\nQtde: 1\nMarca: Lenovo\nData: 12/12/2026\nCidade: Lisboa\nPais: Portugal", mensagem(dialogo()));
    }

    static void faleConosco(Home h, String texto) {
        shadowOf(h).clickMenuItem(R.id.btnFaleConosco);
        ocioso();
        // The first child of the dialog's custom container holds the form; its second child is the
        // message field.
        ViewGroup corpo = (ViewGroup) ((ViewGroup) dialogo().findViewById(R.id.custom)).getChildAt(0);
        ((EditText) corpo.getChildAt(1)).setText(texto);
        responder("Enviar");
    }

    @Test
    public void faleConoscoEnviaRecusaEmailDesconhecidoEMensagemVazia() {
        entrarComoAna();
        Home h = abrir(Home.class);
        faleConosco(h, "Quero agendar mais uma máquina.");
        // A known e-mail makes setEnviarEmailVOID report success, which the app shows in a dialog.
        assertEquals("E-mail enviado com sucesso!", mensagem(dialogo()));

        TelaInicial.sEmail_cliente = "ninguem@outro.example";
        faleConosco(h, "Olá");
        // ServicoSbp matches the sender e-mail against its clients. An unknown one makes the app
        // report that the address is not in the base.
        assertTrue(mensagem(dialogo()).startsWith("O E-mail: ninguem@outro.example não existe na base de dados do SBP."));

        // An empty message is refused with a toast.
        faleConosco(h, "");
        assertEquals("O campo Mensagem é obrigatório.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pesquisaListaArquivosERecusaTermoCurtoOuVazio() {
        entrarComoAna();
        Home h = abrir(Home.class);
        shadowOf(h).clickMenuItem(R.id.btnPesquisar);
        Pesquisa p = seguir(h, Pesquisa.class);
        EditText termo = p.findViewById(R.id.txtPesquisa);
        ListView lista = p.findViewById(R.id.lstPesquisa);

        termo.setText("Backup/Financeiro");
        clicar(p, "Pesquisar");
        // ServicoSbp matches the term case-insensitively as a substring of each of the user's file
        // paths.
        assertEquals("2 arquivos encontrado(s).", ShadowToast.getTextOfLatestToast());
        assertEquals("E:/Backup/Financeiro/notas/nota_0001.pdf", lista.getAdapter().getItem(1));

        termo.setText("obra");
        clicar(p, "Pesquisar");
        assertEquals("Nenhuma pasta e/ou arquivo foi encontrado.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lista.getAdapter().getCount());

        // Two characters is below the minimum of three, and an empty term has its own message.
        termo.setText("ab");
        clicar(p, "Pesquisar");
        assertEquals("Mínimo de caracteres para a pesquisa = 3", ShadowToast.getTextOfLatestToast());
        termo.setText("");
        clicar(p, "Pesquisar");
        assertEquals("Favor preencher o campo para a pesquisa.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logDeErroListaExcluiUmETodos() {
        entrarComoAna();
        Home h = abrir(Home.class);
        shadowOf(h).clickMenuItem(R.id.btnLogErro);
        LogDeErro l = seguir(h, LogDeErro.class);
        TextView titulo = l.findViewById(R.id.txtTituloLogDeErro);
        ListView lista = l.findViewById(R.id.lstLogDeErro);
        assertEquals("2 Logs de Erro", titulo.getText().toString());
        assertEquals("15/12/2026 - 00:00", campo(lista, 0, R.id.txtDataHora));
        assertEquals("Unidade E: não encontrada", campo(lista, 0, R.id.txtDescricao));

        clicarLinha(lista, 0);
        // The row menu offers deleting this id, which then needs a Sim.
        responder("Excluir o ID = 41 ?");
        responder("Sim");
        assertEquals("1 Log de Erro", titulo.getText().toString());
        assertEquals("42", campo(lista, 0, R.id.txtId));

        clicarLinha(lista, 0);
        // Deleting all ids takes effect without a further confirmation, so the title is checked
        // right away.
        responder("Excluir TODOS os IDs ?");
        assertEquals("0 Log de Erro", titulo.getText().toString());
    }

    @Test
    public void alarmesAvisamFalhaNovaUmaVez() throws Exception {
        entrarComoAna();
        abrir(Home.class);
        // The PendingIntent Home scheduled is fired by hand to run each alarm pass.
        PendingIntent alarme = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        // The first pass posts no notification.
        alarme.send();
        ocioso();
        assertEquals(0, shadowOf(nm).size());

        // The second pass posts one notification, for failure 22 on its machine.
        alarme.send();
        ocioso();
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Alerta de Falha no Backup!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Id: 22 - Máquina: SERVIDOR01", n.extras.getString(Notification.EXTRA_TEXT));

        // A third pass adds nothing, so a failure is announced only once.
        alarme.send();
        ocioso();
        assertEquals(1, shadowOf(nm).size());
    }
}
